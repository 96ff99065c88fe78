/*
 * Runs once at process start: gives the engine and key objects the application context, then
 * applies the stored theme before any screen is created.
 */
package de.calterel.melaniechat

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        OnDeviceEngine.appContext = this
        SdEngine.appContext = this
        KeyCrypt.appContext = this
        applyTheme(Store.getSettings(this).optString("theme_mode", "system"))
    }
    companion object {
        /** Setzt das Farbthema: "light", "dark", sonst wie das System. */
        fun applyTheme(mode: String) {
            // Any value other than "light" or "dark", including a missing setting, follows the
            // system night mode.
            val night = when (mode) {
                "light" -> AppCompatDelegate.MODE_NIGHT_NO
                "dark" -> AppCompatDelegate.MODE_NIGHT_YES
                else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            }
            AppCompatDelegate.setDefaultNightMode(night)
        }
    }
}
