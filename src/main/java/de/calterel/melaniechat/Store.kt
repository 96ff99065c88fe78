/*
 * Stores profiles, chats and settings as JSON text files in the app's private files directory, and
 * every save rewrites the whole file. Loading profiles seeds defaults, renames old on-device
 * entries, makes sure an on-device profile exists and decrypts the keys through KeyCrypt, while
 * saving encrypts plain keys. Callers therefore work with plain keys in memory and pass back the
 * full list they loaded.
 */
package de.calterel.melaniechat

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

object Store {
    const val JOEL_URL = ""

    private fun f(ctx: Context, name: String) = File(ctx.filesDir, name)

    /**
     * When the file is missing, two default profiles are written and returned at once, without the
     * decrypt pass. Malformed JSON makes the JSONArray constructor throw.
     */
    fun loadProfiles(ctx: Context): MutableList<Profile> {
        val file = f(ctx, "profiles.json")
        if (!file.exists()) {
            val def = mutableListOf(
                Profile(name = "OpenRouter", kind = "openrouter"),
                Profile(name = "📱 Gerät (Qwen3 1.7B)", baseUrl = "", kind = "ondevice")
            )
            saveProfiles(ctx, def)
            return def
        }
        val arr = JSONArray(file.readText())
        val list = mutableListOf<Profile>()
        for (i in 0 until arr.length()) list.add(Profile.fromJson(arr.getJSONObject(i)))
        var changed = false
        // Migration: altes '📱 Gerät (Qwen3 4B)'-Profil auf das aktuelle Default-Modell umbenennen
        list.filter { it.kind == "ondevice" && (it.name.contains("4B") || it.name.contains("Offline")) }
            .forEach { it.name = "📱 Gerät (Qwen3 1.7B)"; changed = true }
        // Makes sure at least one on-device profile exists, and adds it back if it was deleted.
        if (list.none { it.kind == "ondevice" }) {
            list.add(Profile(name = "📱 Gerät (Qwen3 1.7B)", baseUrl = "", kind = "ondevice")); changed = true
        }
        // The list is written back only when something changed, and this happens before
        // decryption, so the file keeps the keys in the form they were read.
        if (changed) saveProfiles(ctx, list)
        for (p in list) p.apiKey = KeyCrypt.decrypt(p.apiKey)
        return list
    }

    /**
     * Keys that already start with "enc:" are written unchanged, so saving a loaded list does not
     * encrypt a key a second time.
     */
    fun saveProfiles(ctx: Context, list: List<Profile>) {
        val arr = JSONArray()
        for (p in list) {
            val o = p.toJson()
            // API-Key am Gerät verschlüsseln, bevor er auf Platte geht — auf dem geöffneten
            // (entschlüsselten) Profil der UI bleibt der reine Key nutzbar.
            if (p.apiKey.isNotEmpty() && !p.apiKey.startsWith("enc:")) {
                o.put("apiKey", KeyCrypt.encrypt(p.apiKey))
            }
            arr.put(o)
        }
        f(ctx, "profiles.json").writeText(arr.toString())
    }

    /**
     * A missing file yields an empty list; chats are stored as they are, with no migration or
     * encryption.
     */
    fun loadChats(ctx: Context): MutableList<Chat> {
        val file = f(ctx, "chats.json")
        if (!file.exists()) return mutableListOf()
        val arr = JSONArray(file.readText())
        val list = mutableListOf<Chat>()
        for (i in 0 until arr.length()) list.add(Chat.fromJson(arr.getJSONObject(i)))
        return list
    }

    fun saveChats(ctx: Context, list: List<Chat>) {
        val arr = JSONArray()
        for (c in list) arr.put(c.toJson())
        f(ctx, "chats.json").writeText(arr.toString())
    }

    fun getSettings(ctx: Context): JSONObject {
        val file = f(ctx, "settings.json")
        return if (file.exists()) JSONObject(file.readText()) else JSONObject()
    }

    /**
     * Reads the whole settings object, sets the key (replacing any earlier value with this string)
     * and rewrites the file.
     */
    fun setSetting(ctx: Context, key: String, value: String) {
        val s = getSettings(ctx)
        s.put(key, value)
        f(ctx, "settings.json").writeText(s.toString())
    }
}
