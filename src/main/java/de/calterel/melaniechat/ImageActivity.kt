/*
 * Lets the user generate an image from a text prompt either on the device, through SdEngine and
 * the background SdGenService, or through a cloud image HTTP endpoint, then shows the result and
 * can save it. startImage checks the prompt and uses the mode spinner to pick a path: the cloud
 * path runs CloudFetchTask on the IO dispatcher, and the local path may first download the model,
 * then frees RAM and starts the service. The service reports back through SdGenService.uiListener
 * and pullService, and onResume re-attaches to it. The busy flag blocks a second start while work
 * runs, and resultBytes holds the last image for saveResult.
 */
package de.calterel.melaniechat

import android.app.ActivityManager
import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.provider.Settings
import android.util.Base64
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import de.calterel.melaniechat.databinding.ActivityImageBinding
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class ImageActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any listener is registered, so every callback below can use it.
     */
    lateinit var b: ActivityImageBinding
    /**
     * Set to true by doCloud, runDownload and runGeneration, and cleared on each of their exits;
     * startImage returns at once while it is true.
     */
    private var busy = false
    /**
     * Holds the last decoded image, whether made locally or in the cloud; saveResult does nothing
     * while it is null, and every new run clears it first.
     */
    private var resultBytes: ByteArray? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityImageBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.tvBack.setOnClickListener { finish() }
        b.btnGo.setOnClickListener { startImage() }
        b.btnAbort.setOnClickListener {
            // Only sets the shared cancel flag that SdEngine reads; the UI is reset right away
            // without waiting for the running work to stop.
            SdEngine.cancelled = true
            b.btnAbort.visibility = View.GONE
            b.btnGo.isEnabled = true
            b.tvStatus.text = getString(R.string.img_aborted)
        }
        b.btnDownload.setOnClickListener { saveResult() }
        // Position 0 is local and position 1 is cloud; every mode check in this class compares
        // selectedItemPosition with 1.
        b.spMode.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item,
            listOf(getString(R.string.img_mode_local), getString(R.string.img_mode_cloud)))
        b.spCloudModel.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item,
            cloudModels().map { it.label })
        // May replace the cloud adapter again later, from the day-long cache or from the live
        // list.
        loadCloudModels()
        // Shared by both spinners, so switching the mode or the cloud model both refresh the
        // status text; the model spinner is visible only in cloud mode.
        val sync = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                b.spCloudModel.visibility =
                    if (b.spMode.selectedItemPosition == 1) View.VISIBLE else View.GONE
                refreshStatus()
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }
        b.spMode.onItemSelectedListener = sync
        b.spCloudModel.onItemSelectedListener = sync
        refreshStatus()
    }

    private fun refreshStatus() {
        if (b.spMode.selectedItemPosition == 1) {
            b.tvStatus.text = getString(R.string.img_cloud_note) + cloudCostLine()
            return
        }
        // The model file is checked before the native zip, so if both are missing only the
        // download message appears.
        val state = when {
            !SdEngine.isModelFilePresent(this) -> getString(R.string.img_need_download)
            !SdEngine.isNativeZipPresent(this) -> getString(R.string.img_need_update)
            else -> getString(R.string.img_ready)
        }
        b.tvStatus.text = state + "\n" + ramLine()
    }

    override fun onResume() {
        super.onResume()
        refreshStatus()
        // Also runs after the activity comes back while the service is still working, or after the
        // service left a result or error that was never shown.
        if (SdGenService.running || SdGenService.lastResult != null ||
            SdGenService.lastError != null
        ) {
            // Mirrors the service state, so a finished service unlocks the Go button and a running
            // one keeps it locked.
            busy = SdGenService.running
            b.btnGo.isEnabled = !SdGenService.running
            b.btnAbort.visibility = if (SdGenService.running) View.VISIBLE else View.GONE
            SdGenService.uiListener = PullServiceCallback(this@ImageActivity)
            pullService()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the reference to this activity that SdGenService keeps in uiListener.
        SdGenService.uiListener = null
    }

    /** [gesamt, frei] in MB */
    private fun ramMb(): LongArray {
        val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo()
        am.getMemoryInfo(mi)
        // Integer division to whole MB, for example a totalMem of 8589934592 bytes gives 8192.
        return longArrayOf(mi.totalMem / (1024 * 1024), mi.availMem / (1024 * 1024))
    }

    /**
     * Converts MB to GB with one decimal and a comma, for example 3584 MB gives "3,5".
     */
    private fun gb(mb: Long) = String.format(Locale.GERMANY, "%.1f", mb / 1024.0)

    private fun ramLine(): String {
        val m = ramMb()
        // Arguments are free, total and used (total minus free), for example 8192 and 3072 give
        // "3,0", "8,0" and "5,0".
        return getString(R.string.img_ram_line, gb(m[1]), gb(m[0]), gb(m[0] - m[1]))
    }

    /**
     * Any exception, for example a missing service, counts as no usage access.
     */
    private fun usageAllowed(): Boolean = try {
        val ops = getSystemService(APP_OPS_SERVICE) as AppOpsManager
        ops.unsafeCheckOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), packageName
        ) == AppOpsManager.MODE_ALLOWED
    } catch (_: Exception) { false }

    /** Zuletzt genutzte Apps (bei gewaehrtem Zugriff) */
    private fun recentApps(): List<String> {
        return try {
            val usm = getSystemService(USAGE_STATS_SERVICE) as UsageStatsManager
            val e = UsageEvents.Event()
            // Looks back 30 minutes, that is 1800000 ms, from now.
            val ev = usm.queryEvents(System.currentTimeMillis() - 30 * 60_000L, System.currentTimeMillis())
            // A LinkedHashSet keeps each package once, at the place it was first resumed in the
            // window.
            val seen = LinkedHashSet<String>()
            while (ev.hasNextEvent()) {
                ev.getNextEvent(e)
                if (e.eventType == UsageEvents.Event.ACTIVITY_RESUMED)
                    seen.add(e.packageName)
            }
            // Reversed so that packages first seen later come first; this app is left out, and
            // packages whose label lookup throws are dropped before the limit of six.
            seen.reversed()
                .filter { it != packageName }
                .mapNotNull { pkg ->
                    runCatching {
                        packageManager.getApplicationLabel(
                            packageManager.getApplicationInfo(pkg, 0)
                        ).toString()
                    }.getOrNull()
                }
                .take(6)
        } catch (_: Exception) { emptyList() }
    }

    /** Erklaerender Dialog wenn zu wenig RAM da ist */
    private fun showRamDialog() {
        val m = ramMb()
        val free = gb(m[1])
        val used = gb(m[0] - m[1])
        val total = gb(m[0])
        // This uses the same threshold as runGeneration (SdEngine.MIN_FREI_GB), formatted with a comma decimal.
        val need = String.format(Locale.GERMANY, "%.1f", SdEngine.MIN_FREI_GB)

        val sb = StringBuilder()
        sb.append(getString(R.string.img_ram_head, free, used, total, need))
        // Lists recent apps only when usage access is granted; otherwise it adds a hint to grant
        // that access.
        if (usageAllowed()) {
            val apps = recentApps()
            if (apps.isNotEmpty()) {
                sb.append("\n\n").append(getString(R.string.img_ram_apps))
                    .append(apps.joinToString("\n") { "• $it" })
            }
        } else {
            sb.append("\n\n").append(getString(R.string.img_ram_perm_hint))
        }
        sb.append("\n\n").append(getString(R.string.img_ram_hint))

        val dlg = AlertDialog.Builder(this)
            .setTitle(getString(R.string.img_ram_title))
            .setMessage(sb)
            .setPositiveButton(getString(R.string.img_ram_retry)) { _, _ -> startImage() }
            .setNegativeButton(getString(R.string.chat_cancel), null)
        // The neutral button that opens the usage-access settings is added only while access is
        // missing; runCatching ignores a failure to start the settings screen.
        if (!usageAllowed()) {
            dlg.setNeutralButton(getString(R.string.img_ram_perm)) { _, _ ->
                runCatching {
                    startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
                }
            }
        }
        dlg.show()
    }

    private fun startImage() {
        // Checks run in this order: busy, empty prompt, cloud mode, local readiness; only a ready
        // local setup reaches runGeneration directly.
        if (busy) return
        val prompt = b.etPrompt.text.toString().trim()
        if (prompt.isBlank()) { b.tvStatus.text = getString(R.string.img_need_prompt); return }
        if (b.spMode.selectedItemPosition == 1) { runCloud(prompt); return }
        if (!SdEngine.isReady(this)) { offerDownload(prompt); return }
        runGeneration(prompt)
    }

    /**
     * priceUsd is the per-image price in USD; runCloud compares it with 0.10 to decide whether to
     * ask for confirmation.
     */
    data class CloudImg(val id: String, val label: String, val priceUsd: Double)

    // Bekannte OpenRouter-Bildmodelle; Preise/Label bevorzugt live geholt
    private var cloudList: List<CloudImg> = listOf(
        CloudImg("openai/gpt-image-2", "GPT Image 2 — ab 0,01 $", 0.006),
        CloudImg("black-forest-labs/flux.2-klein-4b", "FLUX.2 Klein — ab 0,01 $", 0.014),
        CloudImg("google/gemini-3.1-flash-lite-image", "Nano Banana 2 Lite — ca. 0,03 $", 0.034),
        CloudImg("google/gemini-3.1-flash-image", "Nano Banana 2 — ca. 0,07 $", 0.067),
        CloudImg("google/gemini-3-pro-image", "Nano Banana Pro — ca. 0,13 $", 0.134),
    )

    /**
     * Every spinner index in this class is looked up in this list, so the adapter and cloudList
     * must be replaced together, as applyCloudAdapter does.
     */
    private fun cloudModels(): List<CloudImg> = cloudList

    /**
     * Blocking call with a 10 s connect timeout and a 20 s read timeout; the JSONObject
     * constructor throws if the body is not a JSON object.
     */
    fun httpGetJson(url: String): JSONObject {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 10000; c.readTimeout = 20000
        return JSONObject(c.inputStream.bufferedReader().use { it.readText() })
    }

    /** Billigster Endpunktpreis als grobe pro-Bild-Zahl (USD), null = unbekannt */
    fun pricePerImage(modelId: String): Double? = runCatching {
        val j = httpGetJson(ApiClient.orBase(this) + "/images/models/$modelId/endpoints")
        // Returns null from the whole function when there is no endpoints array.
        val eps = j.optJSONArray("endpoints") ?: return null
        var best = Double.MAX_VALUE
        for (i in 0 until eps.length()) {
            val pricing = eps.getJSONObject(i).optJSONArray("pricing") ?: continue
            for (k in 0 until pricing.length()) {
                val p = pricing.getJSONObject(k)
                // Only pricing entries billed as output_image count toward the price.
                if (p.optString("billable") != "output_image") continue
                val cost = p.optDouble("cost_usd", Double.NaN)
                if (cost.isNaN()) continue
                // Converts to a per-image figure: image is taken as it is, megapixel is multiplied
                // by 1.05, token by 1290 (for example 0.00003 per token gives 0.0387); any other
                // unit is skipped.
                val pImg = when (p.optString("unit")) {
                    "image" -> cost
                    "megapixel" -> cost * 1.05
                    "token" -> cost * 1290
                    else -> continue
                }
                if (pImg < best) best = pImg
            }
        }
        // MAX_VALUE left unchanged means no usable entry was found, which gives null.
        if (best == Double.MAX_VALUE) null else best
    }.getOrNull()

    /** Modellliste mit Preisen laden; das Ergebnis wird einen Tag lang zwischengespeichert */
    private fun loadCloudModels() {
        val prefs = getSharedPreferences("mc", MODE_PRIVATE)
        val cached = prefs.getString("cloudmodels_j", "") ?: ""
        val cachedAt = prefs.getLong("cloudmodels_t", 0L)
        // The cache is used only if it is non-blank and younger than 24 h (86400000 ms); for
        // example, one saved 25 h ago is fetched again.
        if (cached.isNotBlank() && System.currentTimeMillis() - cachedAt < 24 * 3600_000L) {
            // A parse error is swallowed, and the early return still skips the network fetch, so
            // the default list stays until the cache runs out.
            runCatching {
                val a = JSONArray(cached)
                cloudList = (0 until a.length()).map { i ->
                    val o = a.getJSONObject(i)
                    CloudImg(o.getString("id"), o.getString("label"), o.getDouble("p"))
                }
                applyCloudAdapter()
            }
            return
        }
        lifecycleScope.launch {
            // Netzwerkzugriff im IO-Thread
            // Live list with prices (free models, the newest paid ones); empty on failure.
            val built = withContext(Dispatchers.IO) { CloudModelsLoader(this@ImageActivity).run() }
            // An empty result keeps the current list and leaves the cache alone, so the next
            // launch tries the fetch again.
            if (built.isNotEmpty()) {
                cloudList = built
                applyCloudAdapter()
                val arr = JSONArray()
                for (img in built) arr.put(
                    JSONObject().put("id", img.id).put("label", img.label).put("p", img.priceUsd)
                )
                // Stores the list and the time together, and that time is what the 24 h check
                // above reads.
                prefs.edit().putString("cloudmodels_j", arr.toString())
                    .putLong("cloudmodels_t", System.currentTimeMillis()).apply()
            }
        }
    }

    /**
     * Rebuilds the adapter from cloudList and restores the earlier index only if it still fits the
     * new list.
     */
    private fun applyCloudAdapter() {
        val sel = b.spCloudModel.selectedItemPosition
        b.spCloudModel.adapter = ArrayAdapter(this,
            android.R.layout.simple_spinner_dropdown_item, cloudModels().map { it.label })
        if (sel in cloudModels().indices) b.spCloudModel.setSelection(sel)
    }

    /**
     * Uses the decrypted settings key first, and otherwise the API key of the first profile of
     * kind "openrouter"; it returns an empty string if neither exists.
     */
    private fun orKey(): String {
        val s = Store.getSettings(this).optString("openrouter_key", "")
        val dec = KeyCrypt.decrypt(s)
        if (dec.isNotBlank()) return dec
        return Store.loadProfiles(this).firstOrNull { it.kind == "openrouter" }?.apiKey ?: ""
    }

    /**
     * Shows the label text after "— ", for example "Model — ca. 0,03 $" becomes "ca. 0,03 $"; an
     * invalid index gives an empty string.
     */
    private fun cloudCostLine(): String =
        cloudModels().getOrNull(b.spCloudModel.selectedItemPosition)?.let { m ->
            "\n" + getString(R.string.img_cloud_cost_line,
                m.label.substringAfter("— ").trim())
        } ?: ""

    private fun runCloud(prompt: String) {
        val key = orKey()
        if (key.isBlank()) { b.tvStatus.text = getString(R.string.vid_need_key); return }
        val m = cloudModels()[b.spCloudModel.selectedItemPosition]
        // Models at 0.10 USD or more need confirmation first, for example 0.134 asks and 0.067
        // starts right away.
        if (m.priceUsd >= 0.10) {
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.img_cloud_confirm_title))
                .setMessage(getString(R.string.img_cloud_confirm_msg, m.label,
                    "%.2f $".format(Locale.GERMANY, m.priceUsd)))
                .setPositiveButton(getString(R.string.vid_start_anyway)) { _, _ -> doCloud(key, m, prompt) }
                .setNegativeButton(getString(R.string.chat_cancel), null)
                .show()
            return
        }
        doCloud(key, m, prompt)
    }

    /**
     * Locks the UI and clears the old result before the request, and the finally block always
     * unlocks it, whether the request succeeds or fails.
     */
    private fun doCloud(key: String, m: CloudImg, prompt: String) {
        busy = true
        b.btnGo.isEnabled = false
        resultBytes = null
        b.btnDownload.visibility = View.GONE
        b.tvStatus.text = getString(R.string.img_cloud_working, m.label)
        lifecycleScope.launch {
            try {
                // The blocking HTTP work runs on the IO dispatcher; the Pair gives the image bytes
                // and the cost reported by the API, or null.
                val (bytes, apiCost) = withContext(Dispatchers.IO) { CloudFetchTask(this@ImageActivity, key, m, prompt).run() }
                resultBytes = bytes
                b.ivResult.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
                // The real cost appears only when the API reported one, shown with three decimals.
                val costNote = apiCost?.let {
                    " · " + getString(R.string.img_cloud_actual, "%.3f $".format(Locale.GERMANY, it))
                } ?: ""
                b.tvStatus.text = getString(R.string.img_done) + costNote
                b.btnDownload.visibility = View.VISIBLE
            } catch (e: Exception) {
                b.tvStatus.text = getString(R.string.img_failed, e.message ?: e.javaClass.simpleName)
            } finally {
                busy = false; b.btnGo.isEnabled = true
            }
        }
    }

    /** Blockierend - bitte im IO-Thread aufrufen. Liefert Bild-Bytes + gemeldete Kosten */
    fun cloudFetch(key: String, model: String, prompt: String): Pair<ByteArray, Double?> {
        // Blocking POST with a 30 s connect timeout and a 180 s read timeout; it asks for base64
        // image data in the response.
        val c = URL(ApiClient.orBase(this) + "/images").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.connectTimeout = 30000; c.readTimeout = 180000
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.setRequestProperty("Authorization", "Bearer $key")
        val body = JSONObject().put("model", model).put("prompt", prompt)
            .put("response_format", "b64_json")
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        // On a non-2xx status the error stream is read instead; if it is null, the body becomes
        // empty.
        val stream = if (c.responseCode in 200..299) c.inputStream else c.errorStream
        val resp = stream?.bufferedReader()?.use { it.readText() } ?: ""
        if (c.responseCode !in 200..299) {
            // Uses error.message from a JSON error body if there is one, else "HTTP <code>".
            val msg = runCatching { JSONObject(resp).optJSONObject("error")?.optString("message") }.getOrNull()
            throw IllegalStateException(msg ?: "HTTP ${c.responseCode}")
        }
        val j = JSONObject(resp)
        // Only the first entry of data is used; a missing data array or entry throws.
        val item = j.optJSONArray("data")?.optJSONObject(0)
            ?: throw IllegalStateException("kein Bild im Antwort-Paket")
        val b64 = item.optString("b64_json", "")
        // If there is no base64 data, it throws with the url field, or a fixed text, as the
        // message.
        if (b64.isBlank()) throw IllegalStateException(item.optString("url", "kein Bild erhalten"))
        // Reported cost is kept only if it is a number above zero, else null.
        val cost = j.optJSONObject("usage")?.optDouble("cost", Double.NaN)?.takeIf { !it.isNaN() && it > 0 }
        return Base64.decode(b64, Base64.DEFAULT) to cost
    }

    /**
     * If the model file is already present, the update message is shown instead of the
     * full-download message.
     */
    private fun offerDownload(prompt: String) {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.sd_need_download))
            .setMessage(getString(
                if (SdEngine.isModelFilePresent(this)) R.string.sd_need_update_msg
                else R.string.sd_need_download_msg))
            .setPositiveButton(getString(R.string.chat_download)) { _, _ -> runDownload(prompt) }
            .setNegativeButton(getString(R.string.chat_cancel), null)
            .show()
    }

    /**
     * Clears the cancel flag so that an earlier abort does not stop this download at once.
     */
    private fun runDownload(prompt: String) {
        busy = true; b.btnGo.isEnabled = false; b.btnAbort.visibility = View.VISIBLE
        SdEngine.cancelled = false
        lifecycleScope.launch {
            val res = SdEngine.download(this@ImageActivity, DownloadProgressListener(this@ImageActivity))
            res.onSuccess {
                // A failure in prepareNative is ignored here; generation still starts right after.
                runCatching { SdEngine.prepareNative(this@ImageActivity) }
                b.tvStatus.text = getString(R.string.img_ready)
                busy = false
                b.btnGo.isEnabled = true
                b.btnAbort.visibility = View.GONE
                runGeneration(prompt)
            }
            res.onFailure { e ->
                busy = false; b.btnGo.isEnabled = true; b.btnAbort.visibility = View.GONE
                // An InterruptedException is shown as a cancel, not as an error text.
                val msg = if (e is InterruptedException) getString(R.string.chat_cancel)
                else e.message ?: e.javaClass.simpleName
                b.tvStatus.text = getString(R.string.img_download_failed, msg)
            }
        }
    }

    /**
     * Locks the UI before launching, and each failure path inside the coroutine unlocks it; on
     * success the unlock waits for pullService.
     */
    private fun runGeneration(prompt: String) {
        busy = true
        b.btnGo.isEnabled = false
        b.btnAbort.visibility = View.VISIBLE
        resultBytes = null
        b.btnDownload.visibility = View.GONE
        SdEngine.cancelled = false
        lifecycleScope.launch {
            try {
                b.tvStatus.text = getString(R.string.img_working)
                // Chatmodell entladen und kurz warten, damit RAM frei wird
                OnDeviceEngine.release()
                // Gives the system 700 ms to reclaim the memory of the released chat model before
                // free RAM is measured.
                delay(700)
                // For example 2560 MB available gives 2.5 GB, which is then compared with
                // SdEngine.MIN_FREI_GB.
                val ramFreeGb = ramMb()[1] / 1024.0
                if (ramFreeGb < SdEngine.MIN_FREI_GB) {
                    busy = false; b.btnGo.isEnabled = true; b.btnAbort.visibility = View.GONE
                    showRamDialog(); return@launch
                }
                // The battery dialog is only advice; the service is started without waiting for
                // the user to answer.
                if (SdGenService.needsBatteryExemption(this@ImageActivity)) {
                    AlertDialog.Builder(this@ImageActivity)
                        .setTitle(getString(R.string.img_battery_title))
                        .setMessage(getString(R.string.img_battery_msg))
                        .setPositiveButton(getString(R.string.img_battery_ok)) { _, _ ->
                            SdGenService.openBatterySettings(this@ImageActivity)
                        }
                        .setNegativeButton(getString(R.string.chat_cancel), null).show()
                }
                // Erzeugung laeuft im Dienst; Fortschritt kommt ueber den Listener
                SdGenService.uiListener = PullServiceCallback(this@ImageActivity)
                SdGenService.start(this@ImageActivity, prompt)
            } catch (e: Exception) {
                busy = false; b.btnGo.isEnabled = true; b.btnAbort.visibility = View.GONE
                b.tvStatus.text = getString(R.string.img_failed, e.message ?: e.javaClass.simpleName)
            }
        }
    }

    /** Aktuellen Dienst-Stand in die Anzeige holen */
    fun pullService() {
        when {
            // Running is checked first, so an old error or result is not shown while a new job is
            // still in progress.
            SdGenService.running -> {
                val p = SdGenService.progress
                // A negative progress value leaves the status text as it is.
                if (p >= 0) b.tvStatus.text = getString(R.string.img_progress, p)
            }
            SdGenService.lastError != null -> {
                b.tvStatus.text = getString(R.string.img_failed, SdGenService.lastError)
                // Cleared after it is shown, so the error appears only once, even after onResume
                // runs again.
                SdGenService.lastError = null
                busy = false; b.btnGo.isEnabled = true; b.btnAbort.visibility = View.GONE
            }
            SdGenService.lastResult != null -> {
                val png = SdGenService.lastResult!!
                // Cleared once taken, so the same image is not loaded again on the next resume.
                SdGenService.lastResult = null
                resultBytes = png
                b.ivResult.setImageBitmap(BitmapFactory.decodeByteArray(png, 0, png.size))
                b.tvStatus.text = getString(R.string.img_done)
                b.btnDownload.visibility = View.VISIBLE
                busy = false; b.btnGo.isEnabled = true; b.btnAbort.visibility = View.GONE
            }
        }
    }

    private fun saveResult() {
        val bytes = resultBytes ?: return
        // The file name has a timestamp down to the second, so saves made in different seconds do
        // not share a name.
        val name = "bild_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.GERMANY).format(Date()) + ".png"
        lifecycleScope.launch {
            val path = try { withContext(Dispatchers.IO) { SaveResultTask(this@ImageActivity, bytes, name).run() } }
                catch (e: Exception) { b.tvStatus.text = getString(R.string.img_failed, e.message ?: e.javaClass.simpleName); return@launch }
            b.tvStatus.text = getString(R.string.img_saved, path)
        }
    }
}
