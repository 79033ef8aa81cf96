package de.pellato.looper

import java.util.Locale
import kotlin.text.Regex
import kotlin.text.RegexOption

private val UNSAFE = Regex("[\\\\/:*?\"<>|\\p{Cntrl}]")
private val AUDIO_EXTENSION = Regex("\\.(mp3|wav|m4a|aac|ogg|oga|opus|flac|3gp|mp4|amr)$", RegexOption.IGNORE_CASE)

/**
 * The suggested file name for an exported loop, built from the track name,
 * the loop label and the playback speed.
 */
fun loopExportName(trackName: String, loopLabel: String?, speed: Float): String {
    val track = clean(trackName.trim().replace(AUDIO_EXTENSION, "")).ifEmpty { "loop" }
    val loop = loopLabel?.let(::clean)?.ifEmpty { null }?.let { "- $it" }
    val rate = if (speed == 1f) null
    else "(" + String.format(Locale.US, "%.2f", speed).trimEnd('0').trimEnd('.') + "x)"
    return ((listOf(track, loop) + rate).filterNotNull().joinToString(" ") + ".wav")
}

/** Replaces every [UNSAFE] match with an underscore and trims the result. */
private fun clean(s: String) = s.replace(UNSAFE, "_").trim().trimEnd('.')
