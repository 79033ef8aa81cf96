package de.pellato.looper

import de.pellato.looper.audio.AudioDecoder
import de.pellato.looper.library.LibraryRepository

private const val CHORD_MIN_WIDTH = 0.003f
private const val KEY_CHORD_OVERLAY = "chord_overlay"
private const val KEY_CLICK_PITCH = "click_pitch"
private const val KEY_CLICK_THROUGH_LOOP = "click_through_loop"
private const val KEY_CLICK_VOLUME = "click_volume"
private const val KEY_DETECT_MODE = "detect_mode"
private const val KEY_EDGE_INSET = "edge_inset"
private const val KEY_FOLLOW_PLAYHEAD = "follow_playhead"
private const val KEY_GERMAN_NOTES = "german_notes"
private const val KEY_KEEP_SCREEN_ON = "keep_screen_on"
private const val KEY_SAVE_ZOOM = "save_zoom"
private const val KEY_SHOW_CHORDS = "show_chords"
private const val KEY_THEME_MODE = "theme_mode"
private const val KEY_WHATS_NEW_SEEN = "whats_new_seen"
const val MAX_ARRANGEMENT_STEPS = 16
const val MAX_SAVED_LOOPS = 10
private const val RECENTS_LIMIT = 5

/**
 * Maps a decode/load failure to a string resource id.
 * Unrecognized failures fall back to a generic unknown message.
 */
internal fun Throwable.toErrorMessage(): Int = when (this) {
    is LibraryRepository.UnreadableFileException -> R.string.error_unreadable_file
    is AudioDecoder.DecodeException -> when (failure) {
        // This `when` covers every DecodeFailure, so a new failure value must get its own message
        // here.
        AudioDecoder.DecodeFailure.CANNOT_OPEN -> R.string.error_cannot_open_file
        AudioDecoder.DecodeFailure.DECODE_FAILED -> R.string.error_decode_failed
    }
    else -> R.string.error_unknown
}

/**
 * A null or unrecognised name, such as a stored value no longer in ThemeMode, falls back to SYSTEM
 * instead of throwing.
 */
internal fun readThemeMode(name: String?): ThemeMode =
    ThemeMode.entries.firstOrNull { it.name == name } ?: ThemeMode.SYSTEM
