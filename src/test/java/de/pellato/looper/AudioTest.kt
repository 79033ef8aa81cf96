/*
 * Checks the audio helpers and the loop player against synthetic signals whose correct answers are
 * known in advance. The checks cover the beat, chord and FFT analysis, time stretching, export
 * naming, library search and the recent-tracks list. Player tests route the bytes written to
 * Robolectric's shadow AudioTrack into a buffer through the played helper, then compare the
 * captured frames with the expected samples.
 */
package de.pellato.looper

import de.pellato.looper.audio.*
import de.pellato.looper.library.LibraryTrack
import de.pellato.looper.library.TrackQuery
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.hypot
import kotlin.math.sin

private const val RATE = 44100

/**
 * Mono PCM at RATE made of summed sines, each with amplitude 5000, so four tones peak at 20000 and
 * stay inside the Short range.
 */
private fun tones(seconds: Float, vararg hz: Double) =
    DecodedAudio(ShortArray((RATE * seconds).toInt()) { i -> (hz.sumOf { sin(2 * PI * it * i / RATE) } * 5000).toInt().toShort() }, 1, RATE)

/** The audio and library classes that the jobs rest on, called as the app calls them. */
@RunWith(RobolectricTestRunner::class)
class AudioTest {
    @Test
    fun beatDetectorFinds120BpmInAClickTrack() {
        // A 300-sample burst every RATE/2 = 22050 samples is one click each half second, which
        // over 8 s gives 120 beats per minute.
        val pcm = ShortArray(RATE * 8) { i -> if (i % (RATE / 2) < 300) (20000 * sin(i * 0.3)).toInt().toShort() else 0 }
        assertEquals(120f, BeatDetector.detect(DecodedAudio(pcm, 1, RATE)).bpm, 1f)
    }

    @Test
    fun stretchToHalfSpeedDoublesTheLengthAndKeepsThePitch() {
        val src = tones(1f, 440.0).pcm
        val out = TimeStretch.stretch(src, 1, RATE, 0.5f)
        assertEquals(2f * src.size, out.size.toFloat(), 2f)
        // Counts rising zero crossings: 440 Hz stretched over 2 s should give 880 if the pitch is
        // unchanged.
        val rises = (1 until out.size).count { out[it - 1] < 0 && out[it] >= 0 }
        assertEquals(880f, rises.toFloat(), 15f)
    }

    @Test
    fun triadsAreFoundAsChordsAndAsRoots() {
        val beat = BeatEstimate(60f, 0f)
        // C3 under C4, E4 and G4; the Am clip is A2 under A3, C4 and E4, so ROOTS mode should
        // report only "A".
        val c = tones(2f, 130.81, 261.63, 329.63, 392.0)
        val am = tones(2f, 110.0, 220.0, 261.63, 329.63)
        fun name(audio: DecodedAudio, mode: DetectMode) = ChordDetector.detect(audio, beat, mode).spans.single().chord!!.name()
        assertEquals(listOf("C", "Am", "C", "A"), listOf(name(c, DetectMode.CHORDS), name(am, DetectMode.CHORDS),
            name(c, DetectMode.ROOTS), name(am, DetectMode.ROOTS)))
    }

    @Test
    fun chordAtTakesTheSpanStartingAtOrBeforeTheFraction() = runBlocking {
        val track = ChordTrack(listOf(ChordSpan(0f, 0.5f, Chord(0, Chord.Quality.MAJ)), ChordSpan(0.5f, 1f, Chord(9, Chord.Quality.MIN))))
        // 0.5 falls on the start of the second span and gives Am; 1.0 gives null like a null
        // track.
        assertEquals(listOf("C", "Am", "Am", null, null), listOf(0.2f, 0.5f, 0.7f, 1f).map { chordAt(it, track)?.name() } + chordAt(0.2f, null))
        assertEquals("H", Chord(11, Chord.Quality.ROOT).name(german = true))
    }

    @Test
    fun fftPutsASineInItsBin() {
        // Exactly 5 cycles in 64 samples land in bin 5; only bins below 32 are searched because a
        // real input mirrors them above.
        val re = FloatArray(64) { sin(2 * PI * 5 * it / 64).toFloat() }
        val im = FloatArray(64)
        Fft.transform(re, im)
        assertEquals(5, (0 until 32).maxByOrNull { hypot(re[it], im[it]) })
    }

    @Test
    fun exportNamesAndQueries() {
        assertEquals("My Song - Verse (0.75x).wav", loopExportName("My Song.mp3", "Verse", 0.75f))
        assertEquals("a_b_c (1.5x).wav", loopExportName("a/b:c.FLAC", " ", 1.5f))
        assertEquals("loop.wav", loopExportName(".mp3", null, 1f))
        assertNull(TrackQuery.of(" \t "))
        val query = TrackQuery.of("  cafe SONG ")!!
        assertTrue(query.matches(LibraryTrack("1", "Café", "my song.mp3")))
        // With file name "other.mp3", the word "song" matches neither field, so the query fails
        // even though "cafe" matches the title.
        assertFalse(query.matches("Café", "other.mp3"))
    }

    @Test
    fun recentTracksAreTheOpenedOnesNewestFirstFiveAtMost() = runBlocking {
        // Both track 0 (0 × 10) and track 3 get lastOpenedAt 0 and are expected to be left out,
        // leaving 7, 6, 5, 4, 2.
        val tracks = (0..7).map { LibraryTrack("$it", "t", "t.wav", lastOpenedAt = if (it == 3) 0L else it * 10L) }
        assertEquals(listOf("7", "6", "5", "4", "2"), RecentTracksFlow(flowOf(tracks)).first().map { it.id })
    }

    // Waits for frames × 2 bytes because the output is 16-bit mono, then decodes the first frames
    // samples as little-endian. The buffer is locked because the listener runs on the player's
    // writing thread.
    private fun played(player: LoopPlayer, frames: Int, preRoll: Int = 0, grid: ClickGrid? = null): ShortArray {
        val out = ByteArrayOutputStream()
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, bytes, _ -> synchronized(out) { out.write(bytes) } }
        ShadowAudioTrack.addAudioDataListener(listener)
        player.play(preRoll, grid)
        while (synchronized(out) { out.size() } < frames * 2) Thread.sleep(5)
        player.pause()
        ShadowAudioTrack.removeAudioDataListener(listener)
        val shorts = ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        return ShortArray(frames).also { shorts.get(it) }
    }

    @Test
    fun playerLoopsTheRegionInOrderAndCountsLoops() {
        // Sample values equal their index, so looping frames 100–299 must give 100..299 three
        // times in 600 frames.
        val player = LoopPlayer(ShortArray(1000) { it.toShort() }, 1, 8000).apply { setRegion(100, 300) }
        val out = played(player, 600)
        assertArrayEquals(ShortArray(600) { (100 + it % 200).toShort() }, out)
        // At least 3, not exactly 3, because the player may write beyond the 600 captured frames
        // before the pause.
        assertTrue(player.completedLoops >= 3)
    }

    @Test
    fun countInPlaysItsFramesWithTheClickBeforeTheLoop() {
        val player = LoopPlayer(ShortArray(8000) { 1000 }, 1, 8000)
        player.click = ClickTrack(8000)
        // A 16000-frame pre-roll is 2 s at 8000 Hz with a click every 4000 frames, and it must
        // hold none of the loop's constant 1000 samples.
        val out = played(player, 20000, 16000, ClickGrid(0, 4000.0, 4))
        assertTrue(out.take(16000).all { it != 1000.toShort() })
        assertTrue(out.take(16000).any { it != 0.toShort() })
        assertTrue(out.drop(16000).all { it == 1000.toShort() })
    }

    @Test
    fun clickIsMixedOnItsGridAndSilentWhenMuted() {
        val player = LoopPlayer(ShortArray(8000), 1, 8000)
        player.click = ClickTrack(8000)
        player.clickGrid = ClickGrid(0, 4000.0, 4)
        assertTrue(played(player, 8000).any { it != 0.toShort() })
        player.click!!.gain = 0f
        // Rewinds so the second capture covers the same frames with the click's gain set to 0.
        player.seekTo(0)
        assertTrue(played(player, 8000).all { it == 0.toShort() })
    }
}
