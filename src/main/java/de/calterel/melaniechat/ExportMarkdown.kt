/*
 * Writes a chat transcript as a Markdown file into the shared Downloads collection through
 * MediaStore, and returns the generated file name together with its content URI.
 */
package de.calterel.melaniechat

import android.content.ContentValues
import android.net.Uri
import android.provider.MediaStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun MainActivity.exportMarkdown(chat: Chat): Pair<String, Uri> {
    val md = StringBuilder(buildTranscript(chat, true))
    // Removes every character except ASCII letters, digits, German umlauts, ß, space, underscore
    // and hyphen, then keeps at most 40 characters for the file name.
    val safe = chat.title.replace(Regex("[^a-zA-Z0-9äöüÄÖÜß _-]"), "").take(40)
    val ts = SimpleDateFormat("yyyyMMdd_HHmm", Locale.GERMANY).format(Date())
    val name = "MelanieChat_${safe}_$ts.md"
    val cv = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, name)
        put(MediaStore.MediaColumns.MIME_TYPE, "text/markdown")
        put(MediaStore.MediaColumns.RELATIVE_PATH, android.os.Environment.DIRECTORY_DOWNLOADS)
        // The entry is created as pending, which hides it from other apps, and the flag is reset
        // to 0 only after the bytes are written.
        put(MediaStore.MediaColumns.IS_PENDING, 1)
    }
    val target = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv)
        ?: error(getString(R.string.chat_save_failed))
    contentResolver.openOutputStream(target)?.use { it.write(md.toString().toByteArray(Charsets.UTF_8)) }
    contentResolver.update(target, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
    return name to target
}
