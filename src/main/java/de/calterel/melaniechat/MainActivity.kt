package de.calterel.melaniechat

import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.util.Base64
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import de.calterel.melaniechat.databinding.ActivityMainBinding
import de.calterel.melaniechat.databinding.ItemMsgAssistantBinding
import de.calterel.melaniechat.databinding.ItemMsgUserBinding
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Chat-Hauptbildschirm: Profile, Modelle, Verlauf, Anhänge, Senden und Menü. */
class MainActivity : AppCompatActivity() {

    lateinit var b: ActivityMainBinding
    val api = ApiClient()
    var profiles: MutableList<Profile> = mutableListOf()
    var chats: MutableList<Chat> = mutableListOf()
    lateinit var chat: Chat
    var models: List<ModelInfo> = emptyList()
    val adapter = MsgAdapter()
    var tts: TextToSpeech? = null
    var updateUrl = "https://chatapp.example/update.json"
    /** Angehängte Dateien: (Name, Text, ursprüngliche Länge). */
    val pendingFiles = mutableListOf<Triple<String, String, Int>>()
    /** Angehängte Bilder als data:-URL. */
    val pendingImages = mutableListOf<String>()
    private var sending = false
    /** Stand von chats.json (Änderungszeit und Länge) beim Verlassen dieses Bildschirms; null, solange er vorn ist. */
    private var chatsSeen: String? = null

    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) lifecycleScope.launch {
            try {
                pendingImages += withContext(Dispatchers.IO) { MediaHelper.uriToDataUrl(this@MainActivity, uri) }
                updateAttachPreview()
            } catch (e: Exception) {
                Toast.makeText(this@MainActivity, getString(R.string.chat_image_read_failed, e.message), Toast.LENGTH_LONG).show()
            }
        }
    }
    private val pickDoc = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) lifecycleScope.launch { pickFile(uri) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Store.getSettings(this).optString("onboarding_done") != "true")
            startActivity(Intent(this, OnboardingActivity::class.java))
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)
        profiles = Store.loadProfiles(this)
        chats = Store.loadChats(this)
        sortChatsByRecency(chats)
        chat = chats.firstOrNull() ?: newChat()
        b.rvChat.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        b.rvChat.adapter = adapter
        b.btnSend.setOnClickListener { send() }
        b.btnAbort.setOnClickListener { api.cancelStreaming(); OnDeviceEngine.cancelled = true }
        b.btnAttach.setOnClickListener {
            AlertDialog.Builder(this).setItems(arrayOf(getString(R.string.chat_attach_image_desc), getString(R.string.chat_attach_file_desc))) { _, w ->
                if (w == 0) pickImage.launch("image/*") else pickDoc.launch("*/*")
            }.show()
        }
        b.spModel.setOnClickListener { showModelPicker() }
        b.spProfile.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                val prof = profiles.getOrNull(pos) ?: return
                if (prof.id == chat.profileId) return
                chat.profileId = prof.id
                loadModels()
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }
        tts = TextToSpeech(this) { st -> if (st != TextToSpeech.SUCCESS) tts = null }
        if (OnDeviceEngine.watchdogOnStart(this))
            Toast.makeText(this, getString(R.string.chat_device_ai_crash), Toast.LENGTH_LONG).show()
        OnDeviceEngine.cleanupOldModels(this)
        UpdateDownloader.cleanupAfterUpdate(this)
        lifecycleScope.launch {
            if (withContext(Dispatchers.IO) { License.checkOnline(this@MainActivity) } == "grace_expired") showGraceExpired()
            runUpdateCheck(this@MainActivity, false)
        }
        openChat(chat)
    }

    override fun onPause() {
        super.onPause()
        chatsSeen = chatsStamp()
    }

    override fun onResume() {
        super.onResume()
        // Profile können in den Einstellungen geändert worden sein, die Chats durch einen Restore.
        profiles = Store.loadProfiles(this)
        val changed = chatsSeen != null && chatsSeen != chatsStamp()
        chatsSeen = null
        if (!changed) return refreshProfileSpinner()
        reloadChats()
        openChat(chats.firstOrNull { it.id == chat.id } ?: chats.firstOrNull() ?: newChat())
    }

    private fun chatsStamp() = java.io.File(filesDir, "chats.json").let { "${it.lastModified()}:${it.length()}" }

    /** Die gespeicherte Chat-Liste; ein Chat, der gerade antwortet, bleibt mit seiner Antwort darin. */
    private fun reloadChats() {
        chats = Store.loadChats(this).also { sortChatsByRecency(it) }
        if (sending) { chats.removeAll { it.id == chat.id }; chats.add(0, chat) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Aus den Einstellungen: manuelle Update-Prüfung.
        if (intent.getBooleanExtra("check_update", false)) lifecycleScope.launch { runUpdateCheck(this@MainActivity, true) }
    }

    override fun onDestroy() {
        tts?.shutdown()
        super.onDestroy()
    }

    fun currentProfile(): Profile? = profiles.firstOrNull { it.id == chat.profileId } ?: profiles.firstOrNull()

    private fun newChat(): Chat {
        val c = Chat(profileId = (if (this::chat.isInitialized) chat.profileId else profiles.firstOrNull()?.id) ?: "",
            model = if (this::chat.isInitialized) chat.model else Store.getSettings(this).optString("last_model"))
        chats.add(0, c)
        return c
    }

    fun openChat(c: Chat) {
        chat = c
        title = c.title
        adapter.notifyDataSetChanged()
        refreshProfileSpinner()
        updateCost()
        loadModels()
    }

    fun refreshProfileSpinner() {
        if (profiles.none { it.id == chat.profileId }) chat.profileId = profiles.firstOrNull()?.id ?: ""
        b.spProfile.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, profiles.map { it.name })
        b.spProfile.setSelection(profiles.indexOfFirst { it.id == chat.profileId }.coerceAtLeast(0))
    }

    private fun updateCost() {
        b.tvCost.text = getString(R.string.chat_cost_default, chat.totalCost)
        b.spModel.text = models.firstOrNull { it.id == chat.model }?.name ?: chat.model.ifBlank { getString(R.string.chat_model_select) }
    }

    /** Modellliste des aktuellen Profils laden; ein "local"-Server, der nicht antwortet, wird im Netz neu gesucht. */
    fun loadModels() {
        val prof = currentProfile() ?: return
        lifecycleScope.launch {
            val loaded = withContext(Dispatchers.IO) { runCatching { fetchModelList(prof) } }
            var list = loaded.getOrNull()
            if (list == null && prof.kind == "local") {
                val found = rediscoverBaseUrl(prof)
                if (found != null) {
                    prof.baseUrl = found
                    Store.saveProfiles(this@MainActivity, profiles)
                    Toast.makeText(this@MainActivity, getString(R.string.chat_local_server_found, found), Toast.LENGTH_LONG).show()
                    list = withContext(Dispatchers.IO) { runCatching { fetchModelList(prof) } }.getOrNull()
                }
            }
            if (prof.id != currentProfile()?.id) return@launch
            models = list ?: emptyList()
            if (list == null) Toast.makeText(this@MainActivity, getString(R.string.chat_models_offline, loaded.exceptionOrNull()?.message), Toast.LENGTH_LONG).show()
            if (models.isNotEmpty() && models.none { it.id == chat.model }) chat.model = models.first().id
            updateCost()
        }
    }

    /* -------------------------- Senden -------------------------- */

    private fun send() {
        val text = b.etInput.text.toString().trim()
        if (sending || (text.isEmpty() && pendingFiles.isEmpty() && pendingImages.isEmpty())) return
        val prof = currentProfile() ?: return
        val info = models.firstOrNull { it.id == chat.model }
            ?: run { Toast.makeText(this, getString(R.string.chat_no_model_loaded), Toast.LENGTH_SHORT).show(); return }
        // Lizenz: Pro, Testzeitraum oder freie Antworten des Tages.
        val lock = !License.isPro(this) && !License.isTrial(this)
        if (lock) {
            if (License.freeLeftToday(this) <= 0) { showUpgradeDialog(getString(R.string.chat_free_quota_used)); return }
            License.consumeFree(this)
        }
        val content = (pendingFiles.map(FileBlockFormatter(100_000)) + text).filter { it.isNotBlank() }.joinToString("\n\n")
        val user = Msg("user", content, pendingImages.map { Attachment("image", it) }.toMutableList())
        pendingFiles.clear(); pendingImages.clear(); updateAttachPreview()
        b.etInput.setText("")
        if (chat.title == "Neuer Chat" && text.isNotBlank()) { chat.title = text.take(40); title = chat.title }
        val msgs = buildMessages(prof, user)
        chat.messages.add(user)
        val asst = Msg("assistant", getString(R.string.chat_writing), model = info.id)
        chat.messages.add(asst)
        adapter.notifyDataSetChanged()
        b.rvChat.scrollToPosition(chat.messages.size - 1)
        setSending(true)
        // Websuche und Vorlesen sind Pro-Funktionen, wie im Funktionen-Dialog.
        val websearch = !lock && Store.getSettings(this).optString("websearch") == "true" && prof.kind == "openrouter"
        val firstDelta = Ref.BooleanRef().apply { element = true }
        lifecycleScope.launch {
            try {
                val (full, res) = withContext(Dispatchers.IO) {
                    askOnceStream(this@MainActivity, prof, if (websearch) info.copy(id = info.id + ":online") else info,
                        msgs, info.imageOut, firstDelta, asst)
                }
                asst.content = full.ifBlank { if (res?.optBoolean("cancelled") == true) getString(R.string.chat_answer_stopped) else full }
                asst.cost = res?.optDouble("cost", 0.0)?.takeIf { !it.isNaN() } ?: 0.0
                asst.tokens = (res?.optInt("prompt_tokens") ?: 0) + (res?.optInt("completion_tokens") ?: 0)
                res?.optJSONArray("images")?.let { a -> for (i in 0 until a.length()) asst.attachments.add(Attachment("image", a.getString(i))) }
                chat.totalCost += asst.cost
                if (!lock && Store.getSettings(this@MainActivity).optString("tts_auto") == "true") speakText(asst.content)
            } catch (e: Exception) {
                asst.content = "⚠️ " + (e.message ?: getString(R.string.chat_error_fallback))
            } finally {
                chat.updated = System.currentTimeMillis()
                if (chatsSeen != null) reloadChats()
                Store.saveChats(this@MainActivity, chats)
                Store.setSetting(this@MainActivity, "last_model", chat.model)
                adapter.notifyDataSetChanged()
                updateCost()
                setSending(false)
            }
        }
    }

    private fun setSending(on: Boolean) {
        sending = on
        b.btnSend.visibility = if (on) View.GONE else View.VISIBLE
        b.btnAbort.visibility = if (on) View.VISIBLE else View.GONE
    }

    /** Verlauf im OpenAI-Format; Bilder als image_url-Teile. */
    private fun buildMessages(prof: Profile, next: Msg): JSONArray {
        val arr = JSONArray()
        if (prof.systemPrompt.isNotBlank() || prof.kind == "ondevice")
            arr.put(JSONObject().put("role", "system").put("content", prof.systemPrompt))
        for (m in chat.messages + next) {
            if (m.role == "assistant" && m.content.startsWith("⚠️")) continue
            val imgs = m.attachments.filter { it.type == "image" && m.role == "user" }
            val content: Any = if (imgs.isEmpty()) m.content else JSONArray().apply {
                put(JSONObject().put("type", "text").put("text", m.content))
                imgs.forEach { put(JSONObject().put("type", "image_url").put("image_url", JSONObject().put("url", it.data))) }
            }
            arr.put(JSONObject().put("role", m.role).put("content", content))
        }
        return arr
    }

    /** Bild-Bytes aus einer data:-URL oder per Download. */
    suspend fun imageBytes(data: String): ByteArray? = withContext(Dispatchers.IO) {
        runCatching {
            if (data.startsWith("data:")) Base64.decode(data.substringAfter(","), Base64.DEFAULT)
            else api.download(data, null)
        }.getOrNull()
    }

    fun updateAttachPreview() {
        val bar = b.attachPreviewBar
        bar.removeAllViews()
        pendingImages.toList().forEachIndexed { i, _ ->
            bar.addView(chip(getString(R.string.chat_attach_chip, "🖼️ ${i + 1}")) { pendingImages.removeAt(i) })
        }
        pendingFiles.toList().forEach { f ->
            bar.addView(chip(getString(R.string.chat_attach_chip, f.first)) { pendingFiles.remove(f) })
        }
        bar.visibility = if (bar.childCount == 0) View.GONE else View.VISIBLE
    }

    private fun chip(label: String, remove: () -> Unit) = Chip(this).apply {
        text = label
        isCloseIconVisible = true
        setOnCloseIconClickListener { remove(); updateAttachPreview() }
    }

    /* -------------------------- Vorlesen -------------------------- */

    fun speakText(text: String) {
        tts?.speak(text.take(TextToSpeech.getMaxSpeechInputLength() - 1), TextToSpeech.QUEUE_FLUSH, null, "msg")
    }

    fun showVoiceDialog() {
        val t = tts ?: run { Toast.makeText(this, getString(R.string.chat_tts_unavailable), Toast.LENGTH_SHORT).show(); return }
        val voices = (t.voices ?: emptySet()).sortedWith(VoiceNameComparator())
        if (voices.isEmpty()) { Toast.makeText(this, getString(R.string.chat_voice_none), Toast.LENGTH_SHORT).show(); return }
        AlertDialog.Builder(this).setTitle(getString(R.string.chat_voice_choose_title))
            .setItems(voices.map { it.name }.toTypedArray()) { _, w ->
                t.voice = voices[w]
                Store.setSetting(this, "tts_voice", voices[w].name)
            }.setNegativeButton(getString(R.string.chat_cancel), null).show()
    }

    /* -------------------------- Dialoge -------------------------- */

    fun showUpgradeDialog(note: String) {
        val et = EditText(this).apply { hint = "XXXX-XXXX-XXXX-XXXX" }
        AlertDialog.Builder(this).setTitle(getString(R.string.chat_activate_key)).setMessage(note).setView(et)
            .setPositiveButton(getString(R.string.chat_activate_key)) { _, _ ->
                val key = et.text.toString()
                lifecycleScope.launch(Dispatchers.IO) { activateUpgradeKey(this@MainActivity, key) }
            }
            .setNegativeButton(getString(R.string.chat_cancel), null).show()
    }

    fun offerOfflineDownload() {
        AlertDialog.Builder(this).setTitle(getString(R.string.chat_offline_title))
            .setMessage(getString(R.string.chat_offline_msg, OnDeviceEngine.modellName(this), OnDeviceEngine.modellGroesseGb(this)))
            .setPositiveButton(getString(R.string.chat_download)) { _, _ ->
                val bar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 1000; setPadding(50, 20, 50, 10) }
                val dlg = AlertDialog.Builder(this).setTitle(getString(R.string.chat_downloading)).setView(bar).setCancelable(false)
                    .setNegativeButton(getString(R.string.chat_cancel)) { _, _ -> OnDeviceEngine.cancelled = true }.show()
                lifecycleScope.launch {
                    val res = OnDeviceEngine.download(this@MainActivity, OfflineDownloadProgress(this@MainActivity, bar))
                    dlg.dismiss()
                    val msg = res.exceptionOrNull()?.let { e ->
                        if (e is InterruptedException) getString(R.string.chat_download_cancelled) else getString(R.string.chat_download_failed, e.message)
                    } ?: getString(R.string.chat_offline_installed)
                    Toast.makeText(this@MainActivity, msg, Toast.LENGTH_LONG).show()
                }
            }
            .setNegativeButton(getString(R.string.chat_cancel), null).show()
    }

    private fun showFeaturesDialog() {
        val lock = !License.isPro(this) && !License.isTrial(this)
        val proNote = getString(R.string.chat_pro_note)
        val settings = Store.getSettings(this)
        val items = listOf<Pair<Int, () -> Unit>>(
            R.string.chat_read_last to ReadAloudOrUpgrade(lock, this, proNote),
            R.string.chat_tts_auto to TtsAutoToggle(lock, this, proNote, settings),
            R.string.chat_autosend to AutoSendToggle(lock, this, proNote, settings),
            R.string.chat_websearch to WebSearchToggle(lock, this, proNote, settings),
            R.string.chat_voice_choose to VoiceDialogOrUpgrade(lock, this, proNote),
            R.string.chat_video_gen to OpenVideoOrUpgrade(lock, this, proNote),
            R.string.chat_autodialog_title to AutoRoundsPicker(lock, this, proNote),
            R.string.chat_od_switch to OnDeviceToggle(profiles.firstOrNull { it.kind == "ondevice" }, this)
        )
        AlertDialog.Builder(this).setTitle(getString(R.string.chat_features_header))
            .setItems(items.map { getString(it.first) }.toTypedArray()) { _, w -> items[w].second() }
            .setNegativeButton(getString(R.string.chat_close), null).show()
    }

    private fun showModelPicker() {
        val favPairs = favorites()
        val favs = favPairs.map { it.first }
        val current = Ref.ObjectRef<List<ModelInfo>>().apply { element = models }
        val lv = ListView(this)
        val et = EditText(this).apply { hint = getString(R.string.chat_model_search_hint) }
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; addView(et); addView(lv) }
        renderModelSearch(current, lv, this, favs)
        et.addTextChangedListener(ModelSearchTextWatcher(current, models, lv, this, favs))
        val dlg = AlertDialog.Builder(this).setTitle(getString(R.string.chat_model_select)).setView(box)
            .setNegativeButton(getString(R.string.chat_cancel), null).show()
        lv.setOnItemClickListener { _, _, pos, _ ->
            chat.model = current.element[pos].id
            Store.saveChats(this, chats)
            updateCost()
            dlg.dismiss()
        }
        lv.setOnItemLongClickListener { _, _, pos, _ ->
            val m = current.element[pos]
            val list = favorites()
            val isFav = list.any(FavoriteMatchPredicate(m.id))
            val next = if (isFav) list.filterNot(FavoriteMatchPredicate(m.id)) else list + (m.id to m.name)
            Store.setSetting(this, "favorites", JSONArray().apply { next.forEach { put(JSONObject().put("id", it.first).put("name", it.second)) } }.toString())
            Toast.makeText(this, getString(if (isFav) R.string.chat_fav_removed else R.string.chat_fav_added, m.name), Toast.LENGTH_SHORT).show()
            dlg.dismiss()
            showModelPicker()
            true
        }
    }

    /** Favoriten aus den Einstellungen: (Modell-ID, Name). */
    fun favorites(): List<Pair<String, String?>> {
        val a = runCatching { JSONArray(Store.getSettings(this).optString("favorites", "[]")) }.getOrDefault(JSONArray())
        return (0 until a.length()).map { a.getJSONObject(it).let { o -> o.getString("id") to o.optString("name").ifBlank { null } } }
    }

    private fun showChatList() {
        val ordered = drawerOrder(chats)
        val dlg = AlertDialog.Builder(this).setTitle(getString(R.string.chat_history_title))
            .setItems(ordered.map { (if (it.pinned) "📌 " else "") + it.title }.toTypedArray()) { _, w -> openChat(ordered[w]) }
            .setNegativeButton(getString(R.string.chat_close), null).show()
        dlg.listView.setOnItemLongClickListener { _, _, pos, _ ->
            dlg.dismiss()
            val c = ordered[pos]
            val opts = arrayOf(getString(if (c.pinned) R.string.chat_unpin else R.string.chat_pin), getString(R.string.chat_rename), getString(R.string.chat_delete))
            AlertDialog.Builder(this).setTitle(c.title).setItems(opts) { _, w ->
                when (w) {
                    0 -> { c.pinned = !c.pinned; Store.saveChats(this, chats) }
                    1 -> {
                        val et = EditText(this).apply { setText(c.title) }
                        AlertDialog.Builder(this).setTitle(getString(R.string.chat_rename)).setView(et)
                            .setPositiveButton(getString(R.string.chat_save)) { _, _ ->
                                c.title = et.text.toString().ifBlank { c.title }; Store.saveChats(this, chats)
                                if (c === chat) title = c.title
                            }.setNegativeButton(getString(R.string.chat_cancel), null).show()
                    }
                    else -> {
                        chats.remove(c); Store.saveChats(this, chats)
                        if (c === chat) openChat(chats.firstOrNull() ?: newChat())
                    }
                }
            }.show()
            true
        }
    }

    private fun showCleanupDialog() {
        val now = System.currentTimeMillis()
        val week = now - 7 * 86_400_000L
        val month = now - 30 * 86_400_000L
        val counts = listOf(chats.count(UpdatedBeforeWeek(week)), chats.count(UpdatedBeforeMonth(month)), chats.count(EmptyChatPredicate), chats.size)
        val labels = listOf(
            getString(R.string.chat_cleanup_7, counts[0]), getString(R.string.chat_cleanup_30, counts[1]),
            getString(R.string.chat_cleanup_empty, counts[2]), getString(R.string.chat_cleanup_all, counts[3]))
        AlertDialog.Builder(this).setTitle(getString(R.string.chat_cleanup_title))
            .setItems(labels.toTypedArray(), ChatCleanupClickListener(this, labels, counts[0], counts[1], counts[2], counts[3], chats.toList(), week, month))
            .setNegativeButton(getString(R.string.chat_cancel), null).show()
    }

    fun buildTranscript(chat: Chat, md: Boolean): String {
        val sb = StringBuilder(if (md) "# ${chat.title}\n\n" else "${chat.title}\n\n")
        for (m in chat.messages) {
            val who = if (m.role == "user") "Du" else m.model.ifBlank { m.role }
            sb.append(if (md) "**$who:**\n\n" else "$who:\n").append(m.content).append("\n\n")
        }
        return sb.toString().trimEnd() + "\n"
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        listOf(R.string.chat_new_chat, R.string.chat_history_title, R.string.chat_features_header, R.string.chat_history_export_md,
            R.string.chat_cleanup_menu, R.string.chat_settings, R.string.set_update)
            .forEachIndexed { i, s -> menu.add(Menu.NONE, Menu.FIRST + i, i, getString(s)) }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId - Menu.FIRST) {
            0 -> openChat(newChat())
            1 -> showChatList()
            2 -> showFeaturesDialog()
            3 -> try {
                Toast.makeText(this, getString(R.string.chat_saved_in_download, exportMarkdown(chat).first), Toast.LENGTH_LONG).show()
            } catch (e: Exception) { Toast.makeText(this, getString(R.string.chat_export_failed, e.message), Toast.LENGTH_LONG).show() }
            4 -> showCleanupDialog()
            5 -> startActivity(Intent(this, SettingsActivity::class.java))
            6 -> lifecycleScope.launch { runUpdateCheck(this@MainActivity, true) }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /* -------------------------- Nachrichtenliste -------------------------- */

    inner class MsgAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        inner class Holder(val view: View, val content: android.widget.TextView, val images: LinearLayout,
                           val meta: android.widget.TextView?) : RecyclerView.ViewHolder(view)

        override fun getItemCount() = if (this@MainActivity::chat.isInitialized) chat.messages.size else 0
        override fun getItemViewType(position: Int) = if (chat.messages[position].role == "user") 0 else 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            if (viewType == 0) ItemMsgUserBinding.inflate(layoutInflater, parent, false).let { Holder(it.root, it.tvContent, it.imgContainer, null) }
            else ItemMsgAssistantBinding.inflate(layoutInflater, parent, false).let { Holder(it.root, it.tvContent, it.imgContainer, it.tvMeta) }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val h = holder as Holder
            val m = chat.messages[position]
            h.content.text = m.content
            h.meta?.text = if (m.cost > 0 || m.tokens > 0)
                getString(R.string.chat_cost_line, m.model, m.cost) + " · " + getString(R.string.chat_tokens, m.tokens) else m.model
            h.images.removeAllViews()
            for (att in m.attachments.filter { it.type == "image" }) {
                val iv = ImageView(this@MainActivity).apply {
                    adjustViewBounds = true
                    maxHeight = 600
                    setOnClickListener { lifecycleScope.launch { saveAttachmentImage(this@MainActivity, att, m) } }
                }
                h.images.addView(iv)
                lifecycleScope.launch {
                    imageBytes(att.data)?.let { bytes -> BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { iv.setImageBitmap(it) } }
                }
            }
            h.images.visibility = if (h.images.childCount == 0) View.GONE else View.VISIBLE
        }
    }

    companion object {
        /** Klick im Aufräumen-Dialog: 0 = älter als 7 Tage, 1 = älter als 30 Tage, 2 = leere, 3 = alle. */
        fun handleCleanupClick(activity: MainActivity, labels: List<*>?, weekCount: Int, monthCount: Int, emptyCount: Int, allCount: Int,
                               chats: List<*>?, weekCutoff: Long, monthCutoff: Long, di: DialogInterface?, i: Int) {
            val match: (Chat) -> Boolean = when (i) {
                0 -> UpdatedBeforeWeek(weekCutoff)
                1 -> UpdatedBeforeMonth(monthCutoff)
                2 -> EmptyChatPredicate
                else -> { _ -> true }
            }
            val n = listOf(weekCount, monthCount, emptyCount, allCount).getOrElse(i) { 0 }
            val doomed = (chats ?: activity.chats).filterIsInstance<Chat>().filter(match)
            di?.dismiss()
            if (n == 0 || doomed.isEmpty()) {
                Toast.makeText(activity, activity.getString(R.string.chat_cleanup_nothing), Toast.LENGTH_SHORT).show()
                return
            }
            activity.chats.removeAll(doomed.toSet())
            Store.saveChats(activity, activity.chats)
            if (activity.chat in doomed) activity.openChat(activity.chats.firstOrNull() ?: activity.newChat())
            Toast.makeText(activity, activity.getString(R.string.chat_cleanup_deleted, doomed.size, labels?.getOrNull(i) ?: ""), Toast.LENGTH_SHORT).show()
        }
    }
}

/** Schaltet eine boolesche Einstellung um und liefert den neuen Wert. */
fun toggleSetting(activity: MainActivity, key: String, current: Boolean): Boolean {
    val next = !current
    Store.setSetting(activity, key, next.toString())
    return next
}

/** Modelle, deren ID oder Name die Suche enthält; leere Suche liefert alle. */
fun filterModels(models: List<ModelInfo>, query: String): List<ModelInfo> =
    if (query.isBlank()) models
    else models.filter { it.id.contains(query, true) || it.name.contains(query, true) }

/** Zeigt die Modelle, Favoriten zuerst; die Reihenfolge in current entspricht danach der Liste. */
fun renderModelSearch(current: Ref.ObjectRef<List<ModelInfo>>, listView: ListView, activity: MainActivity, favs: List<String>) {
    current.element = current.element.sortedByDescending { it.id in favs }
    listView.adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, current.element.map {
        (if (it.id in favs) "★ " else "") + it.name + " · " + (if (it.free) activity.getString(R.string.chat_price_free) else it.priceLabel()) +
            it.contextLabel().let { c -> if (c.isBlank()) "" else " · $c" }
    })
}
