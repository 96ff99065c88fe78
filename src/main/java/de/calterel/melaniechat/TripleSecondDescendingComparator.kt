/*
 * Sorts triples by their Double second element, largest first, by swapping the compare arguments.
 */
package de.calterel.melaniechat

class TripleSecondDescendingComparator : Comparator<Triple<String, Double, Float>> {
    override fun compare(
        a: Triple<String, Double, Float>,
        b: Triple<String, Double, Float>,
    ): Int = b.second.compareTo(a.second)
}
