/*
 * Robolectric tests of the settings screen: password backup and restore, the encrypted OpenRouter
 * key and its use by the video screen, the profile editor, the theme, and the licence, model size,
 * log and update buttons. The helpers always act on the most recent dialog: pick clicks a list
 * row, items reads every row, message reads the message text, and answer types into the dialog's
 * text field and presses a button. Each helper ends with a trivial waitFor so that posted
 * callbacks run before the next assertion. The screen's binding is private, so the extension b()
 * at the end reads it through reflection.
 */
package de.calterel.melaniechat

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.Menu
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Null when the latest dialog has no message view, as in a list dialog.
     */
    private fun message() = dialog().findViewById<TextView>(android.R.id.message)?.text?.toString()
    private fun pick(i: Int) { dialog().listView.performItemClick(null, i, i.toLong()); waitFor { true } }
    private fun items() = (0 until dialog().listView.adapter.count).map { dialog().listView.adapter.getItem(it).toString() }
    /**
     * findEdit locates the text field inside the dialog's view tree; the positive button is the
     * default.
     */
    private fun answer(text: String, button: Int = AlertDialog.BUTTON_POSITIVE) {
        val d = dialog()
        findEdit(d.window!!.decorView as android.view.ViewGroup).setText(text)
        d.getButton(button).performClick()
        waitFor { true }
    }

    @Test
    fun backupThenRestoreBringsEverythingBackAndAWrongPasswordChangesNothing() {
        // the chat screen stays below the settings; the answer to "Frage" waits until released
        val release = CountDownLatch(1)
        // The model list request gets MODELS_JSON, and every other request gets a streamed
        // "Antwort". A request whose body contains "Frage" blocks on the latch for up to 10 s on
        // the server's own thread, which keeps that answer pending for as long as the test needs.
        val server = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = if (request.path == "/v1/models") MockResponse().setBody(MODELS_JSON)
                    else { if (request.body.readUtf8().contains("Frage")) release.await(10, TimeUnit.SECONDS); MockResponse().setBody(sse("Antwort")) }
            }
            start()
        }
        prepareApp(server.url("/v1").toString())
        // the dark theme is on before the screens open, so the restore recreates none of them
        Store.setSetting(ctx, "theme_mode", "dark")
        App.applyTheme("dark")
        val s = open()
        // This chat, the plain key and the dark theme make up the state that the backup has to
        // bring back.
        Store.saveChats(ctx, listOf(Chat(title = "Rezepte", totalCost = 0.5)))
        s.b().etOrKey.setText("sk-or-plain")
        s.b().btnOrKeySave.performClick()
        s.b().btnBackup.performClick()
        // "kurz" is rejected as too short, and no backup is written.
        answer("kurz")
        assertEquals(ctx.getString(R.string.set_pw_too_short), ShadowToast.getTextOfLatestToast())
        s.b().btnBackup.performClick()
        answer("geheim123")
        waitFor { ShadowToast.getTextOfLatestToast().startsWith("In Download gespeichert: melaniechat-backup-") }
        // The backup is the first download row, which has id 1.
        val blob = ctx.contentResolver.openInputStream(Uri.parse("content://media/external/downloads/1"))!!.readBytes().decodeToString()
        // The file starts with its format tag and does not contain the key in plain text.
        assertTrue(blob.startsWith("MCBK1") && !blob.contains("sk-or-plain"))

        // Everything the backup holds is changed here, so the restore can be checked against it.
        Store.saveChats(ctx, listOf(Chat(title = "Alt")))
        Store.setSetting(ctx, "openrouter_key", "")
        Store.setSetting(ctx, "theme_mode", "light")
        // The chat screen is opened and then paused, as it would be beneath the settings.
        val mainCtl = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = mainCtl.get()
        waitFor { main.models.isNotEmpty() }
        mainCtl.pause()
        fun restore(pw: String) {
            s.b().btnRestore.performClick()
            // Robolectric only records the file picker request; the test answers it with RESULT_OK
            // and the backup's URI.
            shadowOf(s).receiveResult(shadowOf(s).nextStartedActivityForResult.intent, Activity.RESULT_OK,
                Intent().setData(Uri.parse("content://media/external/downloads/1")))
            answer(pw)
        }
        restore("falsch123")
        waitFor { ShadowToast.getTextOfLatestToast() == ctx.getString(R.string.set_restore_failed) }
        // A wrong password leaves the current chats untouched.
        assertEquals(listOf("Alt"), Store.loadChats(ctx).map { it.title })
        restore("geheim123")
        // The two profiles are the two built-in ones, and the one chat is "Rezepte".
        waitFor { message() == "2 Profile und 1 Chats wiederhergestellt." }
        assertEquals(listOf("Rezepte"), Store.loadChats(ctx).map { it.title })
        assertEquals("dark", Store.getSettings(ctx).optString("theme_mode"))
        // The restored key is stored encrypted again, yet the field shows it in plain text.
        assertTrue(Store.getSettings(ctx).optString("openrouter_key").startsWith("enc:"))
        assertEquals("sk-or-plain", s.b().etOrKey.text.toString())

        // back on the chat screen: the restored chats are listed, and a send keeps them
        mainCtl.resume()
        // The menu item with id Menu.FIRST + 1 opens the chat list, whose titles are read before
        // the dialog is closed.
        fun listed(): List<String> { shadowOf(main).clickMenuItem(Menu.FIRST + 1); return items().also { dialog().dismiss() } }
        assertEquals(listOf("Rezepte"), listed())
        fun send(text: String) {
            // Sending only works once the chat's model is in the loaded list.
            waitFor { main.models.any { it.id == main.chat.model } }
            main.b.etInput.setText(text); main.b.btnSend.performClick()
        }
        send("Eins")
        waitFor { main.b.btnSend.visibility == View.VISIBLE }
        // The send went into the restored chat, so there is still one chat, now with 2 messages.
        assertEquals(listOf(2), Store.loadChats(ctx).map { it.messages.size })
        // a new chat still waits for its answer while the settings restore again: both are kept
        shadowOf(main).clickMenuItem(Menu.FIRST)
        // Menu.FIRST started a new chat just before this, so "Frage" opens that chat, whose answer
        // is now held back by the latch.
        send("Frage")
        mainCtl.pause()
        restore("geheim123")
        waitFor { message() == "2 Profile und 1 Chats wiederhergestellt." }
        // The answer is released only after the restore, so it arrives in a chat that the restore
        // must not drop.
        release.countDown()
        waitFor { main.b.btnSend.visibility == View.VISIBLE }
        s.finish()
        mainCtl.resume()
        assertEquals(listOf("Frage", "Rezepte"), listed())
        // "Rezepte" is back to its empty state from the backup, while the new chat keeps both its
        // question and its answer.
        assertEquals(listOf("Frage" to listOf("Frage", "Antwort"), "Rezepte" to emptyList<String>()),
            Store.loadChats(ctx).map { c -> c.title to c.messages.map { it.content } }.sortedBy { it.first })
        server.shutdown()
    }

    @Test
    fun openRouterKeyIsStoredEncryptedAndVideoScreenUsesIt() {
        // The only queued reply is an empty model list for the video screen.
        val server = MockWebServer().apply { enqueue(MockResponse().setBody("""{"data":[]}""")); start() }
        Store.setSetting(ctx, "openrouter_base", server.url("/api/v1").toString())
        val s = open()
        // The spaces around the key are trimmed, as the Authorization header below shows.
        s.b().etOrKey.setText(" sk-or-v1-abc ")
        s.b().btnOrKeySave.performClick()
        val stored = Store.getSettings(ctx).optString("openrouter_key")
        assertTrue(stored.startsWith("enc:") && !stored.contains("sk-or-v1-abc"))
        s.b().btnVideo.performClick()
        // The video screen is built from the intent that btnVideo started.
        val video = Robolectric.buildActivity(VideoActivity::class.java, shadowOf(s).nextStartedActivity).setup().get()
        val req = server.takeRequest()
        assertEquals("/api/v1/videos/models", req.path)
        assertEquals("Bearer sk-or-v1-abc", req.getHeader("Authorization"))
        waitFor { video.findViewById<TextView>(R.id.tvStatus)!!.text.toString() == "0 Modelle verfügbar" }
        server.shutdown()
    }

    @Test
    fun profilesAreCreatedEditedAndDeleted() {
        val s = open()
        s.b().btnProfiles.performClick()
        // Index 2 is the "new profile" entry, placed after the two existing profiles.
        assertEquals(listOf("OpenRouter", "📱 Gerät (Qwen3 1.7B)", "+ Neues Profil"), items())
        pick(2)
        val newIntent = shadowOf(s).nextStartedActivity
        assertFalse(newIntent.hasExtra("profile_id"))
        val ed = Robolectric.buildActivity(ProfileEditorActivity::class.java, newIntent).setup().get()
        ed.findViewById<TextView>(R.id.etName)!!.text = "Handy"
        val kinds = ed.findViewById<android.widget.Spinner>(R.id.spKind)!!
        kinds.setSelection(9) // on the device
        // The on-device kind hides both the URL field and the key field.
        waitFor { ed.findViewById<View>(R.id.etUrl)!!.visibility == View.GONE && ed.findViewById<View>(R.id.etKey)!!.visibility == View.GONE }
        ed.findViewById<View>(R.id.btnSave)!!.performClick()
        val created = Store.loadProfiles(ctx).single { it.name == "Handy" }
        // The on-device profile is saved with an empty base URL.
        assertEquals("ondevice" to "", created.kind to created.baseUrl)

        // edit: a custom server with a blank URL falls back to OpenRouter's
        val ed2 = Robolectric.buildActivity(ProfileEditorActivity::class.java,
            Intent(ctx, ProfileEditorActivity::class.java).putExtra("profile_id", created.id)).setup().get()
        // Kind 10 is stored as "custom", as the assert below shows.
        ed2.findViewById<android.widget.Spinner>(R.id.spKind)!!.setSelection(10)
        waitFor { ed2.findViewById<View>(R.id.etUrl)!!.visibility == View.VISIBLE }
        ed2.findViewById<TextView>(R.id.etUrl)!!.text = ""
        ed2.findViewById<TextView>(R.id.etKey)!!.text = " key-1 "
        ed2.findViewById<View>(R.id.btnSave)!!.performClick()
        val edited = Store.loadProfiles(ctx).single { it.id == created.id }
        // The blank URL became OpenRouter's address, and the key was trimmed.
        assertEquals(listOf("custom", "https://openrouter.ai/api/v1", "key-1"), listOf(edited.kind, edited.baseUrl, edited.apiKey))

        // an existing profile keeps its own URL; a kind chosen by hand brings its preset
        val proxy = Profile(name = "Proxy", kind = "openai", baseUrl = "http://127.0.0.1:9/proxy/v1")
        Store.saveProfiles(ctx, Store.loadProfiles(ctx) + proxy)
        fun editProxy() = Robolectric.buildActivity(ProfileEditorActivity::class.java,
            Intent(ctx, ProfileEditorActivity::class.java).putExtra("profile_id", proxy.id)).setup().get().also { waitFor { true } }
        editProxy().findViewById<View>(R.id.btnSave)!!.performClick()
        // Opening an existing profile and saving it unchanged keeps its own URL instead of the
        // preset for its kind.
        assertEquals("http://127.0.0.1:9/proxy/v1", Store.loadProfiles(ctx).single { it.id == proxy.id }.baseUrl)
        val ed4 = editProxy()
        ed4.findViewById<android.widget.Spinner>(R.id.spKind)!!.setSelection(6) // Mistral
        waitFor { ed4.findViewById<TextView>(R.id.etUrl)!!.text.toString() == "https://api.mistral.ai/v1" }

        val ed3 = Robolectric.buildActivity(ProfileEditorActivity::class.java,
            Intent(ctx, ProfileEditorActivity::class.java).putExtra("profile_id", created.id)).setup().get()
        // Deleting the profile removes it from the stored list.
        ed3.findViewById<View>(R.id.btnDelete)!!.performClick()
        assertTrue(Store.loadProfiles(ctx).none { it.id == created.id })
    }

    @Test
    fun themeIsStoredAndApplied() {
        val s = open()
        // earlier tests' activities were never destroyed: keep AppCompat from recreating them too
        @Suppress("UNCHECKED_CAST")
        (AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }.get(null)
            as MutableCollection<java.lang.ref.WeakReference<AppCompatDelegate>>).removeAll { it.get() !== s.delegate }
        s.b().btnTheme.performClick()
        // Row 1 is dark mode, which is stored as "dark" and applied as MODE_NIGHT_YES.
        pick(1)
        assertEquals("dark", Store.getSettings(ctx).optString("theme_mode"))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun licenceSizeLogTotalAndUpdate() {
        Store.saveChats(ctx, listOf(Chat(totalCost = 0.5), Chat(totalCost = 0.25)))
        val s = open()
        // 0.5 + 0.25 = 0.75, shown with four decimals and a dot.
        assertEquals("Gesamtkosten aller Chats: 0.7500 $", s.b().tvTotal.text.toString())
        listOf(s.b().btnLang, s.b().btnLegal, s.b().btnPin).forEach { assertEquals(View.GONE, it.visibility) }

        s.b().btnLicense.performClick()
        assertEquals("Testzeitraum: noch 7 Tage.", message())
        // The licence server cannot be reached, so the code is not accepted and the app stays
        // non-pro.
        answer("AAAA-BBBB-CCCC-DDDD")
        waitFor { ShadowToast.getTextOfLatestToast() == ctx.getString(R.string.lic_server_unreachable) }
        assertFalse(License.isPro(ctx))

        // the big model needs 3.4 GB: this device has less, so a warning comes first
        shadowOf(ctx.getSystemService(android.app.ActivityManager::class.java)).setMemoryInfo(
            android.app.ActivityManager.MemoryInfo().apply { totalMem = 2L shl 30; availMem = 1L shl 30 })
        s.b().btnOdDevice.performClick()
        pick(1)
        assertEquals(ctx.getString(R.string.od_size_ram_warn_title), dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        // The choice is not stored before the warning is confirmed; an unset value counts as
        // "klein".
        assertEquals("klein", Store.getSettings(ctx).optString("od_size", "klein"))
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); waitFor { true }
        assertEquals("gross", Store.getSettings(ctx).optString("od_size"))
        s.b().btnOdDevice.performClick()
        // With 1 GiB available, the small model is chosen without a dialog.
        pick(0) // the small one fits without a warning
        assertEquals("klein", Store.getSettings(ctx).optString("od_size"))

        OdLog.log(ctx, "Server bereit auf Port 18432")
        s.b().btnOdLog.performClick()
        assertTrue(message()!!.contains("Server bereit auf Port 18432"))
        // The neutral button of the log dialog deletes the log file.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); waitFor { true }
        assertFalse(OdLog.file(ctx).exists())

        s.b().btnUpdate.performClick()
        val up = shadowOf(s).nextStartedActivity
        assertEquals(MainActivity::class.java.name, up.component!!.className)
        // The update button opens the chat screen with check_update set, instead of checking for
        // updates here.
        assertTrue(up.getBooleanExtra("check_update", false))
    }
}

/** The settings screen's binding (private in the activity). */
fun SettingsActivity.b(): de.calterel.melaniechat.databinding.ActivitySettingsBinding =
    SettingsActivity::class.java.getDeclaredField("b").apply { isAccessible = true }.get(this) as de.calterel.melaniechat.databinding.ActivitySettingsBinding
