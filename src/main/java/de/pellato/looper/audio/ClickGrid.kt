package de.pellato.looper.audio

/**
 * A metronome's timing grid, in **frame units** (output frames at the track's sample rate).
 * Beat k sits at [firstBeatFrame] + k × [framesPerBeat] (fractional — mixInto treats [framesPerBeat]
 * as a [Double] and rounds at render time, so non-integer spacing doesn't accumulate a per-beat
 * error). Every [beatsPerBar]-th beat is a bar downbeat and gets the higher-pitched accent tick;
 * every other beat gets the plain tick.
 */
data class ClickGrid(
    val firstBeatFrame: Long,
    val framesPerBeat: Double,
    val beatsPerBar: Int,
    /**
     * Shifts the accent cycle without moving the grid: the accent lands on the beat *timeline
     * positions* `k` with `(k + barPhase) mod beatsPerBar == 0`.
     */
    val barPhase: Long = 0L,
)
