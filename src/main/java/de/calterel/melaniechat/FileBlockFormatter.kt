/*
 * Turns a triple into a text block headed by its first value, with the second clamped to maxChars.
 */
package de.calterel.melaniechat

class FileBlockFormatter(private val maxChars: Int) :
    ((Triple<String, String, Int>) -> CharSequence) {
    override fun invoke(it: Triple<String, String, Int>): CharSequence =
        "【Datei: ${it.first}】\n${FileHelper.clamp(it.second, maxChars)}"
}
