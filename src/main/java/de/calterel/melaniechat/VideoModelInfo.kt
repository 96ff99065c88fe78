package de.calterel.melaniechat

/**
 * Beschreibung eines Videomodells: Name, Preis, moegliche Laengen und Aufloesungen
 * sowie ob Audio unterstuetzt wird.
 */
data class VideoModelInfo(
    val id: String,
    val name: String,
    val price: String,
    val durations: List<Int>,
    val resolutions: List<String>,
    val audio: Boolean,
)
