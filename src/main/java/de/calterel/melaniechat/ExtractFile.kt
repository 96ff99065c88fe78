package de.calterel.melaniechat

import android.net.Uri

/** Name und Text aus einer Datei extrahieren. */
private fun MainActivity.extractFile(uri: Uri): Pair<String, String> = FileHelper.extract(this, uri)
