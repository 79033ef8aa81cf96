package de.pellato.looper.audio

/**
 * A source of interleaved PCM frames, read piece by piece so that a writer
 * does not need the whole audio as one array.
 */
interface PcmSource {
    val channels: Int
    val frameCount: Int
    /** Copies [frames] frames from frame [frame] into [dest] (≥ frames×channels samples). */
    fun read(frame: Int, dest: ShortArray, frames: Int)
}
