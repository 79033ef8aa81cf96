/*
 * Streams a loop of in-memory PCM to the audio output. play starts a worker thread that writes
 * blocks of up to 1024 frames: first any pre-roll silence with the click, then the frames from
 * positionFrame up to end, wrapping to start. The @Volatile fields let another thread read the
 * position, loop count and counting-in state, and change region, seek point or click while the
 * worker runs. pause clears isPlaying and joins the worker, which pauses and flushes the
 * AudioTrack as it exits. release frees the lazily built track, so it comes last.
 */
package de.pellato.looper.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Plays interleaved 16-bit PCM through an [AudioTrack] on a thread of its own, looping the frames
 * `[start, end)`, after an optional pre-roll of silence that only the click fills. The [click] is
 * mixed in on [clickGrid] (frames of [pcm]); without a grid the loop plays without it.
 */
class LoopPlayer(val pcm: ShortArray, val channels: Int, val sampleRate: Int) {
    val frameCount = pcm.size / channels
    @Volatile var click: ClickTrack? = null
    @Volatile var clickGrid: ClickGrid? = null
    @Volatile var start = 0
        private set
    @Volatile var end = frameCount
        private set
    @Volatile var positionFrame = 0
        private set
    /** Loops finished since [play]. */
    @Volatile var completedLoops = 0
        private set
    @Volatile var isPlaying = false
        private set
    @Volatile var countingIn = false
        private set
    private var thread: Thread? = null
    /**
     * Built on first use. Any channel count other than 1 is set up as stereo, and the buffer holds
     * four blocks of 16-bit frames.
     */
    private val track by lazy {
        val mask = if (channels == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO
        AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
            .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(sampleRate).setChannelMask(mask).build())
            .setBufferSizeInBytes(BLOCK * channels * 2 * 4)
            .build()
    }

    fun setRegion(startFrame: Int, endFrame: Int) {
        // The region always keeps at least one frame: setRegion(500, 200) gives start 500 and end
        // 501.
        start = startFrame.coerceIn(0, frameCount - 1)
        end = endFrame.coerceIn(start + 1, frameCount)
        // The playhead moves only when it falls outside the new region, so narrowing the region
        // around it keeps the current spot.
        if (positionFrame !in start until end) positionFrame = start
    }

    fun seekTo(frame: Int) {
        positionFrame = frame.coerceIn(start, end - 1)
    }

    fun play(preRollFrames: Int = 0, preRollGrid: ClickGrid? = null) {
        // A second play while running is ignored; pause has to come first.
        if (isPlaying) return
        isPlaying = true
        completedLoops = 0
        countingIn = preRollFrames > 0
        thread = Thread({ run(preRollFrames, preRollGrid) }, "LoopPlayer").apply { start() }
    }

    fun pause() {
        isPlaying = false
        // Joining waits until the worker has finished its current write and sleep and has paused
        // and flushed the track.
        thread?.join()
        thread = null
        countingIn = false
    }

    fun release() {
        pause()
        track.release()
    }

    private fun run(preRoll: Int, preRollGrid: ClickGrid?) {
        val block = ShortArray(BLOCK * channels)
        val bytes = ByteBuffer.allocate(block.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        var preDone = 0
        var written = 0L
        val started = System.nanoTime()
        track.play()
        while (isPlaying) {
            val n: Int
            if (preDone < preRoll) {
                n = minOf(BLOCK, preRoll - preDone)
                block.fill(0, 0, n * channels)
                // The pre-roll click counts frames from 0 on preRollGrid, not on the track's
                // clickGrid.
                if (preRollGrid != null) click?.mixInto(block, 0, n, channels, preDone.toLong(), preRollGrid)
                preDone += n
            } else {
                countingIn = false
                // Clamped again on every block, since setRegion or seekTo may have moved the
                // region on another thread since the last one.
                val p = positionFrame.coerceIn(start, end - 1)
                // A block never runs past end, so the last block of a pass can be short. With end
                // 5000 and p 4500, n is 500, playback then wraps to start and completedLoops
                // rises.
                n = minOf(BLOCK, end - p)
                System.arraycopy(pcm, p * channels, block, 0, n * channels)
                clickGrid?.let { click?.mixInto(block, 0, n, channels, p.toLong(), it) }
                if (p + n >= end) {
                    positionFrame = start
                    completedLoops++
                } else {
                    positionFrame = p + n
                }
            }
            bytes.clear()
            bytes.asShortBuffer().put(block, 0, n * channels)
            track.write(bytes, n * channels * 2, AudioTrack.WRITE_BLOCKING)
            // Where a write returns at once, the thread still keeps to the clock of the audio.
            written += n
            // How far the written audio runs ahead of wall time, beyond a 100 ms cushion. With
            // 44100 frames at 44100 Hz written after 200 ms, this is 1000 - 200 - 100 = 700 ms of
            // sleep.
            val ahead = written * 1000 / sampleRate - (System.nanoTime() - started) / 1_000_000 - AHEAD_MS
            if (ahead > 0) Thread.sleep(ahead)
        }
        // Paused and flushed so that what is still queued does not play before the next run.
        track.pause()
        track.flush()
    }

    private companion object {
        const val BLOCK = 1024
        const val AHEAD_MS = 100
    }
}
