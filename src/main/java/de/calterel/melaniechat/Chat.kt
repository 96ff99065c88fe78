/*
 * Holds one chat with its messages, running cost and group models, and converts it to and from the
 * JSON form that backups use.
 */
package de.calterel.melaniechat

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The defaults create a fresh chat with a random UUID and the current time as updated.
 */
data class Chat(
    val id: String = UUID.randomUUID().toString(),
    var title: String = "Neuer Chat",
    var profileId: String = "",
    var model: String = "",
    var messages: MutableList<Msg> = mutableListOf(),
    var totalCost: Double = 0.0,
    var updated: Long = System.currentTimeMillis(),
    // Modelle eines Gruppenchats.
    var groupModels: MutableList<String> = mutableListOf(),
    var pinned: Boolean = false
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id); put("title", title); put("profileId", profileId)
        put("model", model); put("totalCost", totalCost); put("updated", updated)
        put("messages", JSONArray().apply { messages.forEach { put(it.toJson()) } })
        put("groupModels", JSONArray().apply { groupModels.forEach { put(it) } })
        put("pinned", pinned)
    }
    companion object {
        fun fromJson(o: JSONObject): Chat {
            val arr = o.optJSONArray("messages")
            val msgs = mutableListOf<Msg>()
            // A missing messages array yields an empty list; groupModels below is handled the same
            // way.
            if (arr != null) for (i in 0 until arr.length()) msgs.add(Msg.fromJson(arr.getJSONObject(i)))
            val gArr = o.optJSONArray("groupModels")
            val gms = mutableListOf<String>().apply { if (gArr != null) for (i in 0 until gArr.length()) add(gArr.getString(i)) }
            // Only id is required. Missing text fields become empty strings rather than the
            // constructor defaults, updated becomes 0, and totalCost becomes 0.0.
            return Chat(o.getString("id"), o.optString("title"), o.optString("profileId"),
                o.optString("model"), msgs, o.optDouble("totalCost", 0.0), o.optLong("updated"), gms, o.optBoolean("pinned", false))
        }
    }
}
