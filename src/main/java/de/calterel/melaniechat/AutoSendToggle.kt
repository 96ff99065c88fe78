/*
 * Flips the auto_send setting and toasts the new state, or shows the upgrade dialog with proNote
 * when locked.
 */
package de.calterel.melaniechat

import android.widget.Toast
import org.json.JSONObject

class AutoSendToggle(
    private val lock: Boolean,
    private val activity: MainActivity,
    private val proNote: String,
    private val settings: JSONObject
) : (() -> Unit) {
    override fun invoke() {
        if (lock) {
            activity.showUpgradeDialog(proNote)
            return
        }
        // The current value comes from the settings snapshot given at construction, false when
        // absent; the flag toggleSetting returns picks the toast text.
        val on = toggleSetting(activity, "auto_send", settings.optBoolean("auto_send", false))
        Toast.makeText(
            activity,
            activity.getString(if (on) R.string.chat_autosend_on else R.string.chat_autosend_off),
            Toast.LENGTH_SHORT
        ).show()
    }
}
