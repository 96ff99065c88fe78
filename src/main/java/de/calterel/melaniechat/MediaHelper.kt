/*
 * Writes media bytes to shared gallery storage or to app-specific storage, and turns a picked
 * image into a downscaled JPEG data URL. saveToGallery inserts a pending MediaStore row, writes
 * the bytes through the content resolver, then clears the pending flag. saveToAppDir writes a
 * plain file, and uriToDataUrl decodes, shrinks and re-encodes an image.
 */
package de.calterel.melaniechat

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File

object MediaHelper {

    fun saveToGallery(ctx: Context, data: ByteArray, name: String, isVideo: Boolean): String {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, if (isVideo) "video/mp4" else "image/png")
            put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                (if (isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES) + "/MelanieChat"
            )
            // IS_PENDING = 1 hides the row from other apps until the bytes are written and the
            // flag is set back to 0 below.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val collection = if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // A null row from insert, or a null output stream, becomes an IllegalStateException with a
        // localized message.
        val uri = ctx.contentResolver.insert(collection, values)
            ?: throw IllegalStateException(ctx.getString(R.string.misc_media_create_failed))
        ctx.contentResolver.openOutputStream(uri)?.use { it.write(data) }
            ?: throw IllegalStateException(ctx.getString(R.string.misc_media_write_failed))
        values.clear()
        values.put(MediaStore.MediaColumns.IS_PENDING, 0)
        ctx.contentResolver.update(uri, values, null, null)
        val dir = if (isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES
        // Returns a path relative to shared storage, not an absolute one; for example
        // Pictures/MelanieChat/a.png.
        return "$dir/MelanieChat/$name"
    }

    fun saveToAppDir(ctx: Context, data: ByteArray, name: String): File {
        // Only a .mp4 suffix selects Movies; every other name, including other video types, goes
        // under Pictures.
        val base = ctx.getExternalFilesDir(
            if (name.endsWith(".mp4")) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES
        )
        val dir = File(base, "MelanieChat").apply { mkdirs() }
        val f = File(dir, name)
        f.writeBytes(data)
        return f
    }

    /** Loads an image from the given URI, scales it down, and returns it as a JPEG data URL. */
    fun uriToDataUrl(ctx: Context, uri: Uri): String {
        val bytes = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw IllegalStateException(ctx.getString(R.string.misc_image_read_failed))
        var bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: throw IllegalStateException(ctx.getString(R.string.misc_image_not_detected))
        val maxDim = 1280
        // Scale is below 1 only when the longer side exceeds 1280. A 2560x1440 image gets 0.5 and
        // becomes 1280x720, and smaller images keep their size.
        val scale = maxDim.toFloat() / maxOf(bmp.width, bmp.height)
        if (scale < 1f) {
            bmp = Bitmap.createScaledBitmap(bmp, (bmp.width * scale).toInt(), (bmp.height * scale).toInt(), true)
        }
        val out = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, 82, out)
        // Only the encoded bytes are needed after compression. NO_WRAP keeps the Base64 on one
        // line, as the data URL needs.
        bmp.recycle()
        return "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }
}
