/*
 * Checks, on a fresh Robolectric application, that MainActivity's first launch hands off to
 * OnboardingActivity while its spinner already holds the two default profiles, and that Store
 * keeps a profile's apiKey out of profiles.json in plain form yet returns it unchanged.
 */
package de.calterel.melaniechat

import android.widget.Spinner
import org.robolectric.RuntimeEnvironment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun freshInstallShowsOnboardingThenChatWithTwoDefaultProfiles() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // This is the Intent MainActivity started during setup; if none was started, reading its
        // component fails with an exception.
        val next = shadowOf(main).nextStartedActivity
        assertEquals(OnboardingActivity::class.java.name, next.component!!.className)
        val sp = main.findViewById<Spinner>(R.id.spProfile)!!
        // Spinner labels and profile kinds are compared by position, so the display name at index
        // 0 belongs to kind openrouter.
        assertEquals(listOf("OpenRouter", "📱 Gerät (Qwen3 1.7B)"), (0 until sp.adapter.count).map { sp.adapter.getItem(it) })
        assertEquals(listOf("openrouter", "ondevice"), main.profiles.map { it.kind })
    }

    @Test
    fun profileKeyIsStoredEncryptedAndReadBackPlain() {
        val ctx = RuntimeEnvironment.getApplication()
        val list = Store.loadProfiles(ctx)
        list[0].apiKey = "sk-or-secret-123"
        Store.saveProfiles(ctx, list)
        val raw = File(ctx.filesDir, "profiles.json").readText()
        assertFalse(raw.contains("sk-or-secret-123"))
        // A quoted value starting with enc: marks the stored key as encrypted.
        assertTrue(raw.contains("\"enc:"))
        assertEquals("sk-or-secret-123", Store.loadProfiles(ctx)[0].apiKey)
        // saved again after loading: still one layer of encryption, still the same key
        Store.saveProfiles(ctx, Store.loadProfiles(ctx))
        assertEquals("sk-or-secret-123", Store.loadProfiles(ctx)[0].apiKey)
    }
}
