package de.pellato.looper.audio

/** What the live detection listens for. */
enum class DetectMode {
    /** Full chords. */
    CHORDS,
    /** Chord roots. */
    ROOTS,
    /** Bass notes. */
    BASS,
}
