/*
 * Keeps a plain-text diagnostic log in the app's files directory, appends timestamped lines to it,
 * and copies crash-related logcat lines into it. Every write goes through log, which serializes
 * access on one lock and swallows all exceptions.
 */
package de.calterel.melaniechat

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Crash-sicheres Protokoll (Datei) + Logcat-Auswertung. */
object OdLog {
    private val lock = Any()

    fun file(ctx: Context) = File(ctx.filesDir, "od_log.txt")

    fun log(ctx: Context, msg: String) {
        try {
            synchronized(lock) {
                val f = file(ctx)
                // Once the file passes 400,000 bytes it is deleted before the next append, so the
                // log starts again from empty.
                if (f.length() > 400_000) f.delete()
                f.appendText(SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.GERMANY).format(Date()) + "  " + msg + "\n")
            }
        } catch (_: Exception) {}
    }

    /** Rettet die letzten, relevanten Logcat-Zeilen in unser Protokoll (z. B. libc-Crash, System). */
    fun dumpLogcat(ctx: Context) {
        try {
            // The -d flag dumps the buffer and exits instead of following it, and -t 600 limits
            // the dump to the newest 600 lines.
            val p = Runtime.getRuntime().exec(arrayOf("logcat", "-d", "-t", "600"))
            val txt = try { p.inputStream.bufferedReader().use { it.readText() } } finally { p.destroy() }
            p.waitFor()
            val keys = listOf("libc", "FATAL", "signal", "abort", "tombstone", "llama",
                "melaniechat", "lowmemory", "lmkd", "out of memory", "SIGSEGV", "SIGABRT")
            // Keeps lines that contain any keyword, ignoring case, then keeps at most the last 150
            // of them.
            val lines = txt.lines().filter { l -> keys.any { l.contains(it, true) } }.takeLast(150)
            log(ctx, "=== Logcat-Auswertung (${lines.size} Zeilen) ===")
            for (l in lines) log(ctx, "LC: " + l)
            log(ctx, "=== Ende Logcat ===")
        } catch (e: Exception) { log(ctx, "Logcat-Auslese fehlgeschlagen: ${e.message}") }
    }

    fun read(ctx: Context): String =
        try { file(ctx).readText() } catch (_: Exception) { "(leer)" }
}
