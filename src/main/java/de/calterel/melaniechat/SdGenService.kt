/*
 * Runs local image generation as a foreground service so it keeps going while the activity is in
 * the background. Callers use start, and onStartCommand posts a notification and runs
 * SdEngine.generate on a plain thread. Progress, the decoded image bytes or an error message are
 * published through volatile companion fields. uiListener is called on each progress step and once
 * at the end.
 */
package de.calterel.melaniechat

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import android.os.PowerManager
import android.provider.Settings
import android.util.Base64

/**
 * Vordergrund-Dienst für die lokale Bilderzeugung: führt SdEngine.generate aus, damit die
 * Erzeugung weiterläuft, wenn die Activity in den Hintergrund geht. Stand und Ergebnis liegen im
 * Companion; uiListener meldet jede Änderung.
 */
class SdGenService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Without a prompt extra the service stops at once and is not restarted.
        val prompt = intent?.getStringExtra("prompt") ?: run { stopSelf(); return START_NOT_STICKY }
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel("sdgen", getString(R.string.img_working), NotificationManager.IMPORTANCE_LOW))
        startForeground(7, Notification.Builder(this, "sdgen").setContentTitle(getString(R.string.img_working))
            .setSmallIcon(android.R.drawable.stat_sys_download).build())
        // The previous image and error are cleared before work begins, so a listener never sees an
        // old result during a new run.
        running = true; progress = 0; lastResult = null; lastError = null
        Thread {
            try {
                val url = SdEngine.generate(this, prompt) { p -> progress = p; uiListener?.invoke() }
                // The engine returns a data URL, and only the text after base64, is decoded into
                // raw image bytes.
                lastResult = Base64.decode(url.substringAfter("base64,"), Base64.NO_WRAP)
            } catch (e: Throwable) {
                lastError = e.message ?: e.javaClass.simpleName
            } finally {
                running = false
                uiListener?.invoke()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }.start()
        return START_NOT_STICKY
    }

    companion object {
        @Volatile var running = false
        @Volatile var progress = -1
        @Volatile var lastResult: ByteArray? = null
        @Volatile var lastError: String? = null
        @Volatile var uiListener: (() -> Unit)? = null

        fun start(ctx: Context, prompt: String) {
            // running is set here so the UI sees the job at once, before the service has started.
            // Progress -1 stays until onStartCommand resets it to 0.
            running = true; progress = -1
            ctx.startForegroundService(Intent(ctx, SdGenService::class.java).putExtra("prompt", prompt))
        }

        fun needsBatteryExemption(ctx: Context): Boolean =
            !(ctx.getSystemService(Context.POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(ctx.packageName)

        fun openBatterySettings(ctx: Context) {
            ctx.startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + ctx.packageName)))
        }
    }
}
