package de.pellato.looper.audio

/** A decoded track: interleaved 16-bit PCM. */
class DecodedAudio(val pcm: ShortArray, val channels: Int, val sampleRate: Int) {
    val frameCount: Int = pcm.size / channels
    val durationMs: Long = frameCount * 1000L / sampleRate

    fun fractionToFrame(fraction: Float): Int = (fraction.coerceIn(0f, 1f) * frameCount).toInt()

    /** The mono mix of the frames, as floats in -1..1. */
    fun mono(): FloatArray = FloatArray(frameCount) { f ->
        var sum = 0
        for (c in 0 until channels) sum += pcm[f * channels + c]
        sum / (32768f * channels)
    }
}
