/*
 * Downloads a new APK through the system DownloadManager into the public Downloads folder and
 * offers to install it once the download finishes. start records the running versionCode and the
 * download id in Store settings. cleanupAfterUpdate reads those two values and acts only after a
 * newer versionCode is installed. It then removes the download entry and the file and resets both
 * settings. Failures are either swallowed or shown as a toast.
 */
package de.calterel.melaniechat

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import android.widget.Toast
import java.io.File

/**
 * In-App-Update: laedt die neue APK nach /Downloads als "MelanieChat.apk", bietet nach
 * Abschluss die Installation an und entfernt die Datei nach dem Update wieder.
 */
object UpdateDownloader {

    /** Loescht die Update-APK aus /Downloads, sobald eine neuere Version als die beim
     *  Download installierte laeuft. */
    fun cleanupAfterUpdate(ctx: Context) {
        try {
            val settings = Store.getSettings(ctx)
            val dlVersion = settings.optInt("upd_dl_ver", 0)
            if (dlVersion == 0) return
            val installed = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            // Example: start recorded 41, so while 41 still runs the APK is kept for installing;
            // once 42 is installed, cleanup goes ahead.
            if (installed.versionCode <= dlVersion) return  // noch nicht aktualisiert
            val dlId = settings.optLong("upd_dl_id", -1L)
            // A stored -1 means no download id was recorded, so only the file is deleted.
            if (dlId >= 0L) {
                try {
                    (ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).remove(dlId)
                } catch (e: Exception) {}
            }
            val old = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "MelanieChat.apk")
            if (old.exists()) old.delete()
            // Values are stored as strings and parsed back with optInt/optLong, so "0" makes later
            // calls return early until start runs again.
            Store.setSetting(ctx, "upd_dl_ver", "0")
            Store.setSetting(ctx, "upd_dl_id", "-1")
        } catch (e: Exception) {}
    }

    fun start(ctx: Context, url: String) {
        try {
            val mgr = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val req = DownloadManager.Request(Uri.parse(url))
            req.setMimeType("application/vnd.android.package-archive")
            req.setTitle(ctx.getString(R.string.misc_update_title))
            req.setDescription(ctx.getString(R.string.misc_update_description))
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "MelanieChat.apk")
            val id = mgr.enqueue(req)
            // versionCode + Download-ID merken: wird beim Aufraeumen verwendet (nur wenn die
            // installierte Version inzwischen die neuere ist).
            Store.setSetting(ctx, "upd_dl_ver", ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionCode.toString())
            Store.setSetting(ctx, "upd_dl_id", id.toString())
            Toast.makeText(ctx, ctx.getString(R.string.misc_update_toast), Toast.LENGTH_LONG).show()
            // Nach Abschluss direkt die Installation anbieten.
            ctx.registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(c: Context, i: Intent) {
                    // Completion broadcasts for any other download are ignored, and the receiver
                    // stays registered.
                    if (i.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) != id) return
                    try { ctx.unregisterReceiver(this) } catch (e: Exception) {}
                    // A null uri means the download failed or its file is gone, so the user gets a
                    // failure toast instead.
                    val uri = mgr.getUriForDownloadedFile(id)
                    if (uri == null) {
                        Toast.makeText(ctx, ctx.getString(R.string.misc_update_dl_failed), Toast.LENGTH_LONG).show()
                        return
                    }
                    val inst = Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(uri, "application/vnd.android.package-archive")
                        // NEW_TASK lets a non-activity context start the installer, and the read
                        // grant lets the installer open the content uri.
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    // If no app handles the install intent, the user is told to open the APK by
                    // hand.
                    try { ctx.startActivity(inst) } catch (e: Exception) {
                        Toast.makeText(ctx, ctx.getString(R.string.misc_update_tap_apk), Toast.LENGTH_LONG).show()
                    }
                }
            }, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        } catch (e: Exception) {
            // Setup failures are reported with the exception message, for example a URL whose
            // scheme DownloadManager.Request rejects.
            Toast.makeText(ctx, ctx.getString(R.string.misc_update_dl_not_possible, e.message), Toast.LENGTH_LONG).show()
        }
    }
}
