/*
 * Edits or creates one chat backend profile: onCreate looks up the profile whose id came in the
 * "profile_id" extra, then either fills the form from it or starts a fresh Profile, and wires the
 * kind spinner, the temperature slider and the buttons. Spinner positions are resolved through
 * kinds() both when the form is filled and when it is saved, so the label list and kinds() must
 * stay filtered the same way. Save copies the form back into the held profile and upserts it by id
 * through Store. Delete removes it by id, and both then close the activity.
 */
package de.calterel.melaniechat

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatActivity
import de.calterel.melaniechat.databinding.ActivityProfileEditorBinding

class ProfileEditorActivity : AppCompatActivity() {
    private lateinit var b: ActivityProfileEditorBinding
    private var profile: Profile? = null
    /**
     * Order of the kind keys; the spinner labels are built from this list in the same order.
     */
    private val kindsAll = listOf("openrouter", "sam", "local", "openai", "gemini", "grok", "mistral", "deepseek", "huggingface", "ondevice", "custom")
    /**
     * Base URL copied into the URL field when a kind is picked; kinds mapped to a blank string
     * leave the field as the user typed it.
     */
    private val kindUrls = mapOf(
        "openrouter" to "https://openrouter.ai/api/v1",
        "sam" to Store.JOEL_URL,
        "openai" to "https://api.openai.com/v1",
        "gemini" to "https://generativelanguage.googleapis.com/v1beta/openai",
        "grok" to "https://api.x.ai/v1",
        "mistral" to "https://api.mistral.ai/v1",
        "deepseek" to "https://api.deepseek.com/v1",
        "huggingface" to "https://router.huggingface.co/v1",
        "local" to "",
        "custom" to "",
        "ondevice" to ""
    )

    /**
     * Builds whose package name ends in ".pub" hide the "sam" kind; kinds() is the list every
     * spinner position is looked up in.
     */
    private fun isPublicBuild(): Boolean = packageName.endsWith(".pub")
    private fun kinds(): List<String> = if (isPublicBuild()) kindsAll.filterNot { it == "sam" } else kindsAll

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityProfileEditorBinding.inflate(layoutInflater)
        setContentView(b.root)

        b.tvTitle.setOnClickListener { finish() }

        // Labels are mapped from kindsAll and then filtered by index with the same rule as
        // kinds(), so spinner position n names kinds()[n].
        b.spKind.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, kindsAll.map { when(it) {
            "openrouter" -> "OpenRouter"
            "sam" -> "Sam"
            "local" -> getString(R.string.prof_kind_local)
            "openai" -> "OpenAI (ChatGPT)"
            "gemini" -> "Google Gemini"
            "grok" -> "Grok (xAI)"
            "mistral" -> "Mistral"
            "deepseek" -> "DeepSeek"
            "huggingface" -> "Hugging Face"
            "ondevice" -> getString(R.string.prof_kind_ondevice)
            else -> getString(R.string.prof_kind_custom)
        }}.filterIndexed { i, _ -> !isPublicBuild() || kindsAll[i] != "sam" })

        // An absent or unknown id leaves profile null, which is handled as creating a new profile;
        // the delete button is hidden in that case.
        val id = intent.getStringExtra("profile_id")
        profile = Store.loadProfiles(this).find { it.id == id }
        if (profile == null) {
            profile = Profile()
            b.tvTitle.text = getString(R.string.prof_new_title)
            b.btnDelete.visibility = View.GONE
        } else {
            b.etName.setText(profile!!.name)
            b.etUrl.setText(profile!!.baseUrl)
            b.etKey.setText(profile!!.apiKey)
            b.etSystem.setText(profile!!.systemPrompt)
            // The slider works in tenths: temperature 0.7 gives 0.7 * 10 = 7.000…01, which
            // truncates to progress 7, and saving divides it back to 0.7.
            b.sbTemp.progress = (profile!!.temperature * 10).toInt()
            b.tvTemp.text = getString(R.string.prof_temp_fmt, profile!!.temperature)
            // A kind missing from kinds(), such as "sam" on a public build, gives index -1, which
            // is coerced to 0 so that the first kind is shown.
            b.spKind.setSelection(kinds().indexOf(profile!!.kind).coerceAtLeast(0), false)
        }
        // Runs once here because the selection listener is attached only afterwards.
        toggleOndeviceFields()
        b.spKind.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: android.view.View?, pos: Int, id: Long) {
                // A kind with a known URL overwrites the URL field; kinds such as "local" or
                // "custom" keep the current text.
                val auto = kindUrls[kinds()[pos]].orEmpty()
                if (auto.isNotBlank()) b.etUrl.setText(auto)
                toggleOndeviceFields()
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }
        b.sbTemp.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(s: SeekBar?, v: Int, f: Boolean) { b.tvTemp.text = getString(R.string.prof_temp_fmt, v / 10.0) }
            override fun onStartTrackingTouch(s: SeekBar?) {}
            override fun onStopTrackingTouch(s: SeekBar?) {}
        })

        b.btnSave.setOnClickListener {
            val p = profile!!
            p.name = b.etName.text.toString().ifBlank { getString(R.string.prof_default_name) }
            // On-device profiles store an empty base URL; the other kinds fall back to the default
            // endpoint when the field is blank.
            p.baseUrl = if (kinds()[b.spKind.selectedItemPosition] == "ondevice") "" else b.etUrl.text.toString().ifBlank { "https://openrouter.ai/api/v1" }
            p.apiKey = b.etKey.text.toString().trim()
            p.systemPrompt = b.etSystem.text.toString()
            p.temperature = b.sbTemp.progress / 10.0
            p.kind = kinds()[b.spKind.selectedItemPosition]
            // The list is reloaded here rather than taken from onCreate, so profiles changed
            // elsewhere in the meantime are kept; the edited profile replaces its id match or is
            // appended.
            val list = Store.loadProfiles(this).toMutableList()
            val i = list.indexOfFirst { it.id == p.id }
            if (i >= 0) list[i] = p else list.add(p)
            Store.saveProfiles(this, list)
            finish()
        }
        b.btnDelete.setOnClickListener {
            val p = profile ?: return@setOnClickListener
            val list = Store.loadProfiles(this).filterNot { it.id == p.id }
            Store.saveProfiles(this, list)
            finish()
        }
    }

    /**
     * Hides the URL and key fields for the on-device kind; getOrElse turns an invalid position
     * such as -1 into no kind, which keeps both fields visible.
     */
    private fun toggleOndeviceFields() {
        val sel = kinds().getOrElse(b.spKind.selectedItemPosition) { "" }
        val onDevice = sel == "ondevice"
        b.etUrl.visibility = if (onDevice) View.GONE else View.VISIBLE
        b.etKey.visibility = if (onDevice) View.GONE else View.VISIBLE
    }
}
