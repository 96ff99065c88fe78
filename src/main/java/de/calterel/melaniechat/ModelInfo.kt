/*
 * Holds one chat model's prices and capability flags, and turns price and context size into short
 * German display labels.
 */
package de.calterel.melaniechat

import java.util.Locale

data class ModelInfo(
    val id: String,
    val name: String,
    val inputPrice: Double,   // $ pro 1M Input-Token
    val outputPrice: Double, // $ pro 1M Output-Token
    val free: Boolean,
    val imageOut: Boolean,
    val vision: Boolean,
    val context: Int = 0
) {
    fun priceLabel(): String =
        if (free) "kostenlos" else "%.2f / %.2f $/1M".format(inputPrice, outputPrice)
    fun contextLabel(): String = when {
        // For example, a context of 1,500,000 gives "1,5M Kontext" with a German decimal comma,
        // and 128000 gives "128k Kontext".
        context >= 1000000 -> "%.1fM Kontext".format(Locale.GERMANY, context / 1_000_000.0)
        context >= 1000 -> "${context / 1000}k Kontext"
        else -> ""
    }
}
