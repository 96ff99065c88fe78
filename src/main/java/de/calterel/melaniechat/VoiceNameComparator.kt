/*
 * Orders TTS voices by name, using case-sensitive String comparison.
 */
package de.calterel.melaniechat

import android.speech.tts.Voice

class VoiceNameComparator : Comparator<Voice> {
    override fun compare(
        a: Voice,
        b: Voice,
    ): Int = a.name.compareTo(b.name)
}
