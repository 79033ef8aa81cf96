package de.pellato.looper.audio

/** The detected tempo of a track and the time of its first beat. */
data class BeatEstimate(val bpm: Float, val firstBeatSec: Float)

/**
 * Tempo from the autocorrelation of an onset envelope (the rise of the energy per hop) within a
 * musical range, then the phase that puts the most onsets on the beats.
 */
object BeatDetector {
    private const val HOP = 256
    private const val MIN_BPM = 60f
    private const val MAX_BPM = 200f

    fun detect(audio: DecodedAudio): BeatEstimate {
        val mono = audio.mono()
        val hops = mono.size / HOP
        val energy = FloatArray(hops) { h -> (0 until HOP).sumOf { (mono[h * HOP + it] * mono[h * HOP + it]).toDouble() }.toFloat() }
        val onset = FloatArray(hops) { if (it == 0) 0f else maxOf(0f, energy[it] - energy[it - 1]) }
        val hopsPerSec = audio.sampleRate.toFloat() / HOP
        val minLag = (hopsPerSec * 60 / MAX_BPM).toInt().coerceAtLeast(1)
        val maxLag = (hopsPerSec * 60 / MIN_BPM).toInt().coerceAtMost(hops - 1)
        if (maxLag <= minLag + 1) return BeatEstimate(120f, 0f)
        val acf = FloatArray(maxLag + 2) { lag -> (0 until hops - lag).sumOf { (onset[it] * onset[it + lag]).toDouble() }.toFloat() }
        val best = (minLag..maxLag).maxByOrNull { acf[it] }!!
        if (acf[best] <= 0f) return BeatEstimate(120f, 0f)
        // A parabola through the peak and its neighbours gives the lag between whole hops.
        val (a, b, c) = Triple(acf[best - 1], acf[best], acf[best + 1])
        val lag = best + (if (a - 2 * b + c != 0f) 0.5f * (a - c) / (a - 2 * b + c) else 0f)
        val phase = (0 until best).maxByOrNull { o ->
            var sum = 0f
            var i = o.toFloat()
            while (i < hops) { sum += onset[i.toInt()]; i += lag }
            sum
        } ?: 0
        return BeatEstimate(60f * hopsPerSec / lag, phase / hopsPerSec)
    }
}
