/*
 * Runs MainActivity, then an OnboardingActivity built from the Intent it started; after the skip
 * click, MainActivity is paused and resumed, the main looper is drained, and its decor view is
 * drawn to a PNG.
 */
package de.calterel.melaniechat

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): starts App and MainActivity under Robolectric as a fresh install,
 * skips the onboarding as a user would, prints the chat screen's texts and writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val onboarding = Robolectric.buildActivity(OnboardingActivity::class.java, shadowOf(main.get()).nextStartedActivity).setup()
        println("Onboarding: " + visibleTexts(onboarding.get().window.decorView))
        onboarding.get().findViewById<android.view.View>(R.id.tvSkip)!!.performClick()
        main.pause().resume()
        // The condition is always true, so each waitFor idles the main looper just once; the sleep
        // between them gives background threads real time, and the second call delivers what they
        // posted meanwhile.
        waitFor(15_000) { true }
        Thread.sleep(1500)
        waitFor { true }
        val root = main.get().window.decorView
        println("Chat screen: " + visibleTexts(root))
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        // The path is relative to the working directory, and outputStream throws if the target
        // directory does not exist.
        val out = File("target/start-screen.png")
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: " + out.absolutePath)
    }
}
