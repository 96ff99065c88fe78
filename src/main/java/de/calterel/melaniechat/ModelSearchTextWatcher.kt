/*
 * Each time the text changes, filters shown by the trimmed query, stores the result in the shared
 * current reference, and re-renders the list along with the favorites.
 */
package de.calterel.melaniechat

import android.text.Editable
import android.text.TextWatcher
import android.widget.ListView
import kotlin.jvm.internal.Ref

/** TextWatcher for model search. */
class ModelSearchTextWatcher(
    private val current: Ref.ObjectRef<List<ModelInfo>>,
    private val shown: List<ModelInfo>,
    private val lv: ListView,
    private val activity: MainActivity,
    private val favs: List<String>
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        val q = s?.toString()?.trim() ?: ""
        // Filtering always starts from shown, not from the previous result, so deleting characters
        // widens the list again.
        current.element = filterModels(shown, q)
        renderModelSearch(current, lv, activity, favs)
    }
    override fun afterTextChanged(s: Editable?) {}
}
