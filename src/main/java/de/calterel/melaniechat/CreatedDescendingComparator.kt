package de.calterel.melaniechat

import org.json.JSONObject

/** Orders model entries by their `created` value, newest first. */
internal class CreatedDescendingComparator : Comparator<Any?> {
    /**
     * Arguments are swapped for newest-first. A missing `created` counts as 0 and sorts last.
     */
    override fun compare(o: Any?, o1: Any?): Int =
        compareValues((o1 as JSONObject).optLong("created", 0L), (o as JSONObject).optLong("created", 0L))
}
