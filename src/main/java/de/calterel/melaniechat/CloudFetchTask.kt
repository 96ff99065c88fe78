package de.calterel.melaniechat

/**
 * Background task that fetches an image from the cloud API for the current
 * prompt and model, returning the image bytes together with a numeric value.
 */
internal class CloudFetchTask(
    private val activity: ImageActivity,
    private val key: String,
    private val m: ImageActivity.CloudImg,
    private val prompt: String,
) {
    /**
     * Only forwards the key, model id and prompt to the activity, which does the actual request.
     */
    suspend fun run(): Pair<ByteArray, Double?> =
        activity.cloudFetch(key, m.id, prompt)
}
