/*
 * Robolectric tests that drive the video and image generation screens against a stub process or a
 * MockWebServer, and the local image path through SdGenService. Each test first writes the server
 * base and key into settings with pointAt and only then builds the activity, because the screen
 * loads its model list during setup. The tests then read the German status line and the latest
 * dialog to check prices, confirmations, polling results, saving and failure texts. A stub process
 * started by stubBase is kept in stub so that stop can end it after the test.
 */
package de.calterel.melaniechat

import android.view.View
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class GenerationTest {
    /**
     * A getter, so the application is looked up again on every use instead of being captured once.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()
    /**
     * Set only by stubBase; it stays null in tests that use a MockWebServer instead.
     */
    private var stub: Process? = null

    /**
     * Runs after every test; the ?. skips tests that never started a stub process.
     */
    @After fun stop() { stub?.destroy() }

    /**
     * Passing key = null leaves whatever key is already stored, and in a fresh test that means no
     * key at all; any other key is stored through KeyCrypt.encrypt.
     */
    private fun pointAt(base: String, key: String? = "sk-or-video") {
        Store.setSetting(ctx, "openrouter_base", base)
        if (key != null) Store.setSetting(ctx, "openrouter_key", KeyCrypt.encrypt(key))
    }
    /**
     * startStub yields a pair: the process goes into stub for teardown, and the second value is
     * the base address, which gets "/api/v1" appended.
     */
    private fun stubBase() = startStub().also { stub = it.first }.second + "/api/v1"
    private fun status(a: android.app.Activity) = a.findViewById<TextView>(R.id.tvStatus)!!.text.toString()
    /**
     * The cast fails the test when no dialog has been shown yet.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun videoIsPricedConfirmedGeneratedPolledAndSaved() {
        pointAt(stubBase())
        val v = Robolectric.buildActivity(VideoActivity::class.java).setup().get()
        // A status that starts with "Preis:" is the sign that the model list has arrived and a
        // price has been worked out.
        waitFor { status(v).startsWith("Preis:") }
        val models = v.findViewById<Spinner>(R.id.spVideoModel)!!
        assertEquals("Stub Clip — 0,15 $/s", models.adapter.getItem(0))
        val durations = v.findViewById<Spinner>(R.id.spDuration)!!
        assertEquals(listOf("4s", "8s"), (0 until durations.adapter.count).map { durations.adapter.getItem(it) })
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.cbAudio)!!.visibility)
        // The first duration is preselected, so the estimate is 0,15 $/s × 4 s = 0,60 $.
        assertEquals("Preis: 0,15 $/s, mit Ton · 4 s (720p) ≈ 0,60 $", status(v))
        // The trivial waitFor lets the posted selection callback run before the status is read;
        // with 8 s the estimate becomes 0,15 × 8 = 1,20 $.
        durations.setSelection(1); waitFor { true }
        assertEquals("Preis: 0,15 $/s, mit Ton · 8 s (720p) ≈ 1,20 $", status(v))

        v.findViewById<TextView>(R.id.etPrompt)!!.text = "Wellen am Strand"
        v.findViewById<View>(R.id.btnGo)!!.performClick()
        // The confirmation repeats the same estimate, and nothing is generated until its positive
        // button is pressed.
        assertEquals("Stub Clip (0,15 $/s): 8 s in 720p kosten etwa 1,20 $. Starten?", dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The job is polled until done, so this waits with a larger bound than the other steps.
        advanceUntil(2000) { status(v).startsWith("Fertig") }
        // The finished status reports the cost and the duration of the clip.
        assertEquals("Fertig! ca. 1,20 $ (8s)", status(v))
        v.findViewById<View>(R.id.btnDownload)!!.performClick()
        waitFor { status(v).startsWith("Gespeichert: Movies/MelanieChat/video_") }
    }

    @Test
    fun videoErrorPaths() {
        // No key is stored in this fresh test, so the screen says so on open, and pressing Go only
        // changes the message.
        val v0 = Robolectric.buildActivity(VideoActivity::class.java).setup().get()
        assertEquals(ctx.getString(R.string.vid_no_key), status(v0))
        v0.findViewById<View>(R.id.btnGo)!!.performClick()
        assertEquals(ctx.getString(R.string.vid_need_key), status(v0))

        val server = MockWebServer().apply { start() }
        pointAt(server.url("/api/v1").toString())
        // A single model with one SKU price and the single duration 4. It is queued before the
        // activity is built because the screen asks for the list during setup.
        server.enqueue(MockResponse().setBody("""{"data":[{"id":"m/a","name":"A","pricing_skus":{"s":"0.05"},"supported_durations":[4]}]}"""))
        val v = Robolectric.buildActivity(VideoActivity::class.java).setup().get()
        waitFor { status(v).startsWith("Preis:") }
        v.findViewById<View>(R.id.btnGo)!!.performClick()
        // With an empty prompt, Go stops at this message.
        assertEquals(ctx.getString(R.string.vid_need_prompt), status(v))
        v.findViewById<TextView>(R.id.etPrompt)!!.text = "Ein Hund"
        // Replies are served in queue order, one per request. Go becoming enabled again marks the
        // end of a run, and the status at that point is returned.
        fun run(vararg replies: MockResponse): String {
            replies.forEach { server.enqueue(it) }
            v.findViewById<View>(R.id.btnGo)!!.performClick()
            advanceUntil(5000) { v.findViewById<View>(R.id.btnGo)!!.isEnabled }
            return status(v)
        }
        // An HTTP error reply is shown with its code and its raw body.
        assertEquals("Fehler: HTTP 402: {\"error\":\"Guthaben leer\"}", run(MockResponse().setResponseCode(402).setBody("""{"error":"Guthaben leer"}""")))
        // A submit reply without polling_url fails with org.json's missing-key message.
        assertEquals("Fehler: No value for polling_url", run(MockResponse().setBody("""{"id":"j1"}""")))
        // The polling URL points back at the same server, so the poll consumes the next queued
        // reply.
        val poll = server.url("/api/v1/videos/j2").toString()
        assertEquals("Fehlgeschlagen: Inhalt abgelehnt", run(MockResponse().setBody("""{"polling_url":"$poll"}"""),
            MockResponse().setBody("""{"status":"failed","error":"Inhalt abgelehnt"}""")))
        // Any other final status is reported by name after "Auftrag:".
        assertEquals("Auftrag: expired", run(MockResponse().setBody("""{"polling_url":"$poll"}"""), MockResponse().setBody("""{"status":"expired"}""")))
        server.shutdown()
    }

    @Test
    fun cloudImageListsLivePricesAsksFromTenCentsShowsAndSaves() {
        pointAt(stubBase())
        val a = Robolectric.buildActivity(ImageActivity::class.java).setup().get()
        val models = a.findViewById<Spinner>(R.id.spCloudModel)!!
        // Three entries mean the live price list from the stub has replaced the initial one.
        waitFor { models.adapter.count == 3 }
        assertEquals(listOf("⚡ Sketch — gratis", "Paint — ab 0,04 $", "Photo — ab 0,12 $"), (0 until 3).map { models.adapter.getItem(it) })
        a.findViewById<Spinner>(R.id.spMode)!!.setSelection(1)
        models.setSelection(2); waitFor { true }
        a.findViewById<TextView>(R.id.etPrompt)!!.text = "Leuchtturm"
        a.findViewById<View>(R.id.btnGo)!!.performClick()
        // A model listed at 0,12 $ asks for confirmation first, while the 0,04 $ model below goes
        // straight ahead.
        assertEquals("Photo — ab 0,12 $ kostet etwa 0,12 $ pro Bild. Trotzdem erzeugen?", dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Closed without confirming, so the test can switch to the cheaper model.
        dialog().dismiss()
        models.setSelection(1); waitFor { true }
        a.findViewById<View>(R.id.btnGo)!!.performClick()
        waitFor { status(a).startsWith("Fertig") }
        // The status shows the amount actually charged, 0,020 $, not the listed 0,04 $.
        assertEquals("Fertig · tatsächlich 0,020 $", status(a))
        assertNotNull(a.findViewById<ImageView>(R.id.ivResult)!!.drawable)
        a.findViewById<View>(R.id.btnDownload)!!.performClick()
        waitFor { status(a).startsWith("Gespeichert: Pictures/MelanieChat/bild_") }
    }

    @Test
    fun cloudImageErrorPaths() {
        val server = MockWebServer().apply { start() }
        pointAt(server.url("/api/v1").toString())
        server.enqueue(MockResponse().setResponseCode(500)) // model list: the built-in list stays
        val a = Robolectric.buildActivity(ImageActivity::class.java).setup().get()
        a.findViewById<Spinner>(R.id.spMode)!!.setSelection(1)
        a.findViewById<TextView>(R.id.etPrompt)!!.text = "Wald"
        // The failed model list request must be served before the first run queues its reply;
        // otherwise that reply would answer the list request. The sleep and the flush let the
        // failed list be handled first.
        waitFor { server.requestCount >= 1 }
        Thread.sleep(200); waitFor { true }
        fun run(reply: MockResponse): String {
            server.enqueue(reply)
            a.findViewById<View>(R.id.btnGo)!!.performClick()
            // Go being enabled again and the status no longer starting with "GPT" together mark
            // the end of a run in this test.
            waitFor { a.findViewById<View>(R.id.btnGo)!!.isEnabled && !status(a).startsWith("GPT") }
            return status(a)
        }
        // Here the error text is taken from error.message, which is nested in the reply body.
        assertEquals("Fehlgeschlagen: Guthaben leer", run(MockResponse().setResponseCode(402).setBody("""{"error":{"message":"Guthaben leer"}}""")))
        // A result that carries only a url and no image data counts as a failure and names that
        // URL.
        assertEquals("Fehlgeschlagen: https://img.example/x.png", run(MockResponse().setBody("""{"data":[{"url":"https://img.example/x.png"}]}""")))
        assertEquals("Fehlgeschlagen: kein Bild im Antwort-Paket", run(MockResponse().setBody("""{"data":[]}""")))
        // saving fails in the gallery and in the app's folder: the screen says so and stays up
        run(MockResponse().setBody("""{"data":[{"b64_json":"$PNG"}]}"""))
        // The gallery row with id 1 is the one this test expects the first image insert to get;
        // its output stream throws, so the gallery write fails.
        val first = android.content.ContentUris.withAppendedId(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1)
        shadowOf(a.contentResolver).registerOutputStreamSupplier(first) { throw IllegalStateException("Speicher voll") }
        // A plain file takes the name of the app's picture folder, so the fallback cannot create
        // that folder either.
        File(a.getExternalFilesDir("Pictures"), "MelanieChat").writeText("kein Ordner")
        a.findViewById<View>(R.id.btnDownload)!!.performClick()
        waitFor { status(a).startsWith("Fehlgeschlagen: ") }
        server.shutdown()
    }

    @Test
    fun localImageRunsSdCliThroughTheServiceOrExplainsLowMemory() {
        val models = ctx.getExternalFilesDir("models")!!
        nativeZip(File(models, SdEngine.NATIVE_ZIP), "sd-cli", "FakeSdCli.java", padding = 15_100_000)
        sparseModel(SdEngine.modelFile(ctx), 1_100_000_000L)
        setMemory(freeGb = 1.0)
        val a = Robolectric.buildActivity(ImageActivity::class.java).setup().get()
        assertTrue(status(a).startsWith("Bereit\nRAM: 1,0 GB frei von 8,0 GB"))
        a.findViewById<TextView>(R.id.etPrompt)!!.text = "Berg im Nebel"
        a.findViewById<View>(R.id.btnGo)!!.performClick()
        // With 1 GB free, Go brings up the low-memory dialog instead of starting generation.
        advanceUntil(300) { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(ctx.getString(R.string.img_ram_title), dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())

        // Free memory is raised before the retry, so the memory check passes this time.
        setMemory(freeGb = 4.0)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick() // retry
        advanceUntil(300) { shadowOf(ctx).peekNextStartedService() != null }
        val started = shadowOf(ctx).nextStartedService
        assertEquals(SdGenService::class.java.name, started.component!!.className)
        // Robolectric only records started services, so the test builds SdGenService from the
        // captured intent and runs its start command itself.
        Robolectric.buildService(SdGenService::class.java, started).create().startCommand(0, 1)
        waitFor(60_000) { status(a) == ctx.getString(R.string.img_done) }
        assertNotNull(a.findViewById<ImageView>(R.id.ivResult)!!.drawable)
        // The progress lines from the command-line tool end up in OdLog.
        assertTrue(OdLog.read(ctx).contains("step 20 / 20"))
    }
}
