/*
 * Orders chat groups by their newest message time, oldest first; an empty message list throws.
 */
package de.calterel.melaniechat

class MsgLatestTimeComparator : Comparator<Map.Entry<String, List<Msg>>> {
    override fun compare(
        a: Map.Entry<String, List<Msg>>,
        b: Map.Entry<String, List<Msg>>,
    ): Int {
        val ta = a.value.maxOf { it.time }
        val tb = b.value.maxOf { it.time }
        return ta.compareTo(tb)
    }
}
