/*
 * Menu action that shows the upgrade dialog when lock is set, and otherwise offers an auto-rounds
 * choice of off, 3, 5 or 10. The chosen count is stored as the auto_rounds setting and confirmed
 * with a toast.
 */
package de.calterel.melaniechat

import android.widget.Toast
import androidx.appcompat.app.AlertDialog

class AutoRoundsPicker(
    private val lock: Boolean,
    private val activity: MainActivity,
    private val proNote: String
) : (() -> Unit) {
    override fun invoke() {
        if (lock) {
            activity.showUpgradeDialog(proNote)
            return
        }
        val opts = arrayOf(
            activity.getString(R.string.chat_opt_off),
            activity.getString(R.string.chat_opt_rounds, 3),
            activity.getString(R.string.chat_opt_rounds, 5),
            activity.getString(R.string.chat_opt_rounds, 10)
        )
        // Read by position in parallel with opts, so tapping item 2 (the 5-rounds label) stores 5;
        // both arrays must keep the same length and order.
        val values = intArrayOf(0, 3, 5, 10)
        AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.chat_autodialog_title))
            .setItems(opts) { _, which ->
                val n = values[which]
                // Stored as a string; 0 means off, which also picks the off toast below.
                Store.setSetting(activity, "auto_rounds", n.toString())
                Toast.makeText(
                    activity,
                    if (n == 0) {
                        activity.getString(R.string.chat_autodialog_off_toast)
                    } else {
                        activity.getString(R.string.chat_autodialog_on_toast, n)
                    },
                    Toast.LENGTH_LONG
                ).show()
            }
            .setNegativeButton(activity.getString(R.string.chat_back), null)
            .show()
    }
}
