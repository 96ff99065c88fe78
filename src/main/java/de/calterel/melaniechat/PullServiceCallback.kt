package de.calterel.melaniechat

/** Calls the activity's pullService on the UI thread. */
internal class PullServiceCallback(private val activity: ImageActivity) : () -> Unit {
    override fun invoke() {
        // May be invoked from any thread. pullService always runs on the UI thread.
        activity.runOnUiThread { activity.pullService() }
    }
}
