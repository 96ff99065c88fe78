/*
 * Decides whether the app runs with an active key, in the trial or on the daily free quota,
 * keeping all state as string settings through Store. checkOnline asks the server for its clock,
 * records the trial start and rechecks a saved key. trialDaysLeft then measures days against that
 * stored server time. activateKey redeems a key the user enters, every request goes through post,
 * and the daily free answers are counted locally.
 */
package de.calterel.melaniechat

import android.content.Context
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.UUID

// Lizenz-/Abo-Verwaltung: 7 Tage kostenlos testen, danach wahlweise kostenlos
// nutzen (FREE_DAILY Antworten/Tag) oder per Key freischalten. Zeiten/Trial laufen über
// die SERVER-Uhr, damit Gerätezeit-Tricks nicht greifen. Gerät = gehashte, zufällig erzeugte Geräte-ID.
object License {
    const val API = "https://chatapp.example/api/v1.php"
    const val FREE_DAILY = 10
    const val GRACE_DAYS = 30
    const val TRIAL_DAYS = 7
    private const val DAY = 86400L

    /**
     * Creates a random ID once and stores it under dev_id, so later calls return the same
     * 64-character hex SHA-256 digest; only the hash is sent out.
     */
    fun deviceHash(ctx: Context): String {
        var d = Store.getSettings(ctx).optString("dev_id", "")
        if (d.isBlank()) { d = UUID.randomUUID().toString(); Store.setSetting(ctx, "dev_id", d) }
        return MessageDigest.getInstance("SHA-256").digest(d.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    fun isPro(ctx: Context): Boolean = Store.getSettings(ctx).optString("lic_status","") == "active"

    private fun serverNow(ctx: Context): Long {
        val s = Store.getSettings(ctx)
        // Adds the offset recorded by checkOnline to the device clock in seconds; until one is
        // stored, the offset is 0.
        return System.currentTimeMillis() / 1000 + s.optLong("server_offset", 0L)
    }

    /** verbleibende Trial-Tage (0 = vorbei) */
    fun trialDaysLeft(ctx: Context): Int {
        val s = Store.getSettings(ctx)
        val first = s.optLong("trial_first", 0L)
        // Before the server has recorded a start, the full trial is reported.
        if (first == 0L) return TRIAL_DAYS
        // Elapsed days are truncated: a start 3.5 days ago gives used 3 and returns 4, and after 9
        // days the result is clamped to 0.
        val used = ((serverNow(ctx) - first) / DAY).toInt()
        return (TRIAL_DAYS - used).coerceAtLeast(0)
    }
    fun isTrial(ctx: Context): Boolean = trialDaysLeft(ctx) > 0

    fun freeLeftToday(ctx: Context): Int {
        val s = Store.getSettings(ctx)
        // The day key is the first ten characters of Date.toString(), so the count restarts
        // whenever that text changes.
        val today = java.util.Date().toString().take(10)
        if (s.optString("free_day","") != today) return FREE_DAILY
        // With free_count 7 on the same day, this returns 3.
        return (FREE_DAILY - s.optInt("free_count", 0)).coerceAtLeast(0)
    }
    fun consumeFree(ctx: Context) {
        val s = Store.getSettings(ctx)
        val today = java.util.Date().toString().take(10)
        // The first use on a new day stores the day and restarts the count at 1.
        if (s.optString("free_day","") != today) { Store.setSetting(ctx,"free_day",today); Store.setSetting(ctx,"free_count","1") }
        else Store.setSetting(ctx,"free_count",(s.optInt("free_count",0)+1).toString())
    }

    /**
     * Ping an den Server (Trial-Zeit, Aktivierung, Abo-Check).
     * @return "ok" | "offline" | "grace_expired"
     */
    fun checkOnline(ctx: Context): String {
        val s = Store.getSettings(ctx)
        val dev = deviceHash(ctx)
        try {
            // Beitritt/Zeit beim Server holen
            val t = post("trial", JSONObject().put("device", dev))
            if (t.optBoolean("ok")) {
                val serverNowSec = t.getLong("server_time")
                // Offset is server seconds minus device seconds: server 1000 and device 990 store
                // 10.
                Store.setSetting(ctx, "server_offset", (serverNowSec - System.currentTimeMillis()/1000).toString())
                // s was read before this request, so the start is written only if none existed
                // beforehand.
                if (s.optLong("trial_first",0L)==0L) Store.setSetting(ctx,"trial_first", serverNowSec.toString())
                Store.setSetting(ctx, "last_ok", serverNowSec.toString())
            }
            // Key vorhanden? dann Status prüfen
            val key = s.optString("lic_key","")
            // A saved key is rechecked only while the status is not active; a blocked or
            // key_in_use reply clears the status, and other errors leave it unchanged.
            if (key.isNotBlank() && !isPro(ctx)) {
                val a = post("activate", JSONObject().put("key", key).put("device", dev))
                if (a.optBoolean("ok")) Store.setSetting(ctx,"lic_status","active")
                else if (a.optString("error") in listOf("blocked","key_in_use")) Store.setSetting(ctx,"lic_status","")
            }
            // Reached whenever nothing threw, even if the server answered with ok false.
            return "ok"
        } catch (e: Exception) {
            val last = s.optLong("last_ok", 0L)
            // With no last_ok this stays offline; otherwise the device clock must be more than
            // 2,592,000 seconds (30 days) past it.
            return if (last > 0 && System.currentTimeMillis()/1000 - last > GRACE_DAYS*DAY) "grace_expired" else "offline"
        }
    }

    /** Key einlösen. Liefert (ok, Meldung). */
    fun activateKey(ctx: Context, key: String): Pair<Boolean, String> {
        val k = key.trim().uppercase()
        // Checked after trimming and uppercasing: four groups of four letters or digits.
        if (!k.matches(Regex("^[A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{4}$")))
            return false to ctx.getString(R.string.lic_key_format)
        return try {
            val res = post("activate", JSONObject().put("key", k).put("device", deviceHash(ctx)))
            if (res.optBoolean("ok")) {
                Store.setSetting(ctx,"lic_key", k)
                Store.setSetting(ctx,"lic_status","active")
                Store.setSetting(ctx,"last_ok", res.optLong("server_time",0).toString())
                true to ctx.getString(R.string.lic_activated)
            } else {
                val msg = when (res.optString("error")) {
                    "unknown_key" -> ctx.getString(R.string.lic_unknown_key)
                    "key_in_use" -> ctx.getString(R.string.lic_key_in_use)
                    "blocked" -> ctx.getString(R.string.lic_blocked)
                    else -> ctx.getString(R.string.lic_activation_failed)
                }
                false to msg
            }
        } catch (e: Exception) { false to ctx.getString(R.string.lic_server_unreachable) }
    }

    private fun post(action: String, body: JSONObject): JSONObject {
        // The action travels as query parameter a, the data as the JSON body.
        val conn = URL("$API?a=$action").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"; conn.doOutput = true
        conn.connectTimeout = 10000; conn.readTimeout = 10000
        conn.setRequestProperty("Content-Type","application/json")
        conn.setRequestProperty("User-Agent","MelanieChat")
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
        val code = conn.responseCode
        // A null error stream yields "{}", so callers see ok false; text that is not JSON makes
        // JSONObject throw.
        val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
            ?.bufferedReader()?.use { it.readText() } ?: "{}"
        return JSONObject(text)
    }
}
