package de.calterel.melaniechat

import android.view.Menu
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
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
class OnDeviceTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val models get() = ctx.getExternalFilesDir("models")!!

    @After fun stop() { OnDeviceEngine.release(); OnDeviceEngine.cancelled = false }

    private fun install(stub: String? = "FakeLlmServer.java", body: String = "") {
        nativeZip(File(models, OnDeviceEngine.NATIVE_ZIP), "llama-server", stub, body)
        sparseModel(OnDeviceEngine.modelFile(ctx), 120_000_000L)
        setMemory(freeGb = 4.0)
    }

    private fun onDeviceChat(): MainActivity {
        // Skips onboarding; the second profile is the on-device one, and the wait ends once the
        // model list is exactly that single model.
        Store.setSetting(ctx, "onboarding_done", "true")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.b.spProfile.setSelection(1)
        waitFor { main.models.singleOrNull()?.id == "qwen3-ondevice" }
        return main
    }

    private fun send(main: MainActivity, text: String): String {
        main.b.etInput.setText(text)
        main.b.btnSend.performClick()
        // The send button shows again once the reply is complete, which can take long while the
        // local server starts.
        waitFor(60_000) { main.b.btnSend.visibility == android.view.View.VISIBLE }
        return main.chat.messages.last().content
    }

    @Test
    fun onDeviceProfileChatsThroughTheLocalServer() {
        install()
        // a background preload and a chat that start together share one server
        val preload = Thread { runBlocking { OnDeviceEngine.preload(ctx) } }.apply { start() }
        val hi = JSONArray().put(org.json.JSONObject().put("role", "user").put("content", "Hi"))
        assertEquals("Du schriebst: Hi /no_think", OnDeviceEngine.chat(ctx, hi, 0.7).first)
        preload.join()
        // Counts occurrences: one "Server-Start" splits the log into 2 parts, and 2 − 1 = 1 start.
        assertEquals(1, OdLog.read(ctx).split("Server-Start").size - 1)
        val main = onDeviceChat()
        assertEquals("Qwen3 1.7B (Gerät)", main.b.spModel.text.toString())
        // the stand-in quotes the last user message: it got " /no_think", and the template leftover is removed
        assertEquals("Du schriebst: Sag Hallo /no_think", send(main, "Sag <|im_start|>grübeln<|im_end|>Hallo"))
        assertTrue(OnDeviceEngine.isLoaded())
        // After a finished chat the watchdog no longer marks the server as running.
        assertFalse(ctx.getSharedPreferences("od_watchdog", 0).getBoolean("running", true))
        assertTrue(OdLog.read(ctx).contains("Server bereit auf Port 18432"))
        setMemory(freeGb = 1.0)
        // With only 1 GB free the send does not throw; the warning comes back as the reply.
        assertEquals("⚠️ Zu wenig freier Arbeitsspeicher (1,0 GB frei).", send(main, "Noch was"))
    }

    @Test
    fun twoCrashesLockUntilClearedOrFiveMinutesPassAndSwitchingOnClearsIt() {
        install()
        val f = ctx.getSharedPreferences("od_watchdog", 0)
        f.edit().putBoolean("running", true).commit()
        // A "running" flag left over from one unfinished run does not lock yet, but a second one
        // does.
        assertFalse(OnDeviceEngine.watchdogOnStart(ctx))
        f.edit().putBoolean("running", true).commit()
        assertTrue(OnDeviceEngine.watchdogOnStart(ctx))
        // While the engine is locked, chat throws IllegalStateException with the localized text.
        val e = assertThrows(IllegalStateException::class.java) { OnDeviceEngine.chat(ctx, JSONArray(), 0.7) }
        assertEquals(ctx.getString(R.string.ai_crash_disabled), e.message)
        // A lock set 6 minutes ago is older than the five-minute window, so it counts as lifted.
        f.edit().putLong("disabled_at", System.currentTimeMillis() - 6 * 60_000L).commit()
        assertFalse(OnDeviceEngine.isCrashDisabled(ctx))

        // locked again; switching "without internet" on clears the lock and preloads the server
        f.edit().putBoolean("disabled", true).putLong("disabled_at", System.currentTimeMillis()).commit()
        Store.setSetting(ctx, "onboarding_done", "true")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Remembered so that the second toggle can be checked to return to this same profile.
        val apiProfile = main.currentProfile()!!.id
        fun toggle() {
            // The menu item opens a dialog whose entry at position 7 switches offline mode, as the
            // asserts after each toggle show.
            shadowOf(main).clickMenuItem(Menu.FIRST + 2)
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 7, 7)
        }
        toggle()
        assertFalse(OnDeviceEngine.isCrashDisabled(ctx))
        assertEquals("ondevice", main.currentProfile()!!.kind)
        // The ready toast appears once the preload that the toggle started has finished.
        waitFor(60_000) { ShadowToast.getTextOfLatestToast() == ctx.getString(R.string.chat_od_ready) }
        assertTrue(OnDeviceEngine.isLoaded())
        toggle()
        assertEquals(apiProfile, main.chat.profileId)
        // Switching back names the profile it returns to.
        assertEquals("Ohne Internet aus: OpenRouter", ShadowToast.getTextOfLatestToast())
        OnDeviceEngine.release()
        assertFalse(OnDeviceEngine.isLoaded())
    }

    @Test
    fun downloadFollowsRedirectsResumesRestartsAndFailsOnAShortBody() {
        val server = MockWebServer().apply { start() }
        val tmp = File(ctx.cacheDir, "m.part")
        var last = 0f
        // Queues the given replies, downloads /m into tmp, and keeps the last progress value in
        // last.
        fun get(vararg replies: MockResponse) { replies.forEach { server.enqueue(it) }; OnDeviceEngine.downloadRange(ctx, server.url("/m").toString(), tmp) { last = it } }

        get(MockResponse().setResponseCode(302).setHeader("Location", "/real"), MockResponse().setBody("0123456789"))
        // The 302 was followed, and the progress ended at 1, meaning complete.
        assertEquals("0123456789", tmp.readText())
        assertEquals(1f, last)
        server.takeRequest()
        // The first request went to /m; the second one went to the redirect target.
        assertEquals("/real", server.takeRequest().path)

        tmp.writeText("01234")
        get(MockResponse().setResponseCode(206).setBody("56789"))
        // With 5 bytes already present, the resume asks for bytes=5- and appends the 206 body.
        assertEquals("bytes=5-", server.takeRequest().getHeader("Range"))
        assertEquals("0123456789", tmp.readText())

        tmp.writeText("01234")
        get(MockResponse().setBody("abcdefghij")) // the server ignored the range: start over
        // A 200 to a range request replaces the partial file instead of appending to it.
        server.takeRequest()
        assertEquals("abcdefghij", tmp.readText())

        tmp.delete()
        val e = assertThrows(IOException::class.java) {
            get(MockResponse().setBody("0123456789").setHeader("Content-Length", "20").setSocketPolicy(SocketPolicy.DISCONNECT_AT_END))
        }
        // Content-Length announced 20 bytes, but the connection closed after 10, and the error
        // reports both counts.
        assertEquals("Verbindung abgebrochen (10 von 20 Bytes)", e.message)

        // the part is already whole: the server's 416 names its length, and both engines keep it
        tmp.writeText("0123456789")
        get(MockResponse().setResponseCode(416).setHeader("Content-Range", "bytes */10"))
        // SdEngine gets the same 416 and also keeps the 10-byte file.
        server.enqueue(MockResponse().setResponseCode(416).setHeader("Content-Range", "bytes */10"))
        SdEngine.downloadRange(ctx, server.url("/m").toString(), tmp) {}
        assertEquals("0123456789", tmp.readText())
        // a 416 for another length drops the part, so the next try starts over
        assertThrows(IOException::class.java) { get(MockResponse().setResponseCode(416).setHeader("Content-Range", "bytes */99")) }
        assertFalse(tmp.exists())

        OnDeviceEngine.cancelled = true
        // With cancelled set, the download throws InterruptedException; stop clears the flag
        // afterwards.
        assertThrows(InterruptedException::class.java) { get(MockResponse().setBody("0123456789")) }
        server.shutdown()
    }

    @Test
    fun nativeZipMayNotWriteOutsideItsFolderAndAServerThatExitsIsReported() {
        // The installed server does nothing but exit with code 3, and preload reports that code.
        install(stub = null, body = "exit 3")
        val e = assertThrows(IllegalStateException::class.java) { runBlocking { OnDeviceEngine.preload(ctx) } }
        assertEquals("Der lokale KI-Server wurde beendet (Code 3).", e.message)
        assertFalse(OnDeviceEngine.isLoaded())

        java.util.zip.ZipOutputStream(File(models, OnDeviceEngine.NATIVE_ZIP).outputStream()).use {
            it.putNextEntry(java.util.zip.ZipEntry("../evil.sh")); it.write("x".toByteArray())
        }
        // Without the extracted binary, the next preload has to unpack the package again and so
        // reaches the bad entry.
        File(OnDeviceEngine.nativeDir(ctx), "llama-server").delete()
        val bad = assertThrows(IOException::class.java) { runBlocking { OnDeviceEngine.preload(ctx) } }
        assertEquals("Ungültiger Eintrag im Native-Paket: ../evil.sh", bad.message)
        // The entry that points outside the folder is rejected before anything is written next to
        // that folder.
        assertFalse(File(OnDeviceEngine.nativeDir(ctx).parentFile, "evil.sh").exists())
    }
}
