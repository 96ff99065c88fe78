/*
 * True for pairs whose first element equals modelId; the second is ignored.
 */
package de.calterel.melaniechat

class FavoriteMatchPredicate(
    private val modelId: String,
) : Function1<Pair<String, String?>, Boolean> {
    override fun invoke(f: Pair<String, String?>): Boolean = f.first == modelId
}
