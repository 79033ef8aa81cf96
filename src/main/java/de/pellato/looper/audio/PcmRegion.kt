/*
 * Exposes a frame window of an interleaved sample array as a PcmSource.
 */
package de.pellato.looper.audio

/** A frame range of an interleaved PCM array. */
class PcmRegion(
    val pcm: ShortArray,
    override val channels: Int,
    val startFrame: Int = 0,
    endFrame: Int = pcm.size / channels,
) : PcmSource {
    override val frameCount: Int = endFrame - startFrame
    override fun read(frame: Int, dest: ShortArray, frames: Int) {
        // Stereo, startFrame 10, frame 2: copying starts at sample (10+2)×2 = 24.
        System.arraycopy(pcm, (startFrame + frame) * channels, dest, 0, frames * channels)
    }
}
