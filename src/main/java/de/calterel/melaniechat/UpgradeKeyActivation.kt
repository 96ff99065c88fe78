/*
 * Activates an upgrade key through License, ignores the first result, and shows the returned
 * message as a long toast on Main.
 */
package de.calterel.melaniechat

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun activateUpgradeKey(activity: MainActivity, key: String) {
    val (_, msg) = License.activateKey(activity, key)
    withContext(Dispatchers.Main) { Toast.makeText(activity, msg, Toast.LENGTH_LONG).show() }
}
