package de.calterel.melaniechat

/**
 * Background task that stores a generated image either in the public gallery
 * or in the app-specific directory.
 */
internal class SaveResultTask(
    private val activity: ImageActivity,
    private val bytes: ByteArray,
    private val name: String,
) {
    suspend fun run(): String =
        try {
            // If the gallery save throws, the image goes to app-specific storage instead. Errors
            // from that fallback reach the caller.
            MediaHelper.saveToGallery(activity, bytes, name, false)
        } catch (_: Exception) {
            // falls public fehlschlägt → MediaHelper-Pfad (in app-specific)
            MediaHelper.saveToAppDir(activity, bytes, name).absolutePath
        }
}
