/*
 * Saves an attachment's image bytes as a PNG named after the message's time of day, trying the
 * gallery first and the app directory second. It then reports the saved path or a failure by
 * toast.
 */
package de.calterel.melaniechat

import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveAttachmentImage(activity: MainActivity, att: Attachment, msg: Msg) {
        try {
            // A null result throws, and the outer catch reports it as a failed save.
            val bytes = activity.imageBytes(att.data)
                ?: error("kein Bild")
            // For example, a message at 14:05:09 gives bild_140509.png, so images from the same
            // second on different days share a name.
            val ts = SimpleDateFormat("HHmmss", Locale.GERMANY).format(Date(msg.time))
            val fn = "bild_$ts.png"
            // Fall back to the app directory when the gallery is not writable
            val savedPath = withContext(Dispatchers.IO) {
                try { MediaHelper.saveToGallery(activity, bytes, fn, false) }
                catch (e: Exception) { MediaHelper.saveToAppDir(activity, bytes, fn).absolutePath }
            }
            Toast.makeText(activity, activity.getString(R.string.chat_saved, savedPath), Toast.LENGTH_LONG).show()
        } catch (e: Exception) { Toast.makeText(activity, activity.getString(R.string.chat_save_failed), Toast.LENGTH_SHORT).show() }
    }
