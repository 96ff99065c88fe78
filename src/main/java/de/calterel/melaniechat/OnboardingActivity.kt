/*
 * Shows a three-page introduction on one screen by swapping the title, text, button label and page
 * dots in place. The page index drives render. Next advances the index until the last page, and
 * from there Next, or Skip on any page, records onboarding_done through Store and closes the
 * activity.
 */
package de.calterel.melaniechat

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import de.calterel.melaniechat.databinding.ActivityOnboardingBinding

/** Kurze Einführung: 3 Seiten. */
class OnboardingActivity : AppCompatActivity() {
    private lateinit var b: ActivityOnboardingBinding
    private var page = 0

    /**
     * These are lazy because getString needs the activity to be fully created, and they are first
     * read in render.
     */
    private val titles by lazy { listOf(getString(R.string.onb_t1), getString(R.string.onb_t2), getString(R.string.onb_t3)) }
    private val texts by lazy { listOf(getString(R.string.onb_p1), getString(R.string.onb_p2), getString(R.string.onb_p3)) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityOnboardingBinding.inflate(layoutInflater)
        setContentView(b.root)
        render()
        // Index 2 is the last page, and titles, texts and dots each hold three entries, so page
        // must stay within 0..2.
        b.btnNext.setOnClickListener { if (page < 2) { page++; render() } else finishOnboarding() }
        b.tvSkip.setOnClickListener { finishOnboarding() }
    }

    private fun render() {
        b.tvTitle.text = titles[page]
        b.tvPage.text = texts[page]
        b.btnNext.text = getString(if (page == 2) R.string.onb_start else R.string.onb_next)
        // Skip is hidden on the last page, where the main button already finishes.
        b.tvSkip.visibility = if (page == 2) android.view.View.GONE else android.view.View.VISIBLE
        val dots = arrayOf(b.dot0, b.dot1, b.dot2)
        dots.forEachIndexed { i, v -> v.setBackgroundResource(if (i == page) R.drawable.dot_on else R.drawable.dot_off) }
    }

    private fun finishOnboarding() {
        Store.setSetting(this, "onboarding_done", "true")
        finish()
    }
}
