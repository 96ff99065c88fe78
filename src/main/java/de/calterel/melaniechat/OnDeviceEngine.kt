/*
 * Runs a local language-model server as a child process and drives it over HTTP on the loopback
 * interface. download fetches the native zip and then the model chosen by the stored size setting,
 * resuming each from a .part file via Range requests. ensureServer unpacks that zip, starts the
 * binary with the model and polls /health until it answers. chatStreamLocal brackets chatInner,
 * which posts a streamed chat request and parses its event lines, with a "running" flag in the
 * od_watchdog preferences that watchdogOnStart and isCrashDisabled turn into a temporary lock. The
 * volatile cancelled flag and the server process handle are shared by all paths.
 */
package de.calterel.melaniechat

import android.content.Context
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * On-Device-KI über llama.cpp: llama-server läuft als eigener Prozess und
 * bedient einen OpenAI-kompatiblen Endpunkt auf 127.0.0.1:18432.
 */
object OnDeviceEngine {

  /**
   * Loopback port used by the health probe and the chat request and passed to the server on start,
   * so a change here moves both sides together.
   */
  private const val PORT = 18432
  private const val BASE = "http://127.0.0.1:$PORT"

  // Kleines Modell: Qwen3-1.7B.
  const val MODEL_ID = "qwen3-ondevice"
  const val KLEIN_URL =
    "https://huggingface.co/ggml-org/Qwen3-1.7B-GGUF/resolve/main/Qwen3-1.7B-Q4_K_M.gguf"
  const val KLEIN_DATEI = "qwen3-17b-q4k.gguf"
  /**
   * Sizes in GB handed out by modellGroesseGb, aktiveGroesseGb and modellMinFreiGb; nothing in
   * this object compares them with device memory itself.
   */
  const val KLEIN_GB = 1.2
  const val KLEIN_MIN_GB = 1.6

  // Großes Modell: Qwen3-4B-Instruct-2507.
  const val GROSS_URL =
    "https://huggingface.co/unsloth/Qwen3-4B-Instruct-2507-GGUF/resolve/main/Qwen3-4B-Instruct-2507-IQ4_XS.gguf"
  const val GROSS_DATEI = "qwen3-4b-2507-iq4xs.gguf"
  const val GROSS_GB = 2.1
  const val GROSS_MIN_GB = 3.4

  /**
   * Stored as "gross" or "klein" under od_size; istGross reads it back with "klein" as default, so
   * every size-dependent getter follows at once, while a server that is already alive keeps its
   * model until release.
   */
  fun setGroesse(ctx: Context, gross: Boolean) {
    Store.setSetting(ctx, "od_size", if (gross) "gross" else "klein")
  }

  fun modellName(ctx: Context): String =
    if (istGross(ctx)) "Qwen3 4B (Gerät)" else "Qwen3 1.7B (Gerät)"

  fun modellGroesseGb(ctx: Context): Double =
    if (istGross(ctx)) GROSS_GB else KLEIN_GB

  fun modellMinFreiGb(ctx: Context): Double =
    if (istGross(ctx)) GROSS_MIN_GB else KLEIN_MIN_GB

  // Kurzform mit Fallback für Aufrufer ohne Context; nutzt appContext.
  fun aktiverName(): String =
    (appContext?.let { modellName(it) }) ?: "Qwen3 1.7B (Gerät)"

  /**
   * Falls back to the small model's size whenever appContext is null, regardless of the stored
   * setting.
   */
  fun aktiveGroesseGb(): Double =
    (appContext?.let { modellGroesseGb(it) }) ?: KLEIN_GB

  const val NATIVE_ZIP = "llama-native-v1.zip"
  const val NATIVE_URL = "https://native-dl.example/dl/llama-native-v1.zip"

  /**
   * Read only by aktiverName and aktiveGroesseGb.
   */
  var appContext: Context? = null

  /**
   * The supervisor job keeps one failing child from cancelling its siblings; work launched here
   * runs on the main thread unless it switches dispatcher.
   */
  val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

  // Kooperativer Abbruch für Download und Chat.
  @Volatile var cancelled = false

  /**
   * Stored only after the health check succeeds in ensureServer and cleared by release, so a
   * non-null live process means a ready server.
   */
  @Volatile private var server: Process? = null

  fun identityPrompt(): String =
    "Du bist ein KI-Assistent ohne eigenen Namen. Antworte in der Sprache des Nutzers (Deutsch oder Englisch), kurz und direkt. Never switch the language on your own."

  /** Gewählte Modellgröße für die lokale KI: klein = Qwen3 1.7B, groß = Qwen3 4B. */
  fun istGross(ctx: Context): Boolean =
    Store.getSettings(ctx).optString("od_size", "klein") == "gross"

  // Kurzbezeichnung der Modellgröße fürs Log.
  fun tag(ctx: Context): String = if (istGross(ctx)) "groß" else "klein"

  fun modellUrl(ctx: Context): String =
    if (istGross(ctx)) GROSS_URL else KLEIN_URL

  fun modellDateiName(ctx: Context): String =
    if (istGross(ctx)) GROSS_DATEI else KLEIN_DATEI

  /**
   * Uses the same external-or-internal fallback as download, so the file is looked up where it was
   * written.
   */
  fun modelFile(ctx: Context): File {
    val dir = ctx.getExternalFilesDir("models") ?: ctx.filesDir
    return File(dir, modellDateiName(ctx))
  }
  /**
   * A file of 100,000,000 bytes or less counts as not downloaded.
   */
  fun isDownloaded(ctx: Context) = modelFile(ctx).exists() && modelFile(ctx).length() > 100_000_000

  // Verzeichnis für llama-server und seine Bibliotheken.
  fun nativeDir(ctx: Context): File =
    File(ctx.dataDir ?: ctx.filesDir.parentFile ?: ctx.filesDir, "llamanative")
  /**
   * The binary must exist, exceed 100,000 bytes and be executable; otherwise ensureNative unpacks
   * the zip again.
   */
  fun isNativeReady(ctx: Context): Boolean {
    val bin = File(nativeDir(ctx), "llama-server")
    return bin.exists() && bin.length() > 100_000 && bin.canExecute()
  }
  /**
   * Precondition: download has already placed the native zip in the models directory; without it
   * this throws with a localized message.
   */
  private fun ensureNative(ctx: Context) {
    if (isNativeReady(ctx)) return
    val dl = ctx.getExternalFilesDir("models") ?: ctx.filesDir
    val zip = File(dl, NATIVE_ZIP)
    if (!zip.exists())
      throw IllegalStateException(ctx.getString(R.string.ai_native_missing))
    OdLog.log(ctx, "Entpacke Native-Paket...")
    val dir = nativeDir(ctx)
    dir.mkdirs()
    // Each entry's canonical path must start with this base plus a separator, so an entry such as
    // "../x" that resolves outside the directory aborts unpacking with an IOException.
    val basis = dir.canonicalFile
    java.util.zip.ZipInputStream(zip.inputStream()).use { zin ->
      var e = zin.nextEntry
      while (e != null) {
        if (!e.isDirectory) {
          val out = File(dir, e.name)
          if (!out.canonicalPath.startsWith(basis.path + File.separator))
            throw IOException("Ungültiger Eintrag im Native-Paket: ${e.name}")
          out.outputStream().use { zin.copyTo(it) }
          // Every extracted file, not only the binary, is marked executable for all users.
          out.setExecutable(true, false)
        }
        zin.closeEntry()
        e = zin.nextEntry
      }
    }
    OdLog.log(ctx, "Native-Paket bereit: " + (dir.list()?.joinToString() ?: "null"))
  }

  /** Startet llama-server, falls noch nicht laufend. Wartet bis bereit. */
  @Synchronized fun ensureServer(ctx: Context) {
    // Because the method is synchronized, a concurrent caller waits for the lock and then returns
    // here once the first call has stored a live process.
    if (server?.isAlive == true) return
    ensureNative(ctx)
    val model = modelFile(ctx)
    if (!model.exists()) throw IllegalStateException(ctx.getString(R.string.ai_model_not_downloaded))
    val dir = nativeDir(ctx)
    val bin = File(dir, "llama-server")

    // Thread count is the core count clamped to 2..4, e.g. 8 cores give 4 and 1 core gives 2.
    val threads = Runtime.getRuntime().availableProcessors().coerceIn(2, 4)
    OdLog.log(ctx, "Server-Start: ${model.name}, threads=$threads, frei=${"%.1f".format(Locale.GERMANY, freeRamGb(ctx))} GB")
    // Context size is 4096 tokens for the large model and 3072 for the small one.
    val ctxWert = if (istGross(ctx)) "4096" else "3072"
    val cmd = arrayOf(
      bin.absolutePath,
      "--model", model.absolutePath,
      "--host", "127.0.0.1", "--port", PORT.toString(),
      "--ctx-size", ctxWert,
      "--cache-type-k", "q8_0", "--cache-type-v", "q8_0",
      "--threads", threads.toString(),
      "--n-gpu-layers", "0",
      "--no-webui"
    )
    val pb = ProcessBuilder(*cmd)
    pb.directory(dir)
    // Lets the binary load the shared libraries unpacked next to it.
    pb.environment()["LD_LIBRARY_PATH"] = dir.absolutePath
    // Merging stderr into stdout lets a single reader thread drain both; an undrained pipe can
    // fill and stall the child.
    pb.redirectErrorStream(true)
    val proc = pb.start()
    // Server-Ausgabe zeilenweise ins Log übernehmen, solange das Log unter ~400 KB bleibt.
    Thread {
      try {
        proc.inputStream.bufferedReader().forEachLine {
          // The stream keeps being read after the log file reaches 400,000 bytes; further lines
          // are just dropped.
          if (it.isNotBlank() && OdLog.file(ctx).length() < 400_000) OdLog.log(ctx, "SRV: $it")
        }
      } catch (_: Exception) {}
    }.start()
    // Probes /health every 500 ms for up to 120 s, each probe allowed 1.5 s to connect and 1.5 s
    // to read; failed probes are ignored until the deadline.
    val deadline = System.currentTimeMillis() + 120_000
    var ready = false
    while (System.currentTimeMillis() < deadline) {
      // A child that exits during startup fails fast with its exit code, or "?" if none can be
      // read.
      if (!proc.isAlive) {
        val code = try { proc.exitValue().toString() } catch (_: Exception) { "?" }
        throw IllegalStateException(ctx.getString(R.string.ai_server_exited, code))
      }
      try {
        val c = (URL("$BASE/health").openConnection() as HttpURLConnection).apply {
          connectTimeout = 1500; readTimeout = 1500
        }
        val code = c.responseCode; c.disconnect()
        if (code == 200) { ready = true; break }
      } catch (_: Exception) {}
      Thread.sleep(500)
    }
    // On timeout the child is destroyed and server stays null, so the next call starts a fresh
    // process.
    if (!ready) {
      proc.destroy()
      throw IllegalStateException(ctx.getString(R.string.ai_server_timeout))
    }
    server = proc
    OdLog.log(ctx, "Server bereit auf Port $PORT")
  }

  /**
   * Every failure, including cancellation as an InterruptedException, comes back inside the Result
   * rather than being thrown.
   */
  suspend fun download(ctx: Context, onProgress: (Float) -> Unit): Result<Unit> =
    withContext(Dispatchers.IO) {
      runCatching {
        cancelled = false
        val dir = ctx.getExternalFilesDir("models") ?: ctx.filesDir
        dir.mkdirs()
        // Zuerst das Native-Paket holen, falls es fehlt oder unvollständig ist.
        val zip = File(dir, NATIVE_ZIP)
        // The native zip is refetched when missing or under 9,000,000 bytes, with no progress
        // reporting and no retry loop.
        if (!zip.exists() || zip.length() < 9_000_000) {
          OdLog.log(ctx, "Lade Native-Paket...")
          val zt = File(dir, "$NATIVE_ZIP.part")
          downloadRange(ctx, NATIVE_URL, zt) {}
          if (zip.exists()) zip.delete()
          zt.renameTo(zip)
          OdLog.log(ctx, "Native-Paket da: ${zip.length() / 1024 / 1024} MB")
        }
        // Wieder aufnehmbar: eigene .part, Range-Fortsetzung über das, was
        // schon da ist; Abbruch = Teil löschen; mehrere Versuche mit
        // wachsender Pause.
        val model = modelFile(ctx)
        val tmp = File(dir, "${modellDateiName(ctx)}.part")
        // Holds the most recent failure and is thrown once all attempts are used.
        var letzter: Exception = IOException(ctx.getString(R.string.ai_download_failed))
        OdLog.log(ctx, "Modell-Download ${tag(ctx)} (Part: ${if (tmp.exists()) tmp.length()/1024/1024 else 0} MB)")
        // Up to 8 attempts with pauses of 2, 4, … 14 s (56 s in total); each retry resumes from
        // the current .part length.
        for (versuch in 1..8) {
          // Cancellation deletes the partial file, so a cancelled download restarts from zero
          // while a failed one resumes.
          if (cancelled) { tmp.delete(); throw InterruptedException("Abgebrochen") }
          try {
            downloadRange(ctx, modellUrl(ctx), tmp, onProgress)
            if (model.exists()) model.delete()
            // The finished model replaces the old file only after a complete transfer.
            if (!tmp.renameTo(model)) throw IOException(ctx.getString(R.string.ai_rename_failed))
            OdLog.log(ctx, "Modell-Download fertig: ${model.length() / 1024 / 1024} MB")
            return@runCatching Unit
          } catch (e: InterruptedException) {
            tmp.delete(); throw e
          } catch (e: Exception) {
            letzter = e
            OdLog.log(ctx, "Download Versuch $versuch fehlte: ${e.javaClass.simpleName}: ${e.message}")
            if (versuch < 8) delay(2000L * versuch)
          }
        }
        throw letzter
      }
    }

  // Eine Runde: setzt ab der vorhandenen .part-Größe fort und folgt
  // Weiterleitungen selbst. Wirft, wenn die Verbindung vor dem Ende abbricht.
  fun downloadRange(ctx: Context, urlStr: String, tmp: File, onProgress: (Float) -> Unit) {
    // Resume offset: the bytes already in the .part file, sent as an open-ended Range.
    val soll = if (tmp.exists()) tmp.length() else 0L
    var url = URL(urlStr)
    var folgen = 0
    while (true) {
      val c = (url.openConnection() as HttpURLConnection).apply {
        // Redirects are followed by hand so the Range header is sent again on each hop; with
        // folgen++ > 6, seven redirects are followed and the eighth throws.
        instanceFollowRedirects = false
        connectTimeout = 20_000; readTimeout = 30_000
        requestMethod = "GET"
        if (soll > 0) setRequestProperty("Range", "bytes=$soll-")
      }
      val code = c.responseCode
      if (code in 301..308) {
        val loc = c.getHeaderField("Location"); c.disconnect()
        if (loc == null || folgen++ > 6) throw IOException(ctx.getString(R.string.ai_too_many_redirects, code))
        // Resolves a relative Location against the current URL.
        url = URL(url, loc)
        continue
      }
      // Teil schon ganz da (der Server meldet genau seine Länge): fertig; sonst Teil verwerfen.
      if (code == 416 && c.getHeaderField("Content-Range") == "bytes */$soll") { c.disconnect(); return }
      // Any other 416 deletes the part so the next attempt starts over; other unexpected codes
      // throw and leave the part in place.
      if (code != 200 && code != 206) { c.disconnect(); if (code == 416) tmp.delete(); throw IOException("HTTP $code von ${url.host}") }
      // With 206, counting continues from soll and total adds the remaining length, e.g. 500 MB
      // present plus 700 MB remaining gives 1200 MB, so progress starts near 0.42.
      var done = if (c.responseCode == 206) soll else 0L
      val total = if (c.responseCode == 206) soll + c.contentLengthLong else c.contentLengthLong
      c.inputStream.use { input ->
        java.io.FileOutputStream(tmp, done > 0).use { out ->
          // Server hat Range ignoriert -> neu
          if (done == 0L && tmp.exists() && tmp.length() > 0) { tmp.delete() }
          val buf = ByteArray(65536)
          while (true) {
            if (cancelled) throw InterruptedException("Abgebrochen")
            val n = input.read(buf); if (n < 0) break
            out.write(buf, 0, n); done += n
            // Progress is reported only when the length is known; an unknown length reads as -1
            // and yields no callbacks.
            if (total > 0) onProgress((done.toFloat() / total).coerceIn(0f, 1f))
          }
        }
      }
      // A short body throws so the retry loop in download resumes from the larger part.
      if (total > 0 && done < total) throw IOException(ctx.getString(R.string.ai_conn_broken, done, total))
      return
    }
  }

  /** Ein Durchgang über den lokalen OpenAI-Endpunkt, gestreamt: jedes
   *  Fragment geht an onDelta. Während der Inferenz steht im Watchdog das
   *  Kennzeichen "running"; steht es beim nächsten Start noch da, ist der
   *  letzte Lauf abgestürzt. */
  fun chatStreamLocal(ctx: Context, messages: org.json.JSONArray, temperature: Double,
                     onDelta: (String) -> Unit): Pair<String, JSONObject> {
    // Reset at every start, so a cancel from an earlier request does not abort this one.
    cancelled = false
    OdLog.log(ctx, "chat() start, msgs=${messages.length()}")
    // The crash lock is checked before memory, the watchdog flag or the server.
    if (isCrashDisabled(ctx))
      throw IllegalStateException(ctx.getString(R.string.ai_crash_disabled))
    // Unter ~1,3 GB verfügbarem RAM nicht starten.
    if (freeRamGb(ctx) < 1.3)
      throw IllegalStateException(ctx.getString(R.string.ai_low_ram, "%.1f".format(Locale.GERMANY, freeRamGb(ctx))))
    val flag = ctx.getSharedPreferences("od_watchdog", Context.MODE_PRIVATE)
    // If the process dies during inference this flag stays true, and watchdogOnStart counts it on
    // the next start.
    flag.edit().putBoolean("running", true).apply()
    try {
      return chatInner(ctx, messages, temperature, onDelta)
    } finally {
      OdLog.log(ctx, "Inferenz endete (Watchdog running=false)")
      // Runs on normal return and on any exception, clearing the flag and the crash count; only a
      // process death leaves the flag set, and any finished run resets the count.
      flag.edit().putBoolean("running", false).putInt("crashes", 0).apply()
    }
  }

  /**
   * Non-streaming form that discards the fragments and returns only the final pair.
   */
  fun chat(ctx: Context, messages: org.json.JSONArray, temperature: Double): Pair<String, JSONObject> =
    chatStreamLocal(ctx, messages, temperature) { }

  private fun chatInner(ctx: Context, messages: org.json.JSONArray, temperature: Double,
                     onDelta: (String) -> Unit): Pair<String, JSONObject> {
    // The first call can block here for up to 120 s while the server starts.
    ensureServer(ctx)
    // Leere System-Nachrichten durch den Identitätsprompt ersetzen.
    val msgs = org.json.JSONArray()
    // Only role and content are copied; blank system content becomes identityPrompt, non-blank
    // system messages are kept as they are.
    for (i in 0 until messages.length()) {
      val m = messages.getJSONObject(i)
      val role = m.optString("role")
      var content = m.optString("content")
      if (role == "system") {
        if (content.isBlank()) content = identityPrompt()
      }
      msgs.put(org.json.JSONObject().put("role", role).put("content", content))
    }
    // /no_think nur an die letzte Nutzer-Nachricht anhängen.
    for (i in msgs.length() - 1 downTo 0) {
      // Only the last user message gets " /no_think"; with no user message nothing is appended.
      val m = msgs.getJSONObject(i)
      if (m.optString("role") == "user") {
        m.put("content", m.optString("content") + " /no_think")
        break
      }
    }
    // max_tokens 400 caps the reply; stream true makes the server answer with "data: " event
    // lines.
    val payload = org.json.JSONObject()
      .put("messages", msgs)
      .put("temperature", temperature)
      .put("max_tokens", 400)
      .put("stream", true)
    OdLog.log(ctx, "POST /v1/chat/completions (${msgs.length()} msgs)")

    val conn = (URL("$BASE/v1/chat/completions").openConnection() as HttpURLConnection).apply {
      requestMethod = "POST"
      connectTimeout = 10_000
      readTimeout = 180_000
      doOutput = true
      setRequestProperty("Content-Type", "application/json")
    }
    conn.outputStream.use { it.write(payload.toString().toByteArray()) }

    val full = StringBuilder()
    conn.inputStream.bufferedReader().use { reader ->
      while (true) {
        // Cancellation is checked only between lines, so a blocking readLine returns first,
        // waiting at most the 180 s read timeout.
        if (cancelled) { conn.disconnect(); throw InterruptedException("Abgebrochen") }
        val line = reader.readLine() ?: break
        // Only "data: " lines count; "[DONE]" ends the loop, and unparsable chunks or null content
        // are skipped.
        if (line.startsWith("data: ")) {
          val data = line.substring(6).trim()
          if (data == "[DONE]") break
          try {
            val choices = JSONObject(data).optJSONArray("choices")
            val delta = choices?.optJSONObject(0)?.optJSONObject("delta")
            val c = delta?.opt("content")?.let { if (it == JSONObject.NULL) null else it.toString() } ?: ""
            if (c.isNotEmpty()) {
              full.append(c)
              onDelta(c)
            }
          } catch (_: Exception) {}
        }
      }
    }
    conn.disconnect()

    // Reste der Chat-Vorlage (<|im_start|> … <|im_end|>) aus der Antwort entfernen.
    var text = full.toString()
    // Removes the first <|im_start|>…<|im_end|> block, e.g. "Hi<|im_start|>x<|im_end|> there"
    // becomes "Hi there"; with no closing tag everything from the opening tag on is cut.
    val start = text.indexOf("<|im_start|>")
    if (start >= 0) {
      val end = text.indexOf("<|im_end|>", start)
      text = if (end >= 0) text.removeRange(start, end + "<|im_end|>".length) else text.substring(0, start)
    }
    var content = text.replace("<|im_end|>", "").trim()
    // If nothing is left, a raw reply that contained <|im_start|> is replaced by a localized
    // message, otherwise the raw text is returned trimmed.
    if (content.isBlank()) {
      content = if (full.contains("<|im_start|>")) ctx.getString(R.string.ai_think_only)
        else full.toString().trim()
    }

    // Token usage is estimated as characters divided by 4, e.g. 401 characters give 100; prompt
    // tokens and cost are always 0.
    val usage = JSONObject()
    usage.put("prompt_tokens", 0)
    usage.put("completion_tokens", content.length / 4)
    usage.put("cost", 0.0)
    OdLog.log(ctx, "Antwort fertig: ${content.length} Zeichen")
    return content to usage
  }

  // Sperre nach zwei Abstürzen während der Inferenz; verfällt nach 5 Minuten.
  fun isCrashDisabled(ctx: Context): Boolean {
    // A lock whose disabled_at is more than 5 minutes old is cleared on this read and reported as
    // inactive.
    val f = ctx.getSharedPreferences("od_watchdog", Context.MODE_PRIVATE)
    if (!f.getBoolean("disabled", false)) return false
    if (System.currentTimeMillis() - f.getLong("disabled_at", 0) > 5*60*1000L) {
      clearCrashLock(ctx); return false
    }
    return true
  }

/** Alte Modelldateien mit früheren Namen löschen. */
fun cleanupOldModels(ctx: Context) {
  // Deletes only these two names, in the same models directory with internal fallback.
  for (name in listOf(
        "qwen3-06b-q4k.gguf",
        "qwen3-4b-q4k.gguf")) {
    File(ctx.getExternalFilesDir("models") ?: ctx.filesDir, name).let { if (it.exists()) it.delete() }
  }
}

/** Beim App-Start aufrufen: Kennzeichen "running" = der vorige Lauf starb
 *  mitten in der Inferenz. Zweimal nacheinander -> Auto-Lauf sperren. */
fun watchdogOnStart(ctx: Context): Boolean {
  // Returns true while auto-run is locked, whether locked earlier or now.
  val f = ctx.getSharedPreferences("od_watchdog", Context.MODE_PRIVATE)
  if (f.getBoolean("disabled", false)) return true   // längst aktiv
  if (f.getBoolean("running", false)) {
    // Each leftover running flag adds one crash; the first returns false, the second consecutive
    // one sets disabled and returns true.
    val n = f.getInt("crashes", 0) + 1
    f.edit().putInt("crashes", n).putBoolean("running", false)
      .putBoolean("disabled", n >= 2)
      .putLong("disabled_at", System.currentTimeMillis()).apply()
    if (n >= 2) return true
  }
  return false
}

  /** Startet den Server im Hintergrund vor, ohne eine Anfrage zu stellen. */
suspend fun preload(ctx: Context) = withContext(Dispatchers.IO) { ensureServer(ctx) }
  /**
   * True only while the stored process is alive.
   */
  fun isLoaded() = server?.isAlive == true
  /**
   * Clears the handle so the next ensureServer starts anew with the current size setting.
   */
  fun release() { try { server?.destroy() } catch (_: Exception) {}; server = null }

  /**
   * availMem is in bytes, e.g. 2,147,483,648 becomes 2.0 GB.
   */
  fun freeRamGb(ctx: Context) = run {
    val m = ctx.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
    val mi = android.app.ActivityManager.MemoryInfo(); m.getMemoryInfo(mi)
    mi.availMem / 1024.0 / 1024 / 1024
  }
  // Watchdog-Sperre von Hand aufheben
  fun clearCrashLock(ctx: Context) {
    // Resets disabled and crashes only; running and disabled_at stay as they are.
    ctx.getSharedPreferences("od_watchdog", Context.MODE_PRIVATE).edit()
      .putBoolean("disabled", false).putInt("crashes", 0).apply()
  }

  /**
   * Same conversion as freeRamGb, applied to total device memory.
   */
  fun totalRamGb(ctx: Context) = run {
    val m = ctx.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
    val mi = android.app.ActivityManager.MemoryInfo(); m.getMemoryInfo(mi)
    mi.totalMem / 1024.0 / 1024 / 1024
  }
}
