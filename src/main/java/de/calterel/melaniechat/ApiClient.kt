/*
 * Talks to OpenAI-style HTTP endpoints for model lists, streamed chat completions, asynchronous
 * video jobs and file downloads, and routes on-device profiles to OnDeviceEngine instead of the
 * network. Every network call is blocking, so callers must run it off the main thread. The
 * profile's kind picks the HTTP client: "local" uses the lenient client and all other network
 * calls use the shared strict one. chatStream keeps its running call in the call field, so
 * cancelStreaming can abort it from another thread; a cancelled stream still returns the text
 * received so far, with the cancelled flag set. Video endpoints always go to the base URL from
 * orBase.
 */
package de.calterel.melaniechat

import android.content.Context
import java.io.IOException
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** Minimal OpenAI-kompatibler Streaming-Client für OpenRouter und lokale Server. */
class ApiClient {

    /**
     * Shared client; the 600 s read timeout lets a streamed reply pause for up to ten minutes
     * between reads before it fails.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(600, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()

    /** Fuer Local-Profile: akzeptiert auch selbstsignierte Zertifikate. */
    private val httpLenient: OkHttpClient by lazy {
        val tm = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
        }
        val ctx = SSLContext.getInstance("TLS").apply { init(null, arrayOf<TrustManager>(tm), SecureRandom()) }
        http.newBuilder()
            .sslSocketFactory(ctx.socketFactory, tm)
            .hostnameVerifier { _, _ -> true }
            .build()
    }

    /**
     * Resolves the base URL on each call: a null context or a blank "openrouter_base" setting
     * falls back to the public OpenRouter URL.
     */
    companion object {
        /** OpenRouter-API-Basis für Video und Bild; die Einstellung "openrouter_base" lenkt sie um. */
        fun orBase(ctx: Context? = OnDeviceEngine.appContext): String =
            ctx?.let { Store.getSettings(it).optString("openrouter_base") }.orEmpty().ifBlank { "https://openrouter.ai/api/v1" }
    }

    /**
     * Only the kind "local" selects the lenient client; "openrouter" and any other kind use the
     * strict one.
     */
    private fun client(p: Profile): OkHttpClient =
        if (p.kind == "local") httpLenient else http

    private val JSON = "application/json".toMediaType()

    /**
     * Holds the call of the stream in progress and null otherwise; it is set just before the
     * request runs and cleared in the finally block. It is volatile because cancelStreaming reads
     * it from a different thread than the one that writes it.
     */
    @Volatile var call: Call? = null
        private set

    /**
     * Does nothing when no stream is running. Cancelling makes the blocking read in chatStream
     * throw, and chatStream turns that into a cancelled result instead of an error.
     */
    fun cancelStreaming() {
        try { call?.cancel() } catch (_: Exception) {}
    }

    /* -------------------------- Modelle -------------------------- */

    fun fetchModels(p: Profile): List<ModelInfo> {
        // On-device profiles skip the network and report one entry: free, no image output or
        // input, context length 4096.
        if (p.kind == "ondevice") {
            // Genau ein On-Device-Modell: Preis 0, kein Bild.
            val name = OnDeviceEngine.aktiverName()
            return listOf(ModelInfo(OnDeviceEngine.MODEL_ID, name, 0.0, 0.0, true, false, false, 4096))
        }
        val req = Request.Builder()
            .url(p.baseUrl.trimEnd('/') + "/models")
            .apply { if (p.apiKey.isNotBlank()) header("Authorization", "Bearer ${p.apiKey}") }
            .build()
        client(p).newCall(req).execute().use { resp ->
            val body = resp.body?.string() ?: error("Leere Antwort")
            // A non-2xx status throws with the first 200 characters of the body, so the caller
            // sees the server's error text.
            if (!resp.isSuccessful) error("HTTP ${resp.code}: ${body.take(200)}")
            val data = JSONObject(body).optJSONArray("data") ?: JSONArray()
            val out = mutableListOf<ModelInfo>()
            for (i in 0 until data.length()) {
                val o = data.getJSONObject(i)
                val id = o.optString("id")
                val pricing = o.optJSONObject("pricing")
                // Missing pricing counts as 0.0, so a model without a pricing object is treated as
                // free.
                val pi = pricing?.optDouble("prompt", 0.0) ?: 0.0
                val po = pricing?.optDouble("completion", 0.0) ?: 0.0
                val free = id.endsWith(":free") || (pi == 0.0 && po == 0.0)
                val mods = o.optJSONObject("architecture")
                val outMod = mods?.optJSONArray("output_modalities") ?: JSONArray()
                val inMod = mods?.optJSONArray("input_modalities") ?: JSONArray()
                val gen = outMod.contains("image")
                val vIn = inMod.contains("image")
                val ctxLen = o.optInt("context_length", 0)
                // Prices are multiplied by 1e6, so a prompt price of 0.000002 is stored as 2.0.
                // The display name falls back to the id.
                out += ModelInfo(id, o.optString("name", id), pi * 1e6, po * 1e6, free, gen, vIn, ctxLen)
            }
            // Preislich sortieren, Gratis-Modelle zuerst
            return out.sortedBy { if (it.free) -1.0 else it.inputPrice + it.outputPrice }
        }
    }

    /**
     * Compares the string form of each element, so a non-string entry never matches "image".
     */
    private fun JSONArray.contains(s: String): Boolean {
        for (i in 0 until length()) if (optString(i) == s) return true
        return false
    }

    /**
     * Collects image URLs from several response shapes: plain strings, objects whose "image_url"
     * is a string or an object with "url", and otherwise the object's own "url" or "image_url"
     * field. Empty values and other element types are dropped, and order is kept.
     */
    private fun extractImages(arr: JSONArray): List<String> {
        val out = mutableListOf<String>()
        for (i in 0 until arr.length()) {
            val v = arr.get(i)
            when (v) {
                is String -> if (v.isNotEmpty()) out += v
                is JSONObject -> {
                    val img = v.opt("image_url")
                    val url = when (img) {
                        is String -> img
                        is JSONObject -> img.optString("url", "")
                        else -> v.optString("url", v.optString("image_url", ""))
                    }
                    if (url.isNotEmpty()) out += url
                }
            }
        }
        return out
    }

    /* -------------------------- Streaming -------------------------- */

    /**
     * Streamt eine Antwort. onDelta bekommt Chunks in Echtzeit.
     * Liefert (volltext, info) — info enthält usage/images/cancelled.
     * Für On-Device-Profile wird lokal inferiert (streamt gleichermaßen).
     */
    fun chatStream(
        p: Profile,
        model: String,
        messages: JSONArray,
        temperature: Double,
        imageOutput: Boolean,
        onDelta: (String) -> Unit,
    ): Pair<String, JSONObject> {
        // On-device profiles return whatever the local engine produces; it needs the app context
        // to have been set first.
        if (p.kind == "ondevice") {
            val ctx = OnDeviceEngine.appContext ?: error("Offline-Engine nicht initialisiert")
            return OnDeviceEngine.chatStreamLocal(ctx, messages, temperature, onDelta)
        }
        val payload = JSONObject().apply {
            put("model", model)
            put("messages", messages)
            put("stream", true)
            // OpenRouter: echte Kosten mitschicken (ein Mini-Zusatzfeld).
            if (p.kind == "openrouter") put("usage", JSONObject().put("include", true))
            // A temperature of 0 or below is left out, so the server uses its own default.
            if (temperature > 0) put("temperature", temperature)
            // Requests both image and text output only when the caller asks for images.
            if (imageOutput) put("modalities", JSONArray().put("image").put("text"))
        }
        val req = Request.Builder()
            .url(p.baseUrl.trimEnd('/') + "/chat/completions")
            .apply { if (p.apiKey.isNotBlank()) header("Authorization", "Bearer ${p.apiKey}") }
            .header("HTTP-Referer", "https://chatapp.example")
            .header("X-Title", "ChatApp")
            .post(payload.toString().toRequestBody(JSON))
            .build()

        val c = client(p).newCall(req)
        this.call = c
        val full = StringBuilder()
        val images = mutableListOf<String>()
        var usage: JSONObject? = null
        var cancelled = false

        try {
            // error() throws IllegalStateException, which the IOException handler below does not
            // catch, so HTTP failures always reach the caller.
            c.execute().use { resp ->
                if (!resp.isSuccessful) {
                    val errBody = resp.body?.string()?.take(300) ?: ""
                    error("HTTP ${resp.code}: $errBody")
                }
                // With no body the stream ends at once and the result is empty text.
                val source = resp.body?.source() ?: return@use
                while (!source.exhausted()) {
                    val line = source.readUtf8Line() ?: break
                    // Server-sent-event parsing: only "data:" lines carry payload, and "[DONE]"
                    // ends the stream even if bytes remain.
                    if (!line.startsWith("data:")) continue
                    val data = line.removePrefix("data:").trim()
                    if (data == "[DONE]") break
                    try {
                        val j = JSONObject(data)
                        // Each chunk that carries usage replaces the stored value, so the last
                        // usage block wins.
                        j.optJSONObject("usage")?.let { usage = it }
                        val choices = j.optJSONArray("choices") ?: continue
                        val choice = choices.optJSONObject(0) ?: continue
                        val delta = choice.optJSONObject("delta") ?: JSONObject()
                        val content = delta.optString("content", "")
                        // Content is appended and forwarded in arrival order; empty deltas and the
                        // literal string "null" are skipped.
                        if (content.isNotEmpty() && content != "null") {
                            full.append(content)
                            onDelta(content)
                        }
                        // Bild-Output — images am delta ODER am message
                        val imgArr = delta.optJSONArray("images")
                            ?: choice.optJSONObject("message")?.optJSONArray("images")
                        if (imgArr != null) {
                            for (iu in extractImages(imgArr)) {
                                // The same image URL can come back in several chunks; only its
                                // first appearance is stored and produces one placeholder line
                                // through onDelta, so the streamed text shows one marker per
                                // distinct image.
                                if (!images.contains(iu)) {
                                    images += iu
                                    onDelta("\n\n🖼️ [Bild generiert]\n")
                                }
                            }
                        }
                    } catch (_: Exception) { /* defekte Zeile ignorieren */ }
                }
            }
        } catch (e: IOException) {
            // Cancellation surfaces as an IOException; it is reported as cancelled only when this
            // call was cancelled, and any other I/O failure is rethrown.
            if (c.isCanceled()) { cancelled = true } else throw e
        } finally {
            this.call = null
        }

        // The token counts and cost appear only if some chunk had usage; missing counts become 0,
        // and cost is copied unchanged. Images and cancelled are always present.
        val info = JSONObject().apply {
            usage?.let {
                put("prompt_tokens", it.optInt("prompt_tokens"))
                put("completion_tokens", it.optInt("completion_tokens"))
                it.opt("cost")?.let { c -> put("cost", c) }
            }
            put("images", JSONArray().apply { images.forEach { put(it) } })
            put("cancelled", cancelled)
        }
        return full.toString() to info
    }

    /* -------------------------- Video (asynchron) -------------------------- */

    /** Startet eine Video-Generierung. Gibt das Job-Objekt zurück. */
    fun submitVideo(
        apiKey: String,
        model: String,
        prompt: String,
        duration: Int = 0,
        resolution: String = "",
        audio: Boolean? = null,
    ): JSONObject {
        // Optional fields are sent only when set: duration above 0, a non-blank resolution, and
        // audio when not null.
        val payload = JSONObject().apply {
            put("model", model)
            put("prompt", prompt)
            if (duration > 0) put("duration", duration)
            if (resolution.isNotBlank()) put("resolution", resolution)
            audio?.let { put("generate_audio", it) }
        }
        // Uses orBase() with its default context, so the app context decides which base URL is
        // used.
        val req = Request.Builder()
            .url(orBase() + "/videos")
            .header("Authorization", "Bearer $apiKey")
            .post(payload.toString().toRequestBody(JSON))
            .build()
        http.newCall(req).execute().use { resp ->
            val body = resp.body?.string() ?: error("leer")
            if (!resp.isSuccessful) error("HTTP ${resp.code}: ${body.take(200)}")
            return JSONObject(body)
        }
    }

    /** Pollt einen Video-Job. */
    fun pollVideo(apiKey: String, pollingUrl: String): JSONObject {
        // Plain GET to the URL the caller passes in, usually one taken from the job object; the
        // parsed body is returned unchanged.
        val req = Request.Builder().url(pollingUrl)
            .header("Authorization", "Bearer $apiKey").build()
        http.newCall(req).execute().use { resp ->
            val body = resp.body?.string() ?: error("leer")
            if (!resp.isSuccessful) error("HTTP ${resp.code}: ${body.take(200)}")
            return JSONObject(body)
        }
    }

    /** Holt die verfügbaren Video-Modelle mit Preis (geschätzt aus pricing_skus). */
    fun fetchVideoModels(apiKey: String, ctx: Context): List<VideoModelInfo> {
        val req = Request.Builder()
            .url(orBase(ctx) + "/videos/models")
            .header("Authorization", "Bearer $apiKey")
            .build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) error("HTTP ${resp.code}")
            val data = JSONObject(resp.body!!.string()).optJSONArray("data") ?: JSONArray()
            val out = mutableListOf<VideoModelInfo>()
            for (i in 0 until data.length()) {
                val o = data.getJSONObject(i)
                val skus = o.optJSONObject("pricing_skus")
                // Kleinsten Preis aus allen SKUs als Anhaltspunkt nehmen
                val minPrice = skus?.keys()?.asSequence()?.mapNotNull { k ->
                    skus.optString(k).toDoubleOrNull()
                }?.minOrNull() ?: 0.0
                val priceLabel = if (minPrice > 0) ctx.getString(R.string.vid_price_per_sec, "%.2f".format(Locale.GERMANY, minPrice)) else ctx.getString(R.string.vid_price_unknown)
                // Durations are sorted ascending; a model that lists none gets [8].
                val durs = o.optJSONArray("supported_durations")?.let { arr ->
                    (0 until arr.length()).map { arr.optInt(it) }.sorted()
                } ?: listOf(8)
                val res = o.optJSONArray("supported_resolutions")?.let { arr ->
                    (0 until arr.length()).map { arr.getString(it) }
                } ?: emptyList()
                out += VideoModelInfo(
                    id = o.optString("id"),
                    name = o.optString("name", o.optString("id")),
                    price = priceLabel,
                    durations = durs,
                    resolutions = res,
                    audio = o.optBoolean("generate_audio", false),
                )
            }
            return out
        }
    }

    /** Lädt eine Datei-URL herunter (für Bilder/Videos) — mit Bearer, wenn nötig. */
    fun download(url: String, apiKey: String?): ByteArray {
        // The Authorization header is added whenever apiKey is not null, even if it is empty.
        val b = Request.Builder().url(url)
        if (apiKey != null) b.header("Authorization", "Bearer $apiKey")
        http.newCall(b.build()).execute().use { resp ->
            if (!resp.isSuccessful) error("Download HTTP ${resp.code}")
            // Reads the whole body into memory, so large videos take their full size in RAM.
            return resp.body!!.bytes()
        }
    }
}
