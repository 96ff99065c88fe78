/*
 * Builds the settings screen. Each button opens a dialog or another screen and passes the work to
 * Store, KeyCrypt, BackupHelper, License or OnDeviceEngine. Backup and restore share one password
 * dialog, which passes on only passwords of at least six characters. File access and license
 * activation run on Dispatchers.IO inside lifecycleScope, and their results come back as toasts or
 * dialogs on the main thread. A restore refreshes the key field, the theme and the cost total from
 * the restored settings.
 */
package de.calterel.melaniechat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import de.calterel.melaniechat.databinding.ActivitySettingsBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Einstellungen: Backup, OpenRouter-Key, Profile, Design, Video, Lizenz, Gerät-KI, Protokoll, Update. */
class SettingsActivity : AppCompatActivity() {
    /**
     * Set in onCreate before any listener is attached; every method reaches the views through it.
     */
    private lateinit var b: ActivitySettingsBinding

    /**
     * Registered as a field so it exists before the activity starts, as the result API requires. A
     * cancelled pick yields null and does nothing; otherwise the password is asked before
     * restoring.
     */
    private val pickBackup = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) askPassword(R.string.set_restore_action) { pw -> restore(uri, pw) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.tvBack.setOnClickListener { finish() }
        // The key is stored encrypted and is decrypted only to fill the field.
        b.etOrKey.setText(KeyCrypt.decrypt(Store.getSettings(this).optString("openrouter_key", "")))
        b.btnOrKeySave.setOnClickListener {
            val k = b.etOrKey.text.toString().trim()
            // A blank entry is saved as an empty string, which clears the key; any other entry is
            // trimmed and then encrypted before saving.
            Store.setSetting(this, "openrouter_key", if (k.isEmpty()) "" else KeyCrypt.encrypt(k))
            toast(getString(R.string.set_key_saved))
        }
        b.btnBackup.setOnClickListener {
            askPassword(R.string.set_backup_create) { pw ->
                lifecycleScope.launch {
                    // runCatching turns any export exception into a failed Result, so the
                    // coroutine does not crash. fold then picks the saved message with the
                    // returned value, or the failure message with the exception text.
                    val r = withContext(Dispatchers.IO) { runCatching { BackupHelper.export(this@SettingsActivity, pw) } }
                    toast(r.fold({ getString(R.string.set_saved_download, it) }, { getString(R.string.set_save_failed, it.message) }))
                }
            }
        }
        // Any MIME type is accepted; checking whether the file is a backup is left to the import.
        b.btnRestore.setOnClickListener { pickBackup.launch("*/*") }
        b.btnProfiles.setOnClickListener { showProfiles() }
        b.btnTheme.setOnClickListener { showTheme() }
        b.btnVideo.setOnClickListener {
            // Video is open only to Pro and trial users; everyone else gets the pro note with a
            // close button.
            if (!License.isPro(this) && !License.isTrial(this))
                AlertDialog.Builder(this).setMessage(getString(R.string.chat_pro_note)).setPositiveButton(getString(R.string.set_close), null).show()
            else startActivity(Intent(this, VideoActivity::class.java))
        }
        b.btnLicense.setOnClickListener { showLicense() }
        b.btnOdDevice.setOnClickListener { showOdSize() }
        b.btnOdLog.setOnClickListener { showLog() }
        b.btnUpdate.setOnClickListener {
            // Die Update-Prüfung gehört zum Chat-Bildschirm.
            startActivity(Intent(this, MainActivity::class.java).putExtra("check_update", true)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        }
    }

    override fun onResume() {
        super.onResume()
        // The total is recomputed on every resume rather than once in onCreate, so it reflects
        // chats saved while this screen was hidden.
        showTotal()
    }

    private fun showTotal() {
        // Sums totalCost over every saved chat. A total of zero or less shows the zero text
        // instead of a formatted amount.
        val total = Store.loadChats(this).sumOf { it.totalCost }
        b.tvTotal.text = if (total > 0) getString(R.string.set_total_fmt, total) else getString(R.string.set_total_zero)
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_LONG).show()

    private fun askPassword(title: Int, then: (String) -> Unit) {
        val et = EditText(this).apply {
            hint = getString(R.string.set_backup_pw)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        AlertDialog.Builder(this).setTitle(getString(title)).setMessage(getString(R.string.set_backup_msg)).setView(et)
            .setPositiveButton(getString(R.string.set_save)) { _, _ ->
                val pw = et.text.toString()
                // A password under six characters only produces a toast and the dialog closes, so
                // the caller's action never runs. The same check guards both backup creation and
                // restore.
                if (pw.length < 6) toast(getString(R.string.set_pw_too_short)) else then(pw)
            }
            .setNegativeButton(getString(R.string.set_cancel), null).show()
    }

    private fun restore(uri: Uri, pw: String) {
        lifecycleScope.launch {
            // The import runs off the main thread, and on success its returned value becomes the
            // message of the done dialog.
            val r = withContext(Dispatchers.IO) { runCatching { BackupHelper.import_(this@SettingsActivity, uri, pw) } }
            r.onSuccess {
                // Settings are reread after the import because the backup may have replaced the
                // theme and the key. Any failure shows a single generic toast without the
                // exception text.
                App.applyTheme(Store.getSettings(this@SettingsActivity).optString("theme_mode", "system"))
                b.etOrKey.setText(KeyCrypt.decrypt(Store.getSettings(this@SettingsActivity).optString("openrouter_key", "")))
                showTotal()
                AlertDialog.Builder(this@SettingsActivity).setTitle(getString(R.string.set_restore_done)).setMessage(it)
                    .setPositiveButton(getString(R.string.set_close), null).show()
            }.onFailure { toast(getString(R.string.set_restore_failed)) }
        }
    }

    private fun showProfiles() {
        val list = Store.loadProfiles(this)
        // One extra entry is appended after the profile names, so its index equals list.size.
        val names = list.map { it.name } + getString(R.string.set_new_profile)
        AlertDialog.Builder(this).setTitle(getString(R.string.set_profiles_title))
            .setItems(names.toTypedArray()) { _, w ->
                val i = Intent(this, ProfileEditorActivity::class.java)
                // getOrNull gives null for that last index, so the editor opens without a
                // profile_id. For example, with two profiles, index 2 is the new-profile entry.
                list.getOrNull(w)?.let { i.putExtra("profile_id", it.id) }
                startActivity(i)
            }.setNegativeButton(getString(R.string.set_close), null).show()
    }

    private fun showTheme() {
        // modes and labels must stay in the same order, since the chosen index w selects from
        // both.
        val modes = listOf("light", "dark", "system")
        val labels = listOf(R.string.set_theme_light, R.string.set_theme_dark, R.string.set_theme_system).map { getString(it) }
        AlertDialog.Builder(this).setTitle(getString(R.string.set_theme_title))
            .setItems(labels.toTypedArray()) { d, w ->
                Store.setSetting(this, "theme_mode", modes[w])
                // close the dialog first: applying the theme recreates this screen
                d.dismiss()
                App.applyTheme(modes[w])
            }.show()
    }

    private fun showLicense() {
        val status = when {
            License.isPro(this) -> getString(R.string.set_lic_active)
            // Pro is checked before trial, so an active Pro license hides the trial status. Free
            // users see freeLeftToday against FREE_DAILY.
            License.isTrial(this) -> getString(R.string.set_lic_trial, License.trialDaysLeft(this))
            else -> getString(R.string.set_lic_body, License.freeLeftToday(this), License.FREE_DAILY)
        }
        // The hint only shows the expected shape; the text is passed to activateKey as typed.
        val et = EditText(this).apply { hint = "XXXX-XXXX-XXXX-XXXX" }
        AlertDialog.Builder(this).setTitle(getString(R.string.set_license)).setMessage(status).setView(et)
            .setPositiveButton(getString(R.string.set_lic_activate)) { _, _ ->
                val key = et.text.toString()
                // This toast appears at once. Activation then runs on IO, and the second value of
                // the returned pair is shown as the result.
                toast(getString(R.string.set_lic_checking))
                lifecycleScope.launch {
                    toast(withContext(Dispatchers.IO) { License.activateKey(this@SettingsActivity, key) }.second)
                }
            }.setNegativeButton(getString(R.string.set_close), null).show()
    }

    private fun showOdSize() {
        // Index 0 is the small model and index 1 the large one; the check w == 1 below depends on
        // this order.
        val items = arrayOf(getString(R.string.od_size_small_item, OnDeviceEngine.KLEIN_GB), getString(R.string.od_size_big_item, OnDeviceEngine.GROSS_GB))
        AlertDialog.Builder(this).setTitle(getString(R.string.od_size_title)).setMessage(getString(R.string.od_size_msg, OnDeviceEngine.modellName(this)))
            .setItems(items) { _, w ->
                val gross = w == 1
                val needGb = if (gross) OnDeviceEngine.GROSS_MIN_GB else OnDeviceEngine.KLEIN_MIN_GB
                // Too little RAM does not block the switch, but it requires confirming a warning
                // first. For example, 6 GB against a minimum of 8 shows the warning.
                if (OnDeviceEngine.totalRamGb(this) < needGb)
                    AlertDialog.Builder(this).setTitle(getString(R.string.od_size_ram_warn_title))
                        .setMessage(getString(R.string.od_size_ram_warn, OnDeviceEngine.totalRamGb(this), needGb))
                        .setPositiveButton(getString(R.string.od_size_yes)) { _, _ -> switchOdSize(gross) }
                        .setNegativeButton(getString(R.string.od_size_no), null).show()
                else switchOdSize(gross)
            }.show()
    }

    private fun switchOdSize(gross: Boolean) {
        // The size is saved first, then the loaded engine is released so the next use loads the
        // newly chosen model. The download check and the name below therefore refer to the new
        // size.
        OnDeviceEngine.setGroesse(this, gross)
        OnDeviceEngine.release()
        val next = getString(if (OnDeviceEngine.isDownloaded(this)) R.string.od_size_have_download else R.string.od_size_need_download)
        toast(getString(R.string.od_size_switched, OnDeviceEngine.modellName(this)) + " " + next)
    }

    private fun showLog() {
        // The log is read once when the dialog opens, and copy puts that same snapshot on the
        // clipboard, even when it is blank.
        val log = OdLog.read(this)
        AlertDialog.Builder(this).setTitle(getString(R.string.set_log_title))
            .setMessage(log.ifBlank { getString(R.string.set_log_empty) })
            .setPositiveButton(getString(R.string.set_log_copy)) { _, _ ->
                (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("od_log", log))
                toast(getString(R.string.set_log_copied))
            }
            .setNeutralButton(getString(R.string.set_log_delete)) { _, _ ->
                OdLog.file(this).delete()
                toast(getString(R.string.set_log_deleted_toast))
            }
            .setNegativeButton(getString(R.string.set_close), null).show()
    }
}
