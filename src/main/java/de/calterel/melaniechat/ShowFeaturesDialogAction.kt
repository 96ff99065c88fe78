package de.calterel.melaniechat

import android.widget.Toast

internal class ShowFeaturesDialogAction(
    private val lock: Boolean,
    private val activity: MainActivity,
    private val proNote: String,
) : Function0<Unit> {
    override fun invoke() {
            val ctx = activity
            // When locked, the upgrade dialog replaces reading aloud entirely; no speech or toast
            // follows.
            if (lock) { ctx.showUpgradeDialog(proNote); return }
            if (ctx.tts != null) {
                // Picks the newest assistant reply with visible text, skipping blank ones.
                val msg = ctx.chat.messages.lastOrNull { it.role == "assistant" && it.content.isNotBlank() }
                if (msg == null) { Toast.makeText(ctx, ctx.getString(R.string.chat_nothing_to_read), Toast.LENGTH_SHORT).show(); return }
                ctx.speakText(msg.content)
            }
            else Toast.makeText(ctx, ctx.getString(R.string.chat_tts_unavailable), Toast.LENGTH_SHORT).show()
    }
}
