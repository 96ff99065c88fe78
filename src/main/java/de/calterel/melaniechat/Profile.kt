/*
 * Holds one connection profile and converts it to and from a flat JSONObject whose keys are the
 * property names, so profiles can be saved as JSON and rebuilt later.
 */
package de.calterel.melaniechat

import java.util.UUID
import org.json.JSONObject

/** Ein Verbindungsprofil: Server, Schlüssel, Systemprompt und Temperatur. */
data class Profile(
    val id: String = UUID.randomUUID().toString(),
    var name: String = "",
    var baseUrl: String = "https://openrouter.ai/api/v1",
    var apiKey: String = "",
    var systemPrompt: String = "",
    var temperature: Double = 0.7,
    var kind: String = "openrouter"
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id); put("name", name); put("baseUrl", baseUrl); put("apiKey", apiKey)
        put("systemPrompt", systemPrompt); put("temperature", temperature); put("kind", kind)
    }
    companion object {
        /**
         * Only id is required, because getString throws if it is absent. Missing text fields,
         * including baseUrl, become empty strings, while temperature falls back to 0.7 and kind to
         * openrouter.
         */
        fun fromJson(o: JSONObject): Profile =
            Profile(o.getString("id"), o.optString("name"), o.optString("baseUrl"), o.optString("apiKey"),
                o.optString("systemPrompt"), o.optDouble("temperature", 0.7), o.optString("kind", "openrouter"))
    }
}
