/*
 * Fetches update metadata as JSON from the activity's update URL off the main thread and compares
 * its version_code with the installed versionCode. If the remote build is newer, a dialog offers
 * to download it or postpone. Manual checks report every outcome by toast, while automatic checks
 * stay silent unless they show the dialog.
 */
package de.calterel.melaniechat

import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun runUpdateCheck(activity: MainActivity, manual: Boolean) {
        // Any network or read failure ends the check, and the 6-second connect and read timeouts
        // bound the wait.
        val json = try {
            withContext(Dispatchers.IO) {
                val conn = (URL(activity.updateUrl).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 6000; readTimeout = 6000; requestMethod = "GET"
                }
                conn.inputStream.bufferedReader().use { it.readText() }
            }
        } catch (e: Exception) {
            if (manual) Toast.makeText(activity, activity.getString(R.string.chat_update_no_server), Toast.LENGTH_SHORT).show()
            return
        }
        try {
            val o = JSONObject(json)
            // Missing fields default to 0 or empty, so a file without version_code is never
            // treated as newer.
            val remote = o.optInt("version_code", 0)
            val notes = o.optString("notes", "")
            val apkUrl = o.optString("url", "")
            val current = activity.packageManager.getPackageInfo(activity.packageName, 0).versionCode
            if (remote <= current) {
                if (manual) Toast.makeText(activity, activity.getString(R.string.chat_update_latest), Toast.LENGTH_SHORT).show()
                return
            }
            // Automatic checks skip versions the user already dismissed
            if (!manual && Store.getSettings(activity).optInt("dismissed_update", 0) >= remote) return
            // Choosing later stores this remote version, so automatic checks skip it until a
            // higher version_code appears. Accepting with a blank url does nothing.
            AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.chat_update_title))
                .setMessage(activity.getString(R.string.chat_update_msg, notes))
                .setPositiveButton(activity.getString(R.string.chat_update_now)) { _, _ ->
                    if (apkUrl.isNotBlank()) UpdateDownloader.start(activity, apkUrl)
                }
                .setNegativeButton(activity.getString(R.string.chat_later)) { _, _ ->
                    Store.setSetting(activity, "dismissed_update", remote.toString())
                }.show()
        } catch (e: Exception) {
            // Malformed JSON or a failing package lookup ends up here.
            if (manual) Toast.makeText(activity, activity.getString(R.string.chat_update_bad_file), Toast.LENGTH_SHORT).show()
        }
    }
