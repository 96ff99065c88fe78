package de.calterel.melaniechat

/** Reports live download progress to the status TextView. */
internal class DownloadProgressListener(private val activity: ImageActivity) : (Float) -> Unit {
    override fun invoke(f: Float) {
        activity.runOnUiThread {
            // f is a fraction, so 0.456 shows as 45, truncated and not rounded.
            activity.b.tvStatus.text = activity.getString(R.string.img_downloading, (f * 100).toInt())
        }
    }
}
