/*
 * Exercises `MainActivity`'s menus and dialogs under Robolectric: the features list, licence locks
 * and upgrade, chat list, cleanup, update check, onboarding and the device AI crash lock. State is
 * set up and checked through `Store` settings. Menu items are addressed as `Menu.FIRST` plus an
 * offset, and dialog entries are picked by position from the newest `AlertDialog`. `start` marks
 * onboarding done first, since a first start otherwise opens `OnboardingActivity`, as the
 * onboarding test shows.
 */
package de.calterel.melaniechat

import android.speech.tts.Voice
import android.view.Menu
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.util.Locale
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DialogsTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    private fun start(): MainActivity {
        Store.setSetting(ctx, "onboarding_done", "true")
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun message(d: AlertDialog = dialog()) = d.findViewById<TextView>(android.R.id.message)?.text?.toString()
    /**
     * Reads every entry of the newest dialog's list as shown text, so tests can compare order and
     * labels.
     */
    private fun items(d: AlertDialog = dialog()) = (0 until d.listView.adapter.count).map { d.listView.adapter.getItem(it).toString() }
    private fun pick(i: Int, d: AlertDialog = dialog()) { d.listView.performItemClick(null, i, i.toLong()); waitFor { true } }
    /**
     * Opens the features dialog and picks the entry whose text matches the given string resource,
     * so tests do not depend on its position.
     */
    private fun feature(main: MainActivity, label: Int) {
        shadowOf(main).clickMenuItem(Menu.FIRST + 2)
        pick(items().indexOf(ctx.getString(label)))
    }
    /**
     * Moves the first trial use eight days back, in seconds since the epoch, which ends the trial.
     */
    private fun endTrial() = Store.setSetting(ctx, "trial_first", (System.currentTimeMillis() / 1000 - 8 * 86400).toString())

    @Test
    fun featuresDialogRunsEachHandler() {
        val main = start()
        shadowOf(main).clickMenuItem(Menu.FIRST + 2)
        assertEquals(listOf("Letzte Antwort vorlesen", "Antworten automatisch vorlesen", "Automatisch senden", "Websuche",
            "Stimme wählen", "Video erzeugen", "Auto-Dialog", "Ohne Internet"), items())
        dialog().dismiss()
        feature(main, R.string.chat_websearch)
        // Each pick flips `websearch` between "true" and "false"; switching it on confirms with a
        // toast.
        assertEquals("true", Store.getSettings(ctx).optString("websearch"))
        assertEquals(ctx.getString(R.string.chat_websearch_on), ShadowToast.getTextOfLatestToast())
        feature(main, R.string.chat_websearch)
        assertEquals("false", Store.getSettings(ctx).optString("websearch"))
        feature(main, R.string.chat_tts_auto)
        assertEquals("true", Store.getSettings(ctx).optString("tts_auto"))
        feature(main, R.string.chat_autodialog_title)
        pick(2)
        // Entry 2 of the auto-dialog choices stores 5 rounds.
        assertEquals("5", Store.getSettings(ctx).optString("auto_rounds"))
        // read aloud: the newest assistant reply with text
        feature(main, R.string.chat_read_last)
        assertEquals(ctx.getString(R.string.chat_nothing_to_read), ShadowToast.getTextOfLatestToast())
        main.chat.messages.add(Msg("assistant", "Erste")); main.chat.messages.add(Msg("assistant", "Zweite"))
        feature(main, R.string.chat_read_last)
        assertEquals("Zweite", shadowOf(main.tts).lastSpokenText)
        // voices sorted by name; the choice is kept
        ShadowTextToSpeech.addVoice(Voice("de-x-b", Locale.GERMAN, 400, 200, false, emptySet()))
        ShadowTextToSpeech.addVoice(Voice("de-x-a", Locale.GERMAN, 400, 200, false, emptySet()))
        feature(main, R.string.chat_voice_choose)
        // The voices were added in the order b then a, but are listed a then b.
        assertEquals(listOf("de-x-a", "de-x-b"), items())
        pick(1)
        assertEquals("de-x-b", Store.getSettings(ctx).optString("tts_voice"))
        feature(main, R.string.chat_video_gen)
        assertEquals(VideoActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // without internet: no model on the device yet, so the download is offered
        feature(main, R.string.chat_od_switch)
        assertEquals(ctx.getString(R.string.chat_offline_title), dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
    }

    @Test
    fun lockedFeatureShowsUpgradeAndKeepsItsSetting() {
        // web search and reading aloud, switched on in the trial, work there and end with it
        val models = mutableListOf<String>()
        // The model field of every chat request is recorded, and each answer names its running
        // count, so "Antwort 1" marks the first answer.
        val server = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = if (request.path == "/v1/models") MockResponse().setBody(MODELS_JSON)
                    else synchronized(models) { models += JSONObject(request.body.readUtf8()).getString("model"); MockResponse().setBody(sse("Antwort ${models.size}")) }
            }
            start()
        }
        // Uses the openrouter kind, with web search and auto reading switched on before start.
        prepareApp(server.url("/v1").toString(), kind = "openrouter")
        Store.setSetting(ctx, "websearch", "true")
        Store.setSetting(ctx, "tts_auto", "true")
        val main = start()
        waitFor { main.models.isNotEmpty() }
        fun send() { main.b.etInput.setText("Hallo"); main.b.btnSend.performClick(); waitFor { main.b.btnSend.visibility == View.VISIBLE } }
        send()
        endTrial()
        send()
        // In the trial, web search adds ":online" to the model id. After `endTrial` the same
        // setting is ignored and the plain id is sent.
        assertEquals(listOf(main.chat.model + ":online", main.chat.model), models)
        // Only the trial answer, "Antwort 1", was read aloud; the second answer was not.
        assertEquals("Antwort 1", shadowOf(main.tts).lastSpokenText)
        server.shutdown()
        // Locked features now open the upgrade note instead of acting, and the stored `websearch`
        // value stays "true".
        feature(main, R.string.chat_websearch)
        assertEquals(ctx.getString(R.string.chat_pro_note), message())
        assertEquals("true", Store.getSettings(ctx).optString("websearch"))
        dialog().dismiss()
        feature(main, R.string.chat_video_gen)
        assertEquals(ctx.getString(R.string.chat_pro_note), message())
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun upgradeKeyIsCheckedAndRefusedWithoutTheLicenceServer() {
        val main = start()
        // The text given to `showUpgradeDialog` becomes the dialog message.
        main.showUpgradeDialog("Hinweis")
        assertEquals("Hinweis", message())
        fun activate(key: String) {
            val dl = dialog()
            findEdit(dl.window!!.decorView as android.view.ViewGroup).setText(key)
            dl.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        // A short key is refused by the format check with its own toast.
        activate("kurz")
        waitFor { ShadowToast.getTextOfLatestToast() == ctx.getString(R.string.lic_key_format) }
        main.showUpgradeDialog("Hinweis")
        // A key of four groups of four letters passes the format check. With no licence server
        // reachable, activation fails and Pro stays off.
        activate("abcd-efgh-ijkl-mnop")
        waitFor { ShadowToast.getTextOfLatestToast() == ctx.getString(R.string.lic_server_unreachable) }
        assertFalse(License.isPro(ctx))
    }

    @Test
    fun graceExpiredAtStartShowsTheUpgradeDialog() {
        // `last_ok` set 31 days back, in seconds, is past the grace period, so the grace dialog
        // shows at start.
        Store.setSetting(ctx, "last_ok", (System.currentTimeMillis() / 1000 - 31 * 86400).toString())
        start()
        waitFor { ShadowDialog.getLatestDialog() != null && message() == ctx.getString(R.string.chat_grace_expired) }
    }

    @Test
    fun chatListOrdersPinnedFirstOpensPinsRenamesAndDeletes() {
        val now = System.currentTimeMillis()
        // Updated times: "Neu" now, "Alt" one second back, and "Fest" five seconds back but
        // pinned.
        Store.saveChats(ctx, listOf(Chat(title = "Alt", updated = now - 1000), Chat(title = "Fest", updated = now - 5000, pinned = true), Chat(title = "Neu", updated = now)))
        val main = start()
        // Start opens the most recently updated chat, even though another chat is pinned.
        assertEquals("Neu", main.chat.title)
        shadowOf(main).clickMenuItem(Menu.FIRST + 1)
        // Pinned chats come first, marked with a pin, and the rest follow newest first.
        assertEquals(listOf("📌 Fest", "Neu", "Alt"), items())
        pick(2)
        assertEquals("Alt", main.chat.title)
        shadowOf(main).clickMenuItem(Menu.FIRST + 1)
        // A long press on row 2 opens that row's actions: 0 pin, 1 rename, 2 delete, as the picks
        // below use them.
        dialog().listView.onItemLongClickListener.onItemLongClick(dialog().listView, null, 2, 2)
        pick(0) // pin "Alt"
        shadowOf(main).clickMenuItem(Menu.FIRST + 1)
        // Both chats are pinned now and ordered among themselves newest first, so "Alt" comes
        // before "Fest".
        assertEquals(listOf("📌 Alt", "📌 Fest", "Neu"), items())
        dialog().listView.onItemLongClickListener.onItemLongClick(dialog().listView, null, 2, 2)
        pick(1) // rename "Neu"
        findEdit(dialog().window!!.decorView as android.view.ViewGroup).setText("Umbenannt")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(main).clickMenuItem(Menu.FIRST + 1)
        dialog().listView.onItemLongClickListener.onItemLongClick(dialog().listView, null, 0, 0)
        // Deleting the open chat switches the activity to another chat.
        pick(2) // delete the open chat "Alt"
        assertEquals(listOf("Fest", "Umbenannt"), Store.loadChats(ctx).map { it.title }.sorted())
        assertFalse(main.chat.title == "Alt")
        // `Menu.FIRST` starts a new empty chat and puts it at the front of the list.
        shadowOf(main).clickMenuItem(Menu.FIRST)
        assertTrue(main.chat.messages.isEmpty() && main.chats.first() === main.chat)
    }

    @Test
    fun cleanupCountsCutoffsAndDeletes() {
        val day = 86_400_000L
        val now = System.currentTimeMillis()
        fun msg() = mutableListOf(Msg("user", "x"), Msg("assistant", "y"))
        // Ages: A is 8 days old, B 31 days, C from today, and an empty chat 6 days old.
        Store.saveChats(ctx, listOf(Chat(title = "A", updated = now - 8 * day, messages = msg()), Chat(title = "B", updated = now - 31 * day, messages = msg()),
            Chat(title = "C", updated = now, messages = msg()), Chat(title = "Neuer Chat", updated = now - 6 * day)))
        val main = start()
        shadowOf(main).clickMenuItem(Menu.FIRST + 4)
        // Counts: over 7 days are A and B, over 30 days only B, one chat has no messages, and
        // there are four in all.
        assertEquals(listOf("Älter als 7 Tage (2)", "Älter als 30 Tage (1)", "Leere Chats (1)", "Alle Chats (4)"), items())
        // Option 1 removes B only.
        pick(1)
        assertEquals(listOf("A", "C", "Neuer Chat"), Store.loadChats(ctx).map { it.title }.sorted())
        assertEquals("1 Chats gelöscht", ShadowToast.getTextOfLatestToast())
        shadowOf(main).clickMenuItem(Menu.FIRST + 4)
        // Nothing is left that is over 30 days old, so the same option only reports that.
        pick(1)
        assertEquals(ctx.getString(R.string.chat_cleanup_nothing), ShadowToast.getTextOfLatestToast())
        shadowOf(main).clickMenuItem(Menu.FIRST + 4)
        // Option 2 removes the chat without messages.
        pick(2)
        assertEquals(listOf("A", "C"), Store.loadChats(ctx).map { it.title }.sorted())
        shadowOf(main).clickMenuItem(Menu.FIRST + 4)
        // Option 0 then removes A, leaving only C.
        pick(0)
        assertEquals(listOf("C"), Store.loadChats(ctx).map { it.title })
    }

    @Test
    fun updateCheckOffersNewerRemembersLaterAndKnowsTheLatest() {
        val server = MockWebServer().apply { start() }
        val main = start()
        main.updateUrl = server.url("/update.json").toString()
        fun check(manual: Boolean, versionCode: Int) {
            // Each check gets its own queued reply carrying the version code under test.
            server.enqueue(MockResponse().setBody("""{"version_code":$versionCode,"notes":"Neu: Videos","url":"${server.url("/app.apk")}"}"""))
            // Reset so that any dialog found afterwards belongs to this check.
            ShadowDialog.reset()
            if (manual) shadowOf(main).clickMenuItem(Menu.FIRST + 6)
            else kotlinx.coroutines.runBlocking { runUpdateCheck(main, false) }
            waitFor { server.requestCount > 0 }
            Thread.sleep(300); waitFor { true }
        }
        check(true, 1)
        // Version code 1 counts as current, so a manual check reports it in a toast.
        waitFor { ShadowToast.getTextOfLatestToast() == ctx.getString(R.string.chat_update_latest) }
        check(true, 2)
        waitFor { ShadowDialog.getLatestDialog() != null }
        assertEquals("Eine neue Version ist da.\n\nNeu: Videos", message())
        // The negative button remembers version 2 as dismissed.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        waitFor { Store.getSettings(ctx).optInt("dismissed_update") == 2 }
        // An automatic check for the dismissed version shows no dialog, but a higher version, 3,
        // does.
        check(false, 2)
        assertNull(ShadowDialog.getLatestDialog())
        check(false, 3)
        waitFor { ShadowDialog.getLatestDialog() != null }
        // Accepting starts the download, confirmed by a toast.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == ctx.getString(R.string.misc_update_toast) }
        assertEquals(1, Store.getSettings(ctx).optInt("upd_dl_ver"))
        server.shutdown()
    }

    @Test
    fun onboardingPagesThroughOrSkipsAndIsShownOnlyUntilDone() {
        // Without `onboarding_done` the first start launches `OnboardingActivity`, and its intent
        // is reused to build that activity.
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val onb = Robolectric.buildActivity(OnboardingActivity::class.java, shadowOf(first).nextStartedActivity).setup().get()
        val next = onb.findViewById<TextView>(R.id.btnNext)!!
        assertEquals("Willkommen", onb.findViewById<TextView>(R.id.tvTitle)!!.text.toString())
        // Two taps reach the third and last page: the button text changes and skip is hidden.
        next.performClick(); next.performClick()
        assertEquals("Los geht's", next.text.toString())
        assertEquals(View.GONE, onb.findViewById<View>(R.id.tvSkip)!!.visibility)
        // Reaching the last page does not yet mark onboarding done; only the final tap does.
        assertEquals("", Store.getSettings(ctx).optString("onboarding_done"))
        next.performClick()
        assertTrue(onb.isFinishing)
        assertEquals("true", Store.getSettings(ctx).optString("onboarding_done"))
        // Once onboarding is done, a new `MainActivity` starts no activity.
        assertNull(shadowOf(Robolectric.buildActivity(MainActivity::class.java).setup().get()).nextStartedActivity)
        // skip on the first page finishes as well
        Store.setSetting(ctx, "onboarding_done", "")
        val skip = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        skip.findViewById<View>(R.id.tvSkip)!!.performClick()
        assertTrue(skip.isFinishing)
        assertEquals("true", Store.getSettings(ctx).optString("onboarding_done"))
    }

    @Test
    fun aCrashDuringTheLastTwoRunsLocksTheDeviceAiAtStart() {
        // A run still flagged as running plus one stored crash is enough for the start to disable
        // the device AI and say so in a toast.
        ctx.getSharedPreferences("od_watchdog", 0).edit().putBoolean("running", true).putInt("crashes", 1).apply()
        start()
        assertTrue(ShadowToast.showedToast(ctx.getString(R.string.chat_device_ai_crash)))
        assertTrue(OnDeviceEngine.isCrashDisabled(ctx))
    }
}
