package de.calterel.melaniechat

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until cond holds (background work runs on real threads meanwhile). */
fun waitFor(timeoutMs: Long = 10_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        if (System.currentTimeMillis() > end) fail("condition not met in $timeoutMs ms")
        Thread.sleep(20)
    }
}

/** Texts of all visible TextViews below v, in layout order. */
fun visibleTexts(v: View): List<String> = when {
    v.visibility != View.VISIBLE -> emptyList()
    v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() })
    v is ViewGroup -> (0 until v.childCount).flatMap { visibleTexts(v.getChildAt(it)) }
    else -> emptyList()
}

/** A first run that is past onboarding, with one profile of kind (custom) pointing at baseUrl. */
fun prepareApp(baseUrl: String, kind: String = "custom"): Profile {
    val ctx = org.robolectric.RuntimeEnvironment.getApplication()
    Store.setSetting(ctx, "onboarding_done", "true")
    val p = Profile(name = "Test", baseUrl = baseUrl, apiKey = "sk-test", kind = kind)
    Store.saveProfiles(ctx, listOf(p) + Store.loadProfiles(ctx).filter { it.kind == "ondevice" })
    return p
}

const val MODELS_JSON = """{"data":[
 {"id":"acme/pro","name":"Acme Pro","pricing":{"prompt":"0.000002","completion":"0.000004"},"context_length":128000,
  "architecture":{"input_modalities":["text","image"],"output_modalities":["text","image"]}},
 {"id":"acme/mini:free","name":"Acme Mini","pricing":{"prompt":"0","completion":"0"}}]}"""

/** An OpenAI-style event stream of the given text pieces, ending with a usage block. */
fun sse(vararg parts: String, usage: String = """{"prompt_tokens":12,"completion_tokens":3,"cost":0.0021}""", extra: String = ""): String =
    parts.joinToString("") { "data: {\"choices\":[{\"delta\":{\"content\":${org.json.JSONObject.quote(it)}$extra}}]}\n\n" } +
        "data: {\"choices\":[],\"usage\":$usage}\n\ndata: [DONE]\n\n"

/** The first ListView / EditText below g (dialogs built in code). */
fun findList(g: android.view.ViewGroup): ListView =
    (0 until g.childCount).map { g.getChildAt(it) }.firstNotNullOf { if (it is ListView) it else (it as? android.view.ViewGroup)?.let { c -> runCatching { findList(c) }.getOrNull() } }

fun findEdit(g: android.view.ViewGroup): EditText =
    (0 until g.childCount).map { g.getChildAt(it) }.firstNotNullOf { if (it is EditText) it else (it as? android.view.ViewGroup)?.let { c -> runCatching { findEdit(c) }.getOrNull() } }


/** Starts stubs/FakeLlmServer.java on a free loopback port; returns the process and its base URL. */
fun startStub(): Pair<Process, String> {
    val p = ProcessBuilder(java(), "-Djava.awt.headless=true", "stubs/FakeLlmServer.java", "--port", "0").redirectErrorStream(true).start()
    val line = p.inputStream.bufferedReader().readLine() ?: error("stub did not start")
    return p to "http://" + line.substringAfter("listening on ")
}

fun java() = System.getProperty("java.home") + "/bin/java"

/** A native zip as the engines unpack it: bin is a shell script (padded past the engines' size check) that runs stubs/<stub>. */
fun nativeZip(zip: java.io.File, bin: String, stub: String?, body: String = "", padding: Int = 0) {
    zip.parentFile.mkdirs()
    java.util.zip.ZipOutputStream(zip.outputStream()).use { z ->
        val run = if (stub == null) body else "exec '${java()}' -Djava.awt.headless=true \"\$(dirname \"\$0\")/$stub\" \"\$@\""
        z.putNextEntry(java.util.zip.ZipEntry(bin)); z.write(("#!/bin/sh\n$run\n#" + "x".repeat(100_001) + "\n").toByteArray())
        if (stub != null) { z.putNextEntry(java.util.zip.ZipEntry(stub)); z.write(java.io.File("stubs/$stub").readBytes()) }
        if (padding > 0) { z.putNextEntry(java.util.zip.ZipEntry("libpadding.so")); z.write(ByteArray(padding).also { java.util.Random(1).nextBytes(it) }) }
        z.closeEntry()
    }
}

/** A sparse file of the given size, as a downloaded model passes the engines' size check. */
fun sparseModel(f: java.io.File, bytes: Long) { f.parentFile.mkdirs(); java.io.RandomAccessFile(f, "rw").use { it.setLength(bytes) } }

/** Sets the memory the device reports (free and total, in GB). */
fun setMemory(freeGb: Double, totalGb: Double = 8.0) {
    val am = org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.app.ActivityManager::class.java)
    shadowOf(am).setMemoryInfo(android.app.ActivityManager.MemoryInfo().apply { availMem = (freeGb * (1L shl 30)).toLong(); totalMem = (totalGb * (1L shl 30)).toLong() })
}

/** Advances the main looper's clock in steps (coroutine delays) until cond holds. */
fun advanceUntil(stepMs: Long = 1000, timeoutMs: Long = 30_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(stepMs))
        if (System.currentTimeMillis() > end) fail("condition not met in $timeoutMs ms")
        Thread.sleep(20)
    }
}

/** A 1x1 PNG, base64. */
const val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg=="
