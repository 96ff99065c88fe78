/*
 * Represents one chat message with its attachments and usage figures, and converts it to and from
 * an org.json object.
 */
package de.calterel.melaniechat

import org.json.JSONArray
import org.json.JSONObject

data class Msg(
    var role: String,
    var content: String,
    var attachments: MutableList<Attachment> = mutableListOf(),
    var model: String = "",
    var cost: Double = 0.0,
    var tokens: Int = 0,
    var time: Long = System.currentTimeMillis(),
    var name: String = ""
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("role", role); put("content", content); put("model", model)
        put("cost", cost); put("tokens", tokens); put("time", time); put("name", name)
        val a = JSONArray()
        // Each attachment is written with only its type and data keys, and fromJson reads back
        // those same two keys.
        attachments.forEach { a.put(JSONObject().put("type", it.type).put("data", it.data)) }
        put("attachments", a)
    }
    companion object {
        fun fromJson(o: JSONObject): Msg {
            val atts = mutableListOf<Attachment>()
            val a = o.optJSONArray("attachments")
            if (a != null) for (i in 0 until a.length()) {
                val j = a.getJSONObject(i)
                atts.add(Attachment(j.getString("type"), j.getString("data")))
            }
            // Role and content are required and throw JSONException when they are absent. The
            // other fields fall back to defaults, so a missing time becomes 0 rather than the
            // current time.
            return Msg(o.getString("role"), o.getString("content"), atts,
                o.optString("model"), o.optDouble("cost", 0.0),
                o.optInt("tokens", 0), o.optLong("time"), o.optString("name"))
        }
    }
}
