package de.calterel.melaniechat

import org.json.JSONObject

/** Orders model entries by their `created` value, newest first. */
internal class CreatedDescendingComparator : Comparator<JSONObject> {
    /**
     * Arguments are swapped for newest-first. A missing `created` counts as 0 and sorts last.
     */
    override fun compare(a: JSONObject, b: JSONObject): Int =
        compareValues(b.optLong("created", 0L), a.optLong("created", 0L))
}
