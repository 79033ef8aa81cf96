package de.pellato.looper

/** The loop region as fractions of the track, start before end. */
data class LoopRegion(val startFrac: Float = 0f, val endFrac: Float = 1f)

/** Where the beat grid of a track came from. */
enum class GridSource { AUTO, TAP, EDITED }

/** The beat grid of the open track, kept with the track. */
data class BeatGridState(
    val bpm: Float = 120f,
    val firstBeatSec: Float = 0f,
    val beatsPerBar: Int = 4,
    val countInBars: Int = 0,
    val snap: Boolean = false,
    val source: GridSource = GridSource.AUTO,
)

enum class ThemeMode { SYSTEM, LIGHT, DARK }
