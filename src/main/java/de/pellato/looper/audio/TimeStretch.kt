package de.pellato.looper.audio

import kotlin.math.PI
import kotlin.math.cos

/**
 * Changes the speed of interleaved 16-bit PCM without changing its pitch (WSOLA): windows of the
 * source are overlap-added at a fixed output hop, each taken near its nominal place where it best
 * continues the window before it.
 */
object TimeStretch {
    fun stretch(src: ShortArray, channels: Int, sampleRate: Int, ratio: Float): ShortArray {
        val frames = src.size / channels
        val outFrames = (frames / ratio).toInt()
        val win = (sampleRate * WINDOW_SEC).toInt().coerceAtMost(frames).coerceAtLeast(2)
        val hop = win / 2
        val tolerance = (sampleRate * TOLERANCE_SEC).toInt()
        val window = FloatArray(win) { 0.5f - 0.5f * cos(2 * PI * it / win).toFloat() }
        val mono = FloatArray(frames) { f -> (0 until channels).sumOf { src[f * channels + it].toInt() }.toFloat() }
        val out = FloatArray((outFrames + win) * channels)
        val weight = FloatArray(outFrames + win)
        var previous = 0
        var outPos = 0
        while (outPos < outFrames) {
            val nominal = (outPos * ratio).toInt().coerceAtMost(frames - win)
            var best = nominal
            if (outPos > 0) {
                // The natural continuation of the previous window, compared over one hop.
                val target = (previous + hop).coerceAtMost(frames - hop)
                var bestScore = Double.NEGATIVE_INFINITY
                for (candidate in maxOf(0, nominal - tolerance)..minOf(frames - win, nominal + tolerance)) {
                    var score = 0.0
                    for (i in 0 until hop step 2) score += mono[target + i] * mono[candidate + i]
                    if (score > bestScore) { bestScore = score; best = candidate }
                }
            }
            for (i in 0 until win) {
                weight[outPos + i] += window[i]
                for (c in 0 until channels) out[(outPos + i) * channels + c] += window[i] * src[(best + i) * channels + c]
            }
            previous = best
            outPos += hop
        }
        return ShortArray(outFrames * channels) {
            val w = weight[it / channels]
            (if (w > 1e-3f) out[it] / w else 0f).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
    }

    private const val WINDOW_SEC = 0.04
    private const val TOLERANCE_SEC = 0.008
}
