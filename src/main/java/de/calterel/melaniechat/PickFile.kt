/*
 * Attaches a picked file by extracting its text on the IO dispatcher, queueing it as pending and
 * refreshing the preview; any exception becomes a long toast.
 */
package de.calterel.melaniechat

import android.net.Uri
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ---------- Datei anhängen ----------
suspend fun MainActivity.pickFile(uri: Uri) {
    try {
        val (name, text) = withContext(Dispatchers.IO) { FileHelper.extract(this@pickFile, uri) }
        // The original text length is stored next to the clamped text.
        pendingFiles += Triple(name, FileHelper.clamp(text, 1500000), text.length)
        updateAttachPreview()
    } catch (e: Exception) {
        Toast.makeText(this, getString(R.string.chat_file_read_failed, e.message?.take(60)), Toast.LENGTH_LONG).show()
    }
}
