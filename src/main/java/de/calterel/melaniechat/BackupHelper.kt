/*
 * Builds and restores password-protected backups of all profiles, chats and settings. export
 * gathers everything from Store into one JSON object, encrypts it with encryptString and writes it
 * as a pending MediaStore download, which is released once written. import_ reverses this through
 * decryptString and overwrites the stored data. Both directions use deriveKey, so the same
 * password plus the salt stored in the blob reproduces the AES key.
 */
package de.calterel.melaniechat

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import java.io.File
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Verschluesseltes Backup: AES-256-GCM, Schluessel aus Passwort via PBKDF2.
 * Datei: MAGIC | base64( salt(16) | iv(12) | ciphertext+tag )
 * JSON enthaelt Profile, Chats und Einstellungen inkl. entschluesseltem API-Key.
 */
object BackupHelper {
    /**
     * Prefix that marks a backup string; decryptString rejects anything that does not start with
     * it.
     */
    private const val MAGIC = "MCBK1"
    private const val ITER = 120_000

    /**
     * PBKDF2 with HMAC-SHA256 turns the password and salt into 256 key bits; changing ITER means
     * existing backups no longer decrypt.
     */
    private fun deriveKey(password: String, salt: ByteArray): SecretKeySpec {
        val f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        val key = f.generateSecret(PBEKeySpec(password.toCharArray(), salt, ITER, 256))
        return SecretKeySpec(key.encoded, "AES")
    }

    fun encryptString(plain: String, password: String): String {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, deriveKey(password, salt), GCMParameterSpec(128, iv))
        val ct = c.doFinal(plain.toByteArray(Charsets.UTF_8))
        // The layout is salt (16 bytes), IV (12), then ciphertext with the 16-byte GCM tag that
        // doFinal appends. A 100-byte JSON gives a 144-byte payload, which is 192 Base64
        // characters, or 197 with the prefix.
        val payload = salt + iv + ct
        return MAGIC + Base64.encodeToString(payload, Base64.NO_WRAP)
    }

    fun decryptString(ctx: Context, blob: String, password: String): String {
        require(blob.startsWith(MAGIC)) { ctx.getString(R.string.misc_backup_invalid) }
        val payload = Base64.decode(blob.substring(MAGIC.length), Base64.NO_WRAP)
        // The offsets mirror encryptString; a payload shorter than 28 bytes makes copyOfRange
        // throw.
        val salt = payload.copyOfRange(0, 16)
        val iv = payload.copyOfRange(16, 28)
        val ct = payload.copyOfRange(28, payload.size)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        // A wrong password or altered data fails the GCM tag check, so doFinal throws instead of
        // returning garbled text.
        c.init(Cipher.DECRYPT_MODE, deriveKey(password, salt), GCMParameterSpec(128, iv))
        return String(c.doFinal(ct), Charsets.UTF_8)
    }

    /** Exportiert alles und speichert es verschluesselt in Download/. Gibt den Dateinamen zurueck. */
    fun export(ctx: Context, password: String): String {
        val root = JSONObject().apply {
            put("app", "MelanieChat")
            put("version", 1)
            put("date", SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.GERMANY).format(Date()))
            put("profiles", JSONArray().apply { Store.loadProfiles(ctx).forEach { put(it.toJson()) } })
            put("chats", JSONArray().apply { Store.loadChats(ctx).forEach { put(it.toJson()) } })
            // Einstellungen mit entschluesseltem Key.
            val settings = Store.getSettings(ctx)
            val plainKey = KeyCrypt.decrypt(settings.optString("openrouter_key", ""))
            // Works on a copy, so the clear key goes only into the exported JSON and not into the
            // settings object read from Store.
            val settingsOut = JSONObject(settings.toString())
            if (plainKey.isNotBlank()) settingsOut.put("openrouter_key", plainKey)
            put("settings", settingsOut)
        }
        val blob = encryptString(root.toString(), password)
        val name = "melaniechat-backup-${SimpleDateFormat("yyyyMMdd-HHmm", Locale.GERMANY).format(Date())}.mcbackup"
        val cv = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, "application/octet-stream")
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            // IS_PENDING hides the new download from other apps until the write below finishes and
            // the flag is reset to 0.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = ctx.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv)
            ?: error(ctx.getString(R.string.misc_backup_save_failed))
        ctx.contentResolver.openOutputStream(uri)?.use { it.write(blob.toByteArray(Charsets.UTF_8)) }
        // Datei freigeben, sobald sie geschrieben ist.
        cv.clear()
        cv.put(MediaStore.MediaColumns.IS_PENDING, 0)
        ctx.contentResolver.update(uri, cv, null, null)
        return name
    }

    /** Importiert ein Backup und ERSETZT Profile, Chats und alle Einstellungen (inkl. API-Key). */
    fun import_(ctx: Context, uri: Uri, password: String): String {
        // The whole file is read as UTF-8 and trimmed, so a trailing newline after the Base64 text
        // does not break decoding.
        val blob = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?.toString(Charsets.UTF_8)?.trim() ?: error(ctx.getString(R.string.misc_backup_unreadable))
        // The three sections are read with get*, so a backup missing profiles, chats or settings
        // throws before anything is saved.
        val json = JSONObject(decryptString(ctx, blob, password))
        val profiles = json.getJSONArray("profiles")
        val chats = json.getJSONArray("chats")
        val settings = json.getJSONObject("settings")

        val newProfiles = (0 until profiles.length()).map { Profile.fromJson(profiles.getJSONObject(it)) }
        Store.saveProfiles(ctx, newProfiles)
        val newChats = (0 until chats.length()).map { Chat.fromJson(chats.getJSONObject(it)) }
        Store.saveChats(ctx, newChats)

        // API-Key verschluesselt lokal speichern.
        val plainKey = settings.optString("openrouter_key", "")
        // Only a non-blank key is re-encrypted with KeyCrypt; otherwise the imported value is
        // written as it stands.
        if (plainKey.isNotBlank()) settings.put("openrouter_key", KeyCrypt.encrypt(plainKey))

        // Einstellungen komplett ersetzen.
        File(ctx.filesDir, "settings.json").writeText(settings.toString())

        // Returns a localized summary filled with the counts of imported profiles and chats.
        return ctx.getString(R.string.misc_backup_import_summary, newProfiles.size, newChats.size)
    }
}
