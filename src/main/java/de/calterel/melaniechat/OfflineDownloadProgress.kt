/*
 * Scales a download fraction by 1000, so 0.25 becomes 250, and sets the bar on the UI thread.
 */
package de.calterel.melaniechat

import android.widget.ProgressBar

/** Progress listener for local model download. */
class OfflineDownloadProgress(
    private val activity: MainActivity,
    private val bar: ProgressBar
) : Function1<Float, Unit> {
    override fun invoke(f: Float) {
        activity.runOnUiThread { bar.progress = (f * 1000).toInt() }
    }
}
