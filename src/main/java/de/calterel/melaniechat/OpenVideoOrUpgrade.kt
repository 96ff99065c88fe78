/*
 * Menu action that opens VideoActivity, or shows the upgrade dialog with proNote instead when lock
 * is set.
 */
package de.calterel.melaniechat

import android.content.Intent

class OpenVideoOrUpgrade(
    private val lock: Boolean,
    private val activity: MainActivity,
    private val proNote: String
) : (() -> Unit) {
    override fun invoke() {
        if (lock) {
            activity.showUpgradeDialog(proNote)
        } else {
            activity.startActivity(Intent(activity, VideoActivity::class.java))
        }
    }
}
