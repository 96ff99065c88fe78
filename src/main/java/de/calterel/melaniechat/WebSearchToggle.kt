/*
 * Flips the websearch setting and toasts the new state, or shows the upgrade dialog with proNote
 * when locked.
 */
package de.calterel.melaniechat

import android.widget.Toast
import org.json.JSONObject

class WebSearchToggle(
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
        val on = toggleSetting(activity, "websearch", settings.optBoolean("websearch", false))
        Toast.makeText(
            activity,
            activity.getString(if (on) R.string.chat_websearch_on else R.string.chat_websearch_off),
            Toast.LENGTH_SHORT
        ).show()
    }
}
