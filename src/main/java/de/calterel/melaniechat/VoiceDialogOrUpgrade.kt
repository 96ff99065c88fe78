/*
 * Menu action that shows the voice dialog, or the upgrade dialog with proNote when lock is set.
 */
package de.calterel.melaniechat

class VoiceDialogOrUpgrade(
    private val lock: Boolean,
    private val activity: MainActivity,
    private val proNote: String
) : (() -> Unit) {
    override fun invoke() {
        if (lock) {
            activity.showUpgradeDialog(proNote)
        } else {
            activity.showVoiceDialog()
        }
    }
}
