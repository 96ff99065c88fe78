/*
 * Lets the user pick a video model with its duration, resolution and audio options, shows a
 * running cost estimate, submits a generation job, polls it until it ends, then plays the result
 * and can save it. onCreate loads the model list into the model spinner, and each model selection
 * rebuilds the duration and resolution spinners. startGeneration checks the inputs, may ask for
 * confirmation, and hands off to runGeneration, which submits the job and polls it. videoModels,
 * resultUrl and genJob are shared across these steps, and downloadVideo needs a resultUrl set by a
 * completed poll.
 */
package de.calterel.melaniechat

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import de.calterel.melaniechat.databinding.ActivityVideoBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VideoActivity : AppCompatActivity() {

    private lateinit var b: ActivityVideoBinding
    private val api = ApiClient()
    /**
     * Indexed by spinner position: the model adapter is built by mapping this list in order, so
     * position n is videoModels[n].
     */
    private var videoModels: List<VideoModelInfo> = emptyList()
    /**
     * Cleared at the start of every run and set only when a poll reports completed, so download is
     * a no-op until then.
     */
    private var resultUrl: String? = null
    private var genJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityVideoBinding.inflate(layoutInflater)
        setContentView(b.root)

        b.tvBack.setOnClickListener { finish() }
        b.btnGo.setOnClickListener { startGeneration() }
        b.btnDownload.setOnClickListener { downloadVideo() }
        // Cancelling also runs runGeneration's finally block, which resets the same buttons; this
        // sets them at once and shows the aborted status.
        b.btnAbort.setOnClickListener {
            genJob?.cancel()
            b.btnAbort.visibility = View.GONE
            b.btnGo.isEnabled = true
            b.tvStatus.text = getString(R.string.vid_aborted)
        }

        lifecycleScope.launch {
            val key = orKey()
            if (key.isBlank()) {
                b.tvStatus.text = getString(R.string.vid_no_key)
                return@launch
            }
            b.tvStatus.text = getString(R.string.vid_loading_models)
            try {
                // The network call runs on IO and the views are updated back on the main thread,
                // so any failure here ends in the catch below.
                videoModels = withContext(Dispatchers.IO) { api.fetchVideoModels(key, this@VideoActivity) }
                b.spVideoModel.adapter = ArrayAdapter(
                    this@VideoActivity, android.R.layout.simple_spinner_dropdown_item,
                    videoModels.map { "${it.name} — ${it.price}" }
                )
                b.tvStatus.text = getString(R.string.vid_models_available, videoModels.size)
                // Selecting a model rebuilds the duration and resolution adapters, which fires
                // costListener and refreshes the cost line again.
                b.spVideoModel.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                        val m = videoModels.getOrNull(pos) ?: return
                        b.spDuration.adapter = ArrayAdapter(this@VideoActivity, android.R.layout.simple_spinner_dropdown_item, m.durations.map { "${it}s" })
                        b.spResolution.adapter = ArrayAdapter(this@VideoActivity, android.R.layout.simple_spinner_dropdown_item,
                            if (m.resolutions.isEmpty()) listOf("Standard") else m.resolutions)
                        b.cbAudio.visibility = if (m.audio) View.VISIBLE else View.GONE
                        // The box starts checked whenever the model supports audio; otherwise it
                        // is hidden and ignored.
                        b.cbAudio.isChecked = m.audio
                        updateVideoCostLine()
                    }
                    override fun onNothingSelected(p: AdapterView<*>?) {}
                }
                // One shared listener, so changing either duration or resolution just recomputes
                // the cost line.
                val costListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) { updateVideoCostLine() }
                    override fun onNothingSelected(p: AdapterView<*>?) {}
                }
                b.spDuration.onItemSelectedListener = costListener
                b.spResolution.onItemSelectedListener = costListener
            } catch (e: Exception) {
                b.tvStatus.text = getString(R.string.vid_models_failed, e.message)
            }
        }
    }

    /** Live cost line for the currently selected model/duration/resolution. */
    private fun updateVideoCostLine() {
        val m = videoModels.getOrNull(b.spVideoModel.selectedItemPosition) ?: return
        // Falls back to the model's longest listed duration, and to 8 seconds if the model lists
        // none.
        val secs = m.durations.getOrNull(b.spDuration.selectedItemPosition)
            ?: m.durations.lastOrNull() ?: 8
        val res = b.spResolution.selectedItem?.toString() ?: ""
        val audio = if (m.audio) {
            if (b.cbAudio.isChecked) getString(R.string.vid_audio_on) else getString(R.string.vid_audio_off)
        } else ""
        // The placeholder and blank values add no resolution suffix to the cost line.
        val resTxt = if (res != "Standard" && res.isNotBlank()) " ($res)" else ""
        b.tvStatus.text = getString(R.string.vid_cost_line, m.price, audio, secs, resTxt, costEstimate(m.price, secs))
    }

    /** Grobe Kostenschaetzung aus dem Preis-String (erste Zahl mal Sekunden). */
    private fun costEstimate(priceTxt: String, secs: Int): String {
        // Takes the first run of digits, dots and commas as a per-second price, e.g. "0,40 $/s"
        // with 8 s gives 0.40 × 8 = "3,20 $"; a run like "1.2.3" does not parse and yields "?".
        val match = Regex("[0-9.,]+").find(priceTxt) ?: return "?"
        val perSec = match.value.replace(",", ".").toDoubleOrNull() ?: return "?"
        return String.format(Locale.GERMANY, "%.2f $", perSec * secs)
    }

    /**
     * Prefers the decrypted key from settings, then the first profile of kind "openrouter", else
     * an empty string, which callers treat as no key.
     */
    private fun orKey(): String {
        val s = Store.getSettings(this)
        val k = KeyCrypt.decrypt(s.optString("openrouter_key", ""))
        if (k.isNotBlank()) return k
        return Store.loadProfiles(this).firstOrNull { it.kind == "openrouter" }?.apiKey ?: ""
    }

    private fun startGeneration() {
        val key = orKey()
        if (key.isBlank()) { b.tvStatus.text = getString(R.string.vid_need_key); return }
        val prompt = b.etPrompt.text.toString().trim()
        if (prompt.isBlank()) { b.tvStatus.text = getString(R.string.vid_need_prompt); return }

        // With no models loaded, m is null: a default model id is used, secs becomes 0 and audio
        // null.
        val m = videoModels.getOrNull(b.spVideoModel.selectedItemPosition)
        val model = m?.id ?: "google/veo-3.1"
        val secs = m?.durations?.getOrNull(b.spDuration.selectedItemPosition) ?: 0
        val res = b.spResolution.selectedItem?.toString().takeIf { it != "Standard" } ?: ""
        // null tells the API call that the model has no audio option, as opposed to an explicit on
        // or off.
        val audio = if (m?.audio == true) b.cbAudio.isChecked else null

        // Ask for confirmation when the estimated cost reaches 1.0.
        val perSec = Regex("[0-9.,]+").find(m?.price ?: "")?.value
            ?.replace(",", ".")?.toDoubleOrNull()
        // Same estimate as costEstimate, e.g. 0.40 × 4 s = 1.6 opens the dialog; with secs 0 or an
        // unparsable price no confirmation is asked.
        if (perSec != null && perSec * secs >= 1.0) {
            val total = perSec * secs
            val resNote = if (res.isNotBlank()) " in $res" else ""
            AlertDialog.Builder(this)
                .setTitle(R.string.vid_cost_estimate_title)
                .setMessage(getString(R.string.vid_cost_estimate_msg,
                    m!!.name, m.price, secs, resNote, String.format(Locale.GERMANY, "%.2f $", total)))
                .setPositiveButton(R.string.vid_start_anyway) { _, _ ->
                    runGeneration(key, model, prompt, secs, res, audio)
                }
                .setNegativeButton(R.string.vid_cancel, null).show()
            // When the dialog is shown, generation starts only from its positive button.
            return
        }
        runGeneration(key, model, prompt, secs, res, audio)
    }

    private fun runGeneration(key: String, model: String, prompt: String, secs: Int, res: String, audio: Boolean?) {

        // Start is disabled while a job runs, so only one polling coroutine exists at a time.
        b.btnGo.isEnabled = false
        b.btnAbort.visibility = View.VISIBLE
        resultUrl = null
        b.btnDownload.visibility = View.GONE

        genJob = lifecycleScope.launch {
            try {
                b.tvStatus.text = getString(R.string.vid_job_starting)
                val submit = withContext(Dispatchers.IO) {
                    api.submitVideo(key, model, prompt, secs, res, audio)
                }
                // If this lookup throws, the generic catch shows the error and finally re-enables
                // the buttons.
                val pollingUrl = submit.getString("polling_url")
                // Erst nach 10s erstes Poll, dann alle 10s
                delay(10_000)
                // The loop ends only on a terminal status, an exception or cancellation; any other
                // status keeps polling every 10 s.
                while (true) {
                    val st = withContext(Dispatchers.IO) { api.pollVideo(key, pollingUrl) }
                    when (st.optString("status")) {
                        "completed" -> {
                            val urls = st.optJSONArray("unsigned_urls")
                            // resultUrl stays null when the response has no "unsigned_urls" array.
                            resultUrl = urls?.optString(0)
                            if (resultUrl != null) {
                                // Ist-Kosten aus der API, sonst Schaetzung ueber die Dauer.
                                val stats = st.optJSONObject("generation_stats")
                                // The top-level cost wins over the one inside generation_stats;
                                // for duration the stats value wins.
                                val cost = st.opt("cost") ?: stats?.opt("cost")
                                val durSec = stats?.opt("duration_seconds") ?: st.opt("duration_seconds")
                                // Uses the price of whatever model is selected now, as the
                                // duration fallback below needs a per-second price.
                                val pricePer = videoModels.getOrNull(b.spVideoModel.selectedItemPosition)?.price ?: ""
                                // Cost "0.8" gives the exact-cost text; otherwise duration 6.0
                                // gives costEstimate(price, 6) labelled "6.0s"; with neither the
                                // suffix is empty.
                                val costTxt = when {
                                    cost != null && cost.toString().toDoubleOrNull() != null ->
                                        getString(R.string.vid_cost_prefix, cost.toString().toDouble())
                                    durSec != null && durSec.toString().toDoubleOrNull() != null ->
                                        getString(R.string.vid_cost_approx,
                                            costEstimate(pricePer, durSec.toString().toDouble().toInt()), "${durSec}s")
                                    else -> ""
                                }
                                b.tvStatus.text = getString(R.string.vid_done, costTxt)
                                b.videoView.setVideoPath(resultUrl)
                                // Playback starts automatically once the video is prepared.
                                b.videoView.setOnPreparedListener { it.start() }
                                b.btnDownload.visibility = View.VISIBLE
                            } else b.tvStatus.text = getString(R.string.vid_done_no_url)
                            break
                        }
                        "failed" -> { b.tvStatus.text = getString(R.string.vid_failed, st.optString("error", getString(R.string.vid_error_unknown))); break }
                        "expired", "cancelled" -> { b.tvStatus.text = getString(R.string.vid_job_status, st.optString("status")); break }
                        else -> {
                            b.tvStatus.text = getString(R.string.vid_generating, st.optString("status"))
                            delay(10_000)
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Rethrowing keeps an abort from reaching the generic catch, which would overwrite
                // the aborted status with an error.
                throw e // rethrow; the finally block still resets the UI
            } catch (e: Exception) {
                b.tvStatus.text = getString(R.string.vid_error, e.message)
            } finally {
                // Runs on success, failure and abort alike, so the screen is always ready for a
                // new run.
                b.btnGo.isEnabled = true
                b.btnAbort.visibility = View.GONE
            }
        }
    }

    private fun downloadVideo() {
        val url = resultUrl ?: return
        val key = orKey()
        // Stays disabled until the finally block, preventing overlapping downloads of the same
        // video.
        b.btnDownload.isEnabled = false
        lifecycleScope.launch {
            try {
                b.tvStatus.text = getString(R.string.vid_downloading)
                val bytes = withContext(Dispatchers.IO) { api.download(url, key) }
                // A name with a seconds-level timestamp, so two saves in the same second get the
                // same name.
                val name = "video_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.GERMANY)
                    .format(Date()) + ".mp4"
                val loc = withContext(Dispatchers.IO) {
                    // If saving to the gallery throws, the bytes are written to the app directory
                    // instead and its absolute path is shown.
                    try { MediaHelper.saveToGallery(this@VideoActivity, bytes, name, true) }
                    catch (e: Exception) { MediaHelper.saveToAppDir(this@VideoActivity, bytes, name).absolutePath }
                }
                b.tvStatus.text = getString(R.string.vid_saved, loc)
            } catch (e: Exception) {
                b.tvStatus.text = getString(R.string.vid_download_error, e.message)
            } finally { b.btnDownload.isEnabled = true }
        }
    }
}
