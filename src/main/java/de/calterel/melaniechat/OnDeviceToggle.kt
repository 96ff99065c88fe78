/*
 * Toggles the current chat between the on-device profile and an API profile. Switching off returns
 * to the saved previous API profile. Switching on needs the downloaded model, saves the current
 * profile id, selects odProf, and preloads the engine behind a blocking progress dialog, reporting
 * the result by toast.
 */
package de.calterel.melaniechat

import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import kotlinx.coroutines.launch

class OnDeviceToggle(
    private val odProf: Profile?,
    private val activity: MainActivity
) : (() -> Unit) {
    override fun invoke() {
        // "Ohne Internet": on-device Profil an/abschalten
        // Without an on-device profile there is nothing to switch to in either direction.
        if (odProf == null) {
            Toast.makeText(
                activity,
                activity.getString(R.string.chat_od_no_profile),
                Toast.LENGTH_SHORT
            ).show(); return
        }
        val cur = activity.currentProfile()
        // Only the profile kind decides the direction, so any on-device profile counts as on, not
        // just odProf.
        if (cur?.kind == "ondevice") {
            // aus → auf das zuvor genutzte API-Profil zurück (Fallback: irgendeines)
            val prevId = Store.getSettings(activity).optString("prev_profile_id", "")
            // prev_profile_id is written in the else branch below; if it is empty, names a missing
            // profile or names an on-device one, the first API profile is used.
            val api = activity.profiles.firstOrNull { it.id == prevId && it.kind != "ondevice" }
                ?: activity.profiles.firstOrNull { it.kind != "ondevice" }
            if (api == null) {
                Toast.makeText(
                    activity,
                    activity.getString(R.string.chat_od_no_other_profile),
                    Toast.LENGTH_SHORT
                ).show(); return
            }
            // Each switch sets the chat's profile and then refreshes the spinner and models so the
            // UI matches.
            activity.chat.profileId = api.id
            activity.refreshProfileSpinner(); activity.loadModels()
            Toast.makeText(
                activity,
                activity.getString(R.string.chat_od_off, api.name),
                Toast.LENGTH_SHORT
            ).show()
        } else {
            // Without the model it offers the download and leaves the profile unchanged.
            if (!OnDeviceEngine.isDownloaded(activity)) {
                activity.offerOfflineDownload(); return
            }
            // Nutzer schaltet wieder ein → frischer Versuch, alte Absturz-Sperre weg
            OnDeviceEngine.clearCrashLock(activity)
            // Saves the profile in use before profileId is replaced, so the off branch can return
            // to it; an empty string is stored when none is current.
            Store.setSetting(
                activity,
                "prev_profile_id",
                activity.currentProfile()?.id ?: ""
            ); activity.chat.profileId = odProf.id
            activity.refreshProfileSpinner(); activity.loadModels()
            AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.chat_od_loading_title))
                .setMessage(
                    activity.getString(
                        R.string.chat_od_loading_msg,
                        OnDeviceEngine.modellName(activity)
                    )
                )
                .setView(
                    ProgressBar(
                        activity,
                        null,
                        android.R.attr.progressBarStyleHorizontal
                    ).apply {
                        isIndeterminate = true
                        setPadding(50, 20, 50, 10)
                    }
                )
                .setCancelable(false).create().also { dlg ->
                dlg.show()
                // The dialog is shown before launching so it covers the whole preload; being
                // non-cancelable, it stays until the coroutine dismisses it.
                OnDeviceEngine.scope.launch {
                    // runCatching turns any preload exception into a failure result, so the dialog
                    // is dismissed either way.
                    val ok = runCatching { OnDeviceEngine.preload(activity) }
                    dlg.dismiss()
                    // On failure the exception message is shown, with a generic text when it has
                    // none.
                    if (ok.isSuccess) {
                        Toast.makeText(
                            activity,
                            activity.getString(R.string.chat_od_ready),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    else Toast.makeText(
                        activity,
                        "⚠️ ${ok.exceptionOrNull()?.message ?: activity.getString(R.string.chat_od_load_failed)}",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }
}
