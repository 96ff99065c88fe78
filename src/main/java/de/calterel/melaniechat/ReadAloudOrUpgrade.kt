/*
 * Locked, it shows the upgrade dialog with proNote; otherwise it speaks the newest non-blank
 * assistant message, or toasts when speech is unavailable or nothing is readable.
 */
package de.calterel.melaniechat

import android.widget.Toast

internal class ReadAloudOrUpgrade(
    private val lock: Boolean,
    private val activity: MainActivity,
    private val proNote: String,
) : Function0<Unit> {
    override fun invoke() {
            if (lock) { activity.showUpgradeDialog(proNote); return }
            if (activity.tts != null) {
                // Searches from the end, so blank assistant replies are skipped.
                val msg = activity.chat.messages.lastOrNull { it.role == "assistant" && it.content.isNotBlank() }
                if (msg == null) { Toast.makeText(activity, activity.getString(R.string.chat_nothing_to_read), Toast.LENGTH_SHORT).show(); return }
                activity.speakText(msg.content)
            }
            else Toast.makeText(activity, activity.getString(R.string.chat_tts_unavailable), Toast.LENGTH_SHORT).show()
    }
}
