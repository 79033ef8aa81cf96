/*
 * Labels a track with chords beat by beat. detect cuts the mono mix at beat boundaries derived
 * from a BeatEstimate, asks chordOf for one chord per beat, and merges runs of equal chords into
 * spans given as fractions of the track. chordOf windows a power-of-two slice from the middle of
 * the beat and folds the FFT power in a mode-dependent band into 12 pitch classes. It then returns
 * either the strongest class as a root or the best match among 48 major, minor, maj7 and min7
 * templates.
 */
package de.pellato.looper.audio

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Detects a chord per beat from a chroma (the energy of each pitch class) of that beat's spectrum;
 * equal neighbours merge into one span.
 */
object ChordDetector {
    private const val MAX_FFT = 8192
    /**
     * Each note weighs 1/sqrt(note count), so every template has unit length. A four-note template
     * therefore does not win just by covering more classes.
     */
    private val TEMPLATES = (0 until 12).flatMap { root ->
        listOf(Chord.Quality.MAJ to intArrayOf(0, 4, 7), Chord.Quality.MIN to intArrayOf(0, 3, 7),
            Chord.Quality.MAJ7 to intArrayOf(0, 4, 7, 11), Chord.Quality.MIN7 to intArrayOf(0, 3, 7, 10))
            .map { (q, steps) -> Chord(root, q) to FloatArray(12).also { t -> steps.forEach { t[(root + it) % 12] = 1f / sqrt(steps.size.toFloat()) } } }
    }

    fun detect(audio: DecodedAudio, beat: BeatEstimate, mode: DetectMode): ChordTrack {
        val mono = audio.mono()
        val rate = audio.sampleRate
        val beatFrames = if (beat.bpm > 0) (rate * 60f / beat.bpm).toInt() else rate / 2
        // The first boundary is the first beat modulo one beat, so the grid reaches back toward
        // the start. At 44100 Hz and 120 bpm a beat is 22050 frames, and a first beat at 1.2 s
        // (frame 52920) gives 8820, 30870 and so on.
        val bounds = generateSequence((beat.firstBeatSec * rate).toInt() % beatFrames) { it + beatFrames }
            .takeWhile { it < mono.size }.toMutableList()
        // A partial beat before the first boundary becomes a span of its own, and the end of the
        // audio closes the last span.
        if (bounds.firstOrNull() != 0) bounds.add(0, 0)
        bounds.add(mono.size)
        val spans = mutableListOf<ChordSpan>()
        for (i in 0 until bounds.size - 1) {
            val chord = chordOf(mono, bounds[i], bounds[i + 1], rate, mode)
            val start = bounds[i].toFloat() / mono.size
            val end = bounds[i + 1].toFloat() / mono.size
            val last = spans.lastOrNull()
            if (last != null && last.chord == chord) spans[spans.size - 1] = last.copy(endFrac = end)
            else spans.add(ChordSpan(start, end, chord))
        }
        return ChordTrack(spans)
    }

    private fun chordOf(mono: FloatArray, from: Int, to: Int, rate: Int, mode: DetectMode): Chord? {
        var n = MAX_FFT
        // The FFT size halves from 8192 until it fits the beat, but stops at 256. A beat shorter
        // than 256 frames yields null.
        while (n > to - from && n > 256) n /= 2
        if (to - from < n) return null
        val offset = from + (to - from - n) / 2
        val re = FloatArray(n) { mono[offset + it] * (0.5f - 0.5f * cos(2 * PI * it / (n - 1)).toFloat()) }
        val im = FloatArray(n)
        Fft.transform(re, im)
        val (low, high) = if (mode == DetectMode.BASS) 40f to 260f else 60f to 2000f
        val chroma = FloatArray(12)
        for (k in 1 until n / 2) {
            val f = k.toFloat() * rate / n
            if (f < low || f > high) continue
            // Rounds to the nearest semitone from A440 and adds 9 so that 0 is C. 440 Hz gives 0 +
            // 9 = 9 (A), and 261.6 Hz gives -9 + 9 = 0 (C).
            val pc = Math.floorMod((12 * ln(f / 440f) / ln(2f)).roundToInt() + 9, 12)
            chroma[pc] += re[k] * re[k] + im[k] * im[k]
        }
        val norm = sqrt(chroma.sumOf { (it * it).toDouble() }).toFloat()
        if (norm < 1e-3f) return null
        // Every mode other than CHORDS returns only the strongest pitch class, as a ROOT chord.
        if (mode != DetectMode.CHORDS) return Chord(chroma.indices.maxByOrNull { chroma[it] }!!, Chord.Quality.ROOT)
        return TEMPLATES.maxByOrNull { (_, t) -> (0 until 12).sumOf { (t[it] * chroma[it]).toDouble() } }!!.first
    }
}
