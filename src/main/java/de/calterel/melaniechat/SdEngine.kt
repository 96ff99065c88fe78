/*
 * Manages on-device image generation: it downloads a GGUF model and a native zip package, unpacks
 * the package into app data, and runs the bundled sd-cli as a child process. download() fetches
 * the zip and then the model through downloadRange, which resumes from ".part" files and follows
 * redirects by hand. generate() first calls ensureNative to unpack the zip when the ".ver" marker
 * is missing or stale. It then runs sd-cli, parses its console output into progress values, and
 * returns the PNG as a base64 data URI. The volatile cancelled flag is shared by both paths: other
 * threads set it, and each entry point resets it at start.
 */
package de.calterel.melaniechat

import android.content.Context
import android.util.Base64
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.zip.ZipInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.delay

object SdEngine {

    const val MODEL_ID = "sd15-ondevice"

    // Realistic Vision V6.0 (Q4_0, GGUF)
    const val MODEL_DATEI  = "rv6-q4.gguf"
    const val MODEL_GB     = 1.5
    const val MODEL_URL    = "https://huggingface.co/second-state/Realistic_Vision_V6.0_B1-GGUF/resolve/main/realisticVisionV60B1_v51HyperVAE-Q4_0.gguf"
    /**
     * Minimum free RAM in GB that generate() requires before it starts sd-cli.
     */
    const val MIN_FREI_GB  = 2.6

    /** Native-Paket (sd-cli + Shared Libs) */
    const val NATIVE_ZIP = "sd-native-v3.zip"
    const val NATIVE_URL = "https://downloads.example/dl/$NATIVE_ZIP"
    /**
     * Written to ".ver" after a full extraction; changing this value forces ensureNative to unpack
     * again.
     */
    const val NATIVE_VER = "v3"

    /**
     * SupervisorJob keeps a failing child coroutine from cancelling its siblings in this scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** Application-Context. */
    var appContext: Context? = null

    /**
     * Volatile because it is written from other threads and polled inside the download and stdout
     * loops; download() and generate() reset it to false at start, so a cancel set before a call
     * begins is discarded.
     */
    @Volatile var cancelled = false

    // ── Verwaltung ───────────────────────────────────────────────────

    fun modelFile(ctx: Context): File {
        // getExternalFilesDir returns null when external storage is unavailable, so the model then
        // lives in internal filesDir.
        val base = ctx.getExternalFilesDir("models") ?: ctx.filesDir
        return File(base, MODEL_DATEI)
    }

    /** Nur die Model-Datei prüfen (für UI ohne native-Entpackung). */
    fun isModelFilePresent(ctx: Context): Boolean {
        val f = modelFile(ctx)
        // The 1,000,000,000-byte floor rejects a truncated file; partial downloads sit under a
        // ".part" name and never match here.
        return f.exists() && f.length() > 1_000_000_000L
    }

    fun isDownloaded(ctx: Context): Boolean {
        val f = modelFile(ctx)
        return f.exists() && f.length() > 1_000_000_000L
    }

    /** Prüft ob die Native-ZIP im Models-Dir vorhanden ist (ohne zu entpacken). */
    fun isNativeZipPresent(ctx: Context): Boolean {
        val base = ctx.getExternalFilesDir("models") ?: ctx.filesDir
        val zip  = File(base, NATIVE_ZIP)
        return zip.exists() && zip.length() > 15_000_000L
    }

    /**
     * Only checks that the zip exists, not that it is unpacked; extraction is deferred to
     * prepareNative or generate.
     */
    fun isReady(ctx: Context): Boolean = isDownloaded(ctx) && isNativeZipPresent(ctx)

    /** Native-Binary entpacken. */
    @Throws(IOException::class)
    fun prepareNative(ctx: Context) { ensureNative(ctx) }

    // ── Native Binary verwalten ──────────────────────────────────────

    /** Verzeichnis für die entpackte Native-Binary. */
    fun nativeDir(ctx: Context): File {
        val dataDir = ctx.dataDir ?: ctx.filesDir.parentFile ?: ctx.filesDir
        return File(dataDir, "sdnative")
    }

    /** Prüft ob sd-cli vorhanden, ausführbar und gültig ist (> 100 KB). */
    fun isNativeReady(ctx: Context): Boolean {
        val f = File(nativeDir(ctx), "sd-cli")
        // All three conditions must hold; a file that is present but not executable still forces a
        // re-extract.
        return f.exists() && f.length() > 100_000 && f.canExecute()
    }

    /** Entpackt Native-Binary aus dem Download-Verzeichnis ins App-Data-Verzeichnis. */
    private fun ensureNative(ctx: Context) {
        val dest    = nativeDir(ctx)
        val verFile = File(dest, ".ver")
        // Fast path: skipped only when sd-cli is valid and the marker matches NATIVE_VER.
        if (isNativeReady(ctx) && verFile.exists() && verFile.readText().trim() == NATIVE_VER) return

        val base = ctx.getExternalFilesDir("models") ?: ctx.filesDir
        val zip  = File(base, NATIVE_ZIP)
        if (!zip.exists()) throw IllegalStateException(ctx.getString(R.string.ai_native_missing))

        OdLog.log(ctx, "SD: Entpacke Native-Paket...")
        dest.mkdirs()
        // The trailing separator keeps a sibling such as "sdnative2" from passing the prefix test
        // below.
        val destPath = dest.canonicalPath + File.separator
        ZipInputStream(FileInputStream(zip)).use { zin ->
            var entry = zin.nextEntry
            while (entry != null) {
                if (!entry.isDirectory) {
                    val out = File(dest, entry.name)
                    // Rejects entries whose canonical path escapes dest, for example a name
                    // containing "../".
                    if (!out.canonicalPath.startsWith(destPath)) {
                        throw IOException("Ungültiger ZIP-Eintrag: ${entry.name}")
                    }
                    out.outputStream().use { zin.copyTo(it) }
                    // ownerOnly=false sets the execute bit for all users on every extracted file,
                    // shared libraries included.
                    out.setExecutable(true, false)
                }
                zin.closeEntry()
                entry = zin.nextEntry
            }
        }
        // The marker is written only after every entry is extracted, so an interrupted unpack is
        // redone on the next call.
        verFile.writeText(NATIVE_VER)
        OdLog.log(ctx, "SD: Native bereit: ${dest.list()?.joinToString(", ")}")
    }

    // ── Download (Range-fähig) ───────────────────────────────────────

    /**
     * Lädt [urlStr] nach [tmp] herunter. Redirects werden manuell verfolgt;
     * bei vorhandener Teildatei wird per Range-Header fortgesetzt.
     */
    internal fun downloadRange(ctx: Context, urlStr: String, tmp: File, onProgress: (Float) -> Unit) {
        // Bytes already in tmp; if positive, a Range request resumes from that offset.
        var existing = if (tmp.exists()) tmp.length() else 0L
        var url   = URL(urlStr)
        val maxRedirects = 6

        var conn: HttpURLConnection

        var hops = 0
        while (true) {
            conn = url.openConnection() as HttpURLConnection
            // Redirects are handled in the loop below so that the Range header is sent again on
            // each hop.
            conn.instanceFollowRedirects = false
            conn.connectTimeout = 20_000
            conn.readTimeout    = 30_000
            conn.requestMethod  = "GET"
            if (existing > 0) conn.setRequestProperty("Range", "bytes=$existing-")

            val code = conn.responseCode
            if (code in 301..308) {
                val loc = conn.getHeaderField("Location")
                conn.disconnect()
                // Post-increment: hops goes 0..6 on the first seven redirects, and the eighth
                // throws, so at most seven redirects are followed.
                if (loc == null || hops++ > maxRedirects) {
                    throw IOException(ctx.getString(R.string.ai_too_many_redirects, code))
                }
                // Relative URL auflösen
                url = URL(url, loc)
                continue
            }
            break
        }

        val code = conn.responseCode
        // Teil schon ganz da (der Server meldet genau seine Länge): fertig; sonst Teil verwerfen.
        if (code == 416 && conn.getHeaderField("Content-Range") == "bytes */$existing") { conn.disconnect(); return }
        if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
            conn.disconnect()
            // Any other 416 means the offset is invalid, so the part is deleted and the next
            // attempt starts from zero.
            if (code == 416) tmp.delete()
            throw IOException("HTTP $code von ${url.host}")
        }

        // A 200 reply ignores the Range request, so counting restarts at 0 and the stream below
        // truncates instead of appending.
        var downloaded = if (conn.responseCode == HttpURLConnection.HTTP_PARTIAL) existing else 0L
        val total      = if (conn.responseCode == HttpURLConnection.HTTP_PARTIAL)
            // For 206, contentLength is the remaining bytes; e.g. 500 MB already present plus 1000
            // MB sent gives total 1500 MB.
            existing + conn.contentLengthLong else conn.contentLengthLong

        conn.inputStream.use { input ->
            FileOutputStream(tmp, downloaded > 0).use { out ->
                if (downloaded == 0L && tmp.exists() && tmp.length() > 0) tmp.delete()
                val buf = ByteArray(64 * 1024)
                while (true) {
                    // Cancellation is checked once per 64 KB buffer.
                    if (cancelled) throw InterruptedException("Abgebrochen")
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    downloaded += n
                    // When the server gives no length, total is not positive, so no progress is
                    // reported and the completeness check below is skipped.
                    if (total > 0) onProgress((downloaded.toFloat() / total).coerceIn(0f, 1f))
                }
            }
        }
        // Verbindung abgebrochen ohne 100% → echter Fehler, tmp behalten für Resume
        if (total > 0 && downloaded < total) {
            // Thrown without deleting tmp, so the next attempt resumes with a Range request.
            throw IOException(ctx.getString(R.string.ai_conn_broken, downloaded, total))
        }
    }

    // ── Download ─────────────────────────────────────────────────────

    suspend fun download(ctx: Context, onProgress: (Float) -> Unit): Result<Unit> =
        withContext(Dispatchers.IO) {
            // runCatching catches every Throwable, InterruptedException included, so the caller
            // always gets a Result and never an exception.
            runCatching {
                cancelled = false
                val base = ctx.getExternalFilesDir("models") ?: ctx.filesDir
                base.mkdirs()

                // Alte ZIPs früherer Versionen löschen (spart Speicher)
                File(base, "sd-native-v1.zip").delete()
                // Altes SD-1.5-Modell entfernen (wird durch Realistic Vision v6 ersetzt)
                if (File(base, "sd15-q4.gguf").exists()) {
                    File(base, "sd15-q4.gguf").delete()
                    OdLog.log(ctx, "SD: Altes SD-1.5-Modell entfernt (Realistic Vision folgt)")
                }

                // 1) Native-Paket laden (ohne Fortschrittsanzeige)
                val nativeFile = File(base, NATIVE_ZIP)
                // Zips under 15,000,000 bytes count as missing, matching the size floor in
                // isNativeZipPresent.
                if (!nativeFile.exists() || nativeFile.length() < 15_000_000L) {
                    OdLog.log(ctx, "SD: Lade Native-Paket...")
                    val tmp = File(base, "$NATIVE_ZIP.part")
                    downloadRange(ctx, NATIVE_URL, tmp) { /* kein Fortschritt */ }
                    if (nativeFile.exists()) nativeFile.delete()
                    // A finished part becomes the final name only after the old file is gone.
                    tmp.renameTo(nativeFile)
                    val sizeKb = nativeFile.length() / 1024 / 1024
                    OdLog.log(ctx, "SD: Native da: ${sizeKb} MB")
                }

                // 2) Modell-Datei (mit Wiederholversuchen)
                val target = modelFile(ctx)
                // Prüfung: Datei muss existieren UND groß genug sein
                if (target.exists() && target.length() > 1_000_000_000L) {
                    val sizeMB = target.length() / 1024 / 1024
                    OdLog.log(ctx, "SD: Modell bereits vorhanden (${sizeMB} MB) — übersprungen")
                    return@runCatching
                }
                val tmp    = File(base, "$MODEL_DATEI.part")
                // Placeholder, used only if no attempt records an error.
                var lastError: Exception = IOException(ctx.getString(R.string.ai_download_failed))
                OdLog.log(ctx, "SD: Modell-Download (Part: ${if (tmp.exists()) tmp.length()/1024/1024 else 0} MB)")
                // Up to eight attempts, each resuming from whatever the earlier ones left in tmp.
                repeat(8) { attempt ->
                    if (cancelled) { if (tmp.exists()) tmp.delete(); throw InterruptedException("Abgebrochen") }
                    try {
                        downloadRange(ctx, MODEL_URL, tmp, onProgress)
                        if (target.exists()) target.delete()
                        if (!tmp.renameTo(target)) throw IOException(ctx.getString(R.string.ai_rename_failed))
                        val sizeMB = target.length() / 1024 / 1024
                        OdLog.log(ctx, "SD: Modell fertig: ${sizeMB} MB")
                        return@runCatching
                    } catch (e: InterruptedException) {
                        // Cancel deletes the part and stops retrying.
                        tmp.delete(); throw e
                    } catch (e: Exception) {
                        lastError = e
                        OdLog.log(ctx, "SD: Download Versuch ${attempt + 1} fehlte: ${e.javaClass.simpleName}: ${e.message}")
                        // Linear backoff of 2, 4, … 14 s after attempts 1–7 (56 s in total); no
                        // wait follows the last attempt.
                        if (attempt < 7) delay(2_000L * (attempt + 1))
                    }
                }
                // Rethrows the error from the final attempt into the Result.
                throw lastError
            }
        }

    // ── Generierung ──────────────────────────────────────────────────

    private const val NEG_PROMPT =
        "lowres, bad anatomy, bad hands, text, error, missing fingers, extra digit, " +
        "fewer digits, cropped, worst quality, low quality, jpeg artifacts, signature, " +
        "watermark, username, blurry"

    /**
     * Generiert ein Bild. Gibt "data:image/png;base64,…" zurück.
     * Startet sd-cli als Prozess und blockiert bis zu dessen Ende.
     */
    @Throws(IOException::class, InterruptedException::class)
    fun generate(ctx: Context, prompt: String, onProgress: (Int) -> Unit): String {
        cancelled = false

        // Vorflug-Check: zu wenig freier RAM?
        val freeGb = OnDeviceEngine.freeRamGb(ctx)
        // Locale.GERMANY formats with a decimal comma, e.g. 2.3 GB shows as "2,3".
        if (freeGb < MIN_FREI_GB) {
            throw IllegalStateException(
                ctx.getString(R.string.sd_low_ram, String.format(Locale.GERMANY, "%.1f", freeGb))
            )
        }

        // Must run before the model check and process start, because sd-cli and its libraries come
        // from the unpacked zip.
        ensureNative(ctx)
        val model = modelFile(ctx)
        if (!model.exists()) throw IllegalStateException(ctx.getString(R.string.ai_model_not_downloaded))

        val outFile = File(ctx.cacheDir, "sd_out.png")
        // Removed first so that a stale image cannot pass the success check after a failed run.
        if (outFile.exists()) outFile.delete()

        val dir     = nativeDir(ctx)
        val sdBin   = File(dir, "sd-cli")
        // Clamped: 1 core gives 2 threads, 12 cores give 8.
        val threads = Runtime.getRuntime().availableProcessors().coerceIn(2, 8)

        OdLog.log(ctx, "SD: Starte Bild, prompt=${prompt.take(60)}, threads=$threads")

        val cmd = arrayOf(
            sdBin.absolutePath,
            "--model",           model.absolutePath,
            "--mode",            "img_gen",
            "--prompt",          prompt,
            "--negative-prompt", NEG_PROMPT,
            "--width",           "512",
            "--height",          "512",
            "--steps",           "20",
            "--cfg-scale",       "7.0",
            "--threads",         threads.toString(),
            "--seed",            "-1",
            "--output",          outFile.absolutePath
        )

        val pb = ProcessBuilder(*cmd)
        pb.directory(dir)
        // Points the dynamic loader at the unpacked shared libraries next to sd-cli.
        pb.environment()["LD_LIBRARY_PATH"] = dir.absolutePath
        // Merges stderr into stdout so that error messages also reach outputLines.
        pb.redirectErrorStream(true)

        val startMs = System.currentTimeMillis()
        val process  = pb.start()

        // Watchdog: nach 25 Min abbrechen
        val watchdog = Timer()
        // A single check, fired once 25 minutes after start, that destroys the process if it is
        // still reading output.
        watchdog.schedule(object : TimerTask() {
            override fun run() {
                if (System.currentTimeMillis() - startMs > 25 * 60_000L) process.destroy()
            }
        }, 25 * 60_000L)

        // Stdout lesen + Fortschritt parsen
        // stable-diffusion.cpp gibt Zeilen wie: "step 7 / 20 - 8.3s/step"
        val outputLines = ArrayDeque<String>(25)
        try {
            process.inputStream.bufferedReader(Charsets.UTF_8).forEachLine { line ->
                if (cancelled) { process.destroy(); return@forEachLine }
                if (line.isNotBlank()) {
                    // Keeps a ring of the last 25 non-blank lines, each cut to 200 characters.
                    if (outputLines.size >= 25) outputLines.removeFirst()
                    outputLines.addLast(line.take(200))
                }
                val match = Regex("step (\\d+) / (\\d+)").find(line)
                if (match != null) {
                    val cur   = match.groupValues[1].toLongOrNull() ?: 0L
                    val total = match.groupValues[2].toLongOrNull() ?: 1L
                    // Example: "step 7 / 20" gives 7*100/20 = 35.
                    onProgress((cur * 100 / total).toInt().coerceIn(0, 100))
                } else {
                    // Fallback for lines that carry only a percentage, e.g. "45%" gives 45.
                    val pct = Regex("(\\d{1,3})%").find(line)?.groupValues?.get(1)?.toIntOrNull()
                    if (pct != null) onProgress(pct.coerceIn(0, 100))
                }
            }
        } catch (e: Exception) {
            // Lesefehler ignorieren; Ergebnis wird über Exit-Code und Ausgabedatei geprüft
        }

        // Reached only after stdout closes, which means the process has exited or been destroyed.
        watchdog.cancel()
        val exit = process.waitFor()
        val elapsed = (System.currentTimeMillis() - startMs) / 1000
        OdLog.log(ctx, "SD: sd-cli exit $exit nach ${elapsed}s")

        // Ausgabe des Binarys zum Debuggen loggen (falls vorhanden)
        if (outputLines.isNotEmpty())
            OdLog.log(ctx, "SD-Ausgabe:\n${outputLines.joinToString("\n")}")

        // Checked before the output test so that a user cancel reports as interruption, not
        // failure.
        if (cancelled) throw InterruptedException("Abgebrochen")
        // An image under 1000 bytes counts as missing.
        if (!outFile.exists() || outFile.length() < 1000) {
            // Fehlerzeile extrahieren für bessere Meldung
            val errLine = outputLines.lastOrNull { l ->
                val lc = l.lowercase(Locale.ROOT)
                // Takes the last buffered line with an error keyword and appends it to the failure
                // message.
                lc.contains("error") || lc.contains("fail") ||
                lc.contains("cannot") || lc.contains("not found")
            }
            val hint = if (errLine != null) " — $errLine" else ""
            throw IllegalStateException(ctx.getString(R.string.sd_failed, exit) + hint)
        }

        val bytes  = outFile.readBytes()
        // The cached PNG is deleted once read, so sd_out.png holds at most one image.
        outFile.delete()
        // NO_WRAP yields a single unbroken base64 line, as a data URI requires.
        val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
        OdLog.log(ctx, "SD: Bild fertig (${bytes.size / 1024} KB)")
        return "data:image/png;base64,$base64"
    }
}
