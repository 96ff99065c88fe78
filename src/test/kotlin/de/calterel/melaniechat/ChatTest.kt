/*
 * Drives `MainActivity` under Robolectric against a `MockWebServer` that plays the chat API. The
 * server serves a model list, a PNG and streamed chat replies, records every chat request body in
 * `chatBodies`, and answers with whatever `chatReply` currently builds. `start` installs the
 * dispatcher and starts the server before each test; `openChat` then builds the activity and waits
 * for the model list. The helpers click the real views to send text or attach files, so each test
 * goes through the same paths a user would.
 */
package de.calterel.melaniechat

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.Menu
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.android.material.chip.Chip
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import java.io.File
import java.util.Date
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    /**
     * JUnit makes a new `ChatTest` for each test, so each test gets its own server, body list and
     * default reply.
     */
    private val server = MockWebServer()
    private val ctx get() = RuntimeEnvironment.getApplication()
    /**
     * Filled on the server's dispatch thread, hence the synchronized add. The tests read it after
     * `sendText` has waited for the answer to end.
     */
    private val chatBodies = mutableListOf<JSONObject>()
    /**
     * Tests replace this before sending to change the reply. The default streams "Hallo " and
     * "Welt", which the app joins to "Hallo Welt".
     */
    private var chatReply: () -> MockResponse = { MockResponse().setBody(sse("Hallo ", "Welt")) }

    @Before fun start() {
        server.dispatcher = object : Dispatcher() {
            // Chat bodies are recorded before `chatReply` runs, so a request answered with an
            // error still counts in `chatBodies`.
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/v1/models" -> MockResponse().setBody(MODELS_JSON)
                "/img.png" -> MockResponse().setBody(okio.Buffer().write(android.util.Base64.decode(PNG, 0)))
                "/v1/chat/completions" -> { synchronized(chatBodies) { chatBodies += JSONObject(request.body.readUtf8()) }; chatReply() }
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start()
    }

    @After fun stop() = server.shutdown()

    private fun openChat(): MainActivity {
        // The profile points at this server's `/v1` base, so model loading hits `/v1/models`; the
        // wait ends once that list has arrived.
        prepareApp(server.url("/v1").toString())
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { main.models.isNotEmpty() }
        return main
    }

    private fun sendText(main: MainActivity, text: String) {
        main.b.etInput.setText(text)
        main.b.btnSend.performClick()
        // While an answer streams, `btnAbort` is shown, as the abort test checks. When the input
        // is refused, `btnSend` never goes away and the wait ends at once.
        waitFor { main.b.btnSend.visibility == View.VISIBLE }
    }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Picks a document through btnAttach as a user would, answering the system picker with uri. */
    private fun attach(main: MainActivity, item: Int, uri: Uri) {
        main.b.btnAttach.performClick()
        // In the attach dialog, item 0 picks an image and item 1 a file, as the tests use them.
        latestDialog().listView.performItemClick(null, item, item.toLong())
        // The click starts a picker for result. Answering that same intent with `RESULT_OK` and
        // `uri` as data is what the activity would get back from the system.
        val req = shadowOf(main).nextStartedActivityForResult
        shadowOf(main).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun tempFile(name: String, bytes: ByteArray) = File(ctx.cacheDir, name).apply { writeBytes(bytes) }

    @Test
    fun sendJoinsFileAndImageStreamsAnswerAndKeepsCostTokensAndImages() {
        val png = PNG
        val http = server.url("/img.png")
        chatReply = { MockResponse().setBody(sse("Hallo ", "Welt",
            extra = ",\"images\":[{\"type\":\"image_url\",\"image_url\":{\"url\":\"data:image/png;base64,$png\"}},{\"image_url\":\"$http\"}]")) }
        val main = openChat()
        assertEquals("acme/mini:free", main.chat.model) // free models first
        attach(main, 1, Uri.fromFile(tempFile("notes.txt", "Einkaufsliste: Milch".toByteArray())))
        attach(main, 0, Uri.fromFile(tempFile("pic.png", android.util.Base64.decode(png, 0))))
        // The two attachments show up as children of the preview bar, one per file, before
        // anything is sent.
        waitFor { main.b.attachPreviewBar.childCount == 2 }
        sendText(main, "Fasse zusammen")

        // `single()` also checks that exactly one chat request went out. Message 0 is the user
        // turn, and its content is an array of a text part and an image part.
        val user = chatBodies.single().getJSONArray("messages").getJSONObject(0).getJSONArray("content")
        // The file block comes first: 【Datei: name】, a newline, the file text, a blank line, then
        // the typed text.
        assertEquals("【Datei: notes.txt】\nEinkaufsliste: Milch\n\nFasse zusammen", user.getJSONObject(0).getString("text"))
        // The attached PNG is sent as a JPEG data URL, so the app re-encodes images before
        // sending.
        assertTrue(user.getJSONObject(1).getJSONObject("image_url").getString("url").startsWith("data:image/jpeg;base64,"))
        assertEquals(View.GONE, main.b.attachPreviewBar.visibility)
        val asst = main.chat.messages.last()
        assertEquals("Hallo Welt", asst.content)
        // Cost and token count come from the one streamed reply of this test, so the chat total
        // below equals this answer's cost.
        assertEquals(0.0021, asst.cost, 1e-9)
        assertEquals(15, asst.tokens)
        // Both reply images are kept as given and in order: the data URL unchanged, and the http
        // URL as a link to this server's `/img.png`.
        assertEquals(listOf("data:image/png;base64,$png", "$http"), asst.attachments.map { it.data })
        assertEquals(0.0021, main.chat.totalCost, 1e-9)
        assertTrue(File(ctx.filesDir, "chats.json").readText().contains("Hallo Welt"))
        waitFor { visibleTexts(main.b.rvChat).any { it.contains("15 Tokens") } }

        // tapping an image in the answer saves it: a data: URL as it is, an http one downloaded
        val images = main.b.rvChat.getChildAt(1).findViewById<android.widget.LinearLayout>(R.id.imgContainer)!!
        for (i in 0..1) {
            // Resetting the toast history each round makes the wait see only the toast caused by
            // this tap.
            ShadowToast.reset()
            (images.getChildAt(i) as ImageView).performClick()
            waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("Gespeichert: Pictures/MelanieChat/bild_") == true }
        }
    }

    @Test
    fun abortCancelsARunningAnswerAndLeavesTheAppUsable() {
        // Forty words throttled to 64 bytes per 200 ms make the stream last long enough to press
        // abort after the first word arrives.
        chatReply = { MockResponse().setBody(sse(*Array(40) { "Wort$it " })).throttleBody(64, 200, TimeUnit.MILLISECONDS) }
        val main = openChat()
        main.b.etInput.setText("Erzähl lange")
        main.b.btnSend.performClick()
        waitFor { main.chat.messages.last().content.startsWith("Wort0") }
        assertEquals(View.VISIBLE, main.b.btnAbort.visibility)
        main.b.btnAbort.performClick()
        waitFor { main.b.btnSend.visibility == View.VISIBLE }
        val partial = main.chat.messages.last().content
        // The partial text stays in the chat: it starts with the first word but never reached the
        // last one, Wort39.
        assertTrue(partial.startsWith("Wort0") && !partial.contains("Wort39"))
    }

    @Test
    fun emptyInputSendsNothingAndAnHttpErrorIsShownInTheChat() {
        chatReply = { MockResponse().setResponseCode(500).setBody("""{"error":"overloaded"}""") }
        val main = openChat()
        sendText(main, "   ")
        assertTrue(main.chat.messages.isEmpty())
        sendText(main, "Hallo?")
        // An HTTP error becomes the assistant's text: a warning sign, the status code and the raw
        // response body.
        assertEquals("⚠️ HTTP 500: {\"error\":\"overloaded\"}", main.chat.messages.last().content)
        chatReply = { MockResponse().setBody(sse("Wieder da")) }
        sendText(main, "Noch mal")
        assertEquals("Wieder da", main.chat.messages.last().content)
        // the failed answer is not sent back as history
        assertEquals(2, chatBodies.last().getJSONArray("messages").length())
    }

    @Test
    fun licenceRuleHoldsOnEverySend() {
        val main = openChat()
        val today = Date().toString().take(10)
        // Setting the first trial use eight days back, in seconds, puts the trial behind. Setting
        // `free_day` to today's first ten `Date.toString` characters keeps the stored count of 9
        // for today.
        Store.setSetting(ctx, "trial_first", (System.currentTimeMillis() / 1000 - 8 * 86400).toString())
        Store.setSetting(ctx, "free_day", today)
        Store.setSetting(ctx, "free_count", "9")
        // Nine used plus this send makes ten and `freeLeftToday` drops to 0, so the daily free
        // limit here is ten sends.
        sendText(main, "Eins")
        assertEquals(1, chatBodies.size)
        assertEquals(0, License.freeLeftToday(ctx))
        sendText(main, "Zwei")
        assertEquals(1, chatBodies.size)
        val dlg = latestDialog()
        assertEquals(ctx.getString(R.string.chat_free_quota_used), dlg.findViewById<TextView>(android.R.id.message)!!.text.toString())
        Store.setSetting(ctx, "lic_status", "active") // paid, as after a real activation
        sendText(main, "Drei")
        assertEquals(2, chatBodies.size)
        assertEquals(10, Store.getSettings(ctx).optInt("free_count"))
    }

    @Test
    fun profileSwitchReloadsModelsAndPickerSearchesAndKeepsFavouritesFirst() {
        val other = MockWebServer().apply {
            enqueue(MockResponse().setBody("""{"data":[{"id":"zeta/one","name":"Zeta One"}]}"""))
            start()
        }
        val main = openChat()
        val p2 = Profile(name = "Zweiter", baseUrl = other.url("/v1/").toString(), kind = "custom")
        // The new profile must be saved and the spinner refreshed before it can be selected by
        // index.
        main.profiles.add(p2); Store.saveProfiles(ctx, main.profiles); main.refreshProfileSpinner()
        main.b.spProfile.setSelection(main.profiles.indexOf(p2))
        waitFor { main.models.map { it.id } == listOf("zeta/one") }
        assertEquals(p2.id, main.chat.profileId)
        assertEquals("/v1/models", other.takeRequest().path) // the trailing slash is trimmed
        other.shutdown()

        main.b.spProfile.setSelection(0)
        waitFor { main.models.size == 2 }
        main.b.spModel.performClick()
        var lv = findList(latestDialog().window!!.decorView as android.view.ViewGroup)
        // Labels show the name, then either kostenlos for a free model or input and output price
        // per million tokens plus the context size.
        assertEquals(listOf("Acme Mini · kostenlos", "Acme Pro · 2.00 / 4.00 $/1M · 128k Kontext"),
            (0 until lv.adapter.count).map { lv.adapter.getItem(it).toString() })
        // long press makes "Acme Pro" a favourite: it moves to the top, starred
        lv.onItemLongClickListener.onItemLongClick(lv, null, 1, 1)
        assertEquals("acme/pro", main.favorites().single().first)
        // The long press rebuilds the dialog, so the list is looked up again from the newest one.
        lv = findList(latestDialog().window!!.decorView as android.view.ViewGroup)
        assertTrue(lv.adapter.getItem(0).toString().startsWith("★ Acme Pro"))
        // the search filters by name or id
        findEdit(latestDialog().window!!.decorView as android.view.ViewGroup).setText("mini")
        assertEquals(1, lv.adapter.count)
        lv.performItemClick(null, 0, 0)
        assertEquals("acme/mini:free", main.chat.model)
        // Picking sets both the chat's model id and the name shown in `spModel`.
        assertEquals("Acme Mini", main.b.spModel.text.toString())

        // a self-signed certificate is taken from a "local" server only
        val cert = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        val tls = MockWebServer().apply { useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false) }
        tls.enqueue(MockResponse().setBody(MODELS_JSON))
        val url = tls.url("/v1").toString()
        // `fetchModels` is called directly here, without the activity. The same URL and
        // certificate pass with kind local and fail the TLS handshake with kind openai.
        assertEquals(2, ApiClient().fetchModels(Profile(baseUrl = url, kind = "local")).size)
        assertThrows(javax.net.ssl.SSLException::class.java) { ApiClient().fetchModels(Profile(baseUrl = url, kind = "openai")) }
        tls.shutdown()
    }

    @Test
    fun filesAttachAsChipsPdfTextIsReadAndAPdfWithoutTextIsRefused() {
        val main = openChat()
        // PDFBox needs its resources loaded on Android before documents are built.
        PDFBoxResourceLoader.init(ctx)
        val withText = File(ctx.cacheDir, "rechnung.pdf")
        PDDocument().use { d ->
            val page = PDPage(); d.addPage(page)
            // One page with one text line, so extraction should yield "Rechnung 42".
            PDPageContentStream(d, page).use { it.beginText(); it.setFont(PDType1Font.HELVETICA, 12f); it.newLineAtOffset(50f, 700f); it.showText("Rechnung 42"); it.endText() }
            d.save(withText)
        }
        val empty = File(ctx.cacheDir, "scan.pdf")
        PDDocument().use { d -> d.addPage(PDPage()); d.save(empty) }
        attach(main, 1, Uri.fromFile(withText))
        waitFor { main.pendingFiles.size == 1 }
        assertEquals("Rechnung 42", main.pendingFiles[0].second.trim())
        attach(main, 1, Uri.fromFile(empty))
        // Only the first 60 characters of the refusal message are matched.
        waitFor { ShadowToast.getTextOfLatestToast()?.contains(ctx.getString(R.string.misc_not_text_pdf).take(60)) == true }
        assertEquals(1, main.pendingFiles.size)
        // the chip's close icon removes the file
        (main.b.attachPreviewBar.getChildAt(0) as Chip).performCloseIconClick()
        assertTrue(main.pendingFiles.isEmpty())
        assertEquals(View.GONE, main.b.attachPreviewBar.visibility)
        // long texts are clamped, short ones kept
        assertEquals("abc\n[…]", FileHelper.clamp("abcdef", 3))
        assertEquals("abc", FileHelper.clamp("abc", 3))
    }

    @Test
    fun exportWritesTheMarkdownTranscriptToDownloads() {
        val main = openChat()
        sendText(main, "Wie spät ist es?")
        shadowOf(main).clickMenuItem(Menu.FIRST + 3)
        val toast = ShadowToast.getTextOfLatestToast()
        // The file name starts with a fixed prefix and the chat title without its question mark.
        assertTrue(toast, toast.startsWith("In Download gespeichert: MelanieChat_Wie spät ist es_"))
        val written = ctx.contentResolver.openInputStream(Uri.parse("content://media/external/downloads/1"))!!.readBytes().decodeToString()
        // Transcript form: the title as a heading, then each turn under a bold label, Du for the
        // user and the model id for the answer.
        assertEquals("# Wie spät ist es?\n\n**Du:**\n\nWie spät ist es?\n\n**acme/mini:free:**\n\nHallo Welt\n", written)
    }
}
