package de.pellato.looper.audio

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * The metronome's click.
 *
 * [mixInto] adds this track to a block of interleaved playback PCM. As the block's frame range is
 * walked, every beat of the [ClickGrid] inside it is rendered: short exponentially-decaying
 * enveloped tones — a higher one on the bar downbeats, a lower one on the rest — plus a light duck
 * (a momentary gain dip) of the *rest of the mix* for exactly the click's span, so the click stays
 * audible over the music playing while it sounds.
 *
 * Pure math, no lifecycle owner. [gain] and [pitch] are `@Volatile`; a pitch change swaps in a
 * fresh render of the ticks.
 */
class ClickTrack(
    private val sampleRate: Int,
    pitch: ClickPitch = ClickPitch.MID,
) {
    /** Click level; 0 mutes it. */
    @Volatile var gain: Float = DEFAULT_GAIN

    /**
     * The click's two sounds. Setting it re-renders the ticks — never call it per block
     * (the tick render allocates the two tick buffers).
     */
    @Volatile var pitch: ClickPitch = pitch
        set(value) {
            if (field != value) {
                field = value
                render = render(value)
            }
        }

    @Volatile private var render = render(pitch)

    fun mixInto(dest: ShortArray, destOffset: Int, frames: Int, channels: Int, startFrame: Long, grid: ClickGrid) {
        // Read once so the whole block uses one level.
        val gain = this.gain
        if (gain <= 0f || frames <= 0 || grid.framesPerBeat <= 0.0) return
        // One snapshot: a concurrent pitch change can't pair an old accent with a new plain tick
        // mid-block.
        val render = render
        val endFrame = startFrame + frames
        val amp = MAX_GAIN * gain

        // Walk the beats that can touch this block: from the first beat whose tail could reach
        // into [startFrame] to the last one starting before [endFrame].
        var k = floor((startFrame - render.longest - grid.firstBeatFrame) / grid.framesPerBeat).toLong()
        // E.g. 44100 Hz, firstBeatFrame 0, spacing 22050.5, block 44100..44611: k starts at
        // floor(42777 / 22050.5) = 1, lastK = 2.
        val lastK = floor((endFrame - 1 - grid.firstBeatFrame) / grid.framesPerBeat).toLong()
        while (k <= lastK) {
            // Rounded from k × spacing each time, so no error accumulates: beat 3 lands at
            // round(66151.5) = 66152.
            val beatStart = grid.firstBeatFrame + Math.round(k * grid.framesPerBeat)
            // barPhase shifts which beats get the accent.
            val isAccent = Math.floorMod(k + grid.barPhase, grid.beatsPerBar.toLong()) == 0L
            val voice = if (isAccent) render.accent else render.plain
            val from = max(beatStart, startFrame)
            // A beat whose tail ends before this block leaves from >= to and writes nothing.
            val to = min(beatStart + voice.pcm.size, endFrame)
            for (f in from until to) {
                val i = (f - beatStart).toInt()
                val sample = (voice.pcm[i] / FULL_SCALE) * amp
                // Duck only what is already in [dest] — never this click's own contribution.
                val duck = 1f - DUCK_DEPTH * gain * voice.env[i]
                // Interleaved: the mono tick goes to every channel of frame f.
                var idx = destOffset + (f - startFrame).toInt() * channels
                repeat(channels) {
                    val mix = Gain.softClip((dest[idx] / FULL_SCALE) * duck + sample)
                    dest[idx] = (mix * FULL_SCALE).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
                    idx++
                }
            }
            k++
        }
    }

    /** One tick: mono PCM plus its envelope (which also drives [mixInto]'s music duck). */
    private class Voice(val pcm: ShortArray, val env: FloatArray)

    /** The two ticks rendered at the current rate/pitch — swapped whole on a pitch change. */
    private class Voices(val accent: Voice, val plain: Voice) {
        val longest = maxOf(accent.pcm.size, plain.pcm.size)
    }

    private fun render(pitch: ClickPitch) = Voices(
        accent = renderClick(pitch.accentHz),
        plain = renderClick(pitch.plainHz),
    )

    private fun renderClick(freq: Float): Voice {
        // At 44100 Hz: 1323 frames.
        val length = sampleRate * DURATION_MS / 1000
        val raw = FloatArray(length)
        val env = FloatArray(length)
        var peak = 0f
        for (i in 0 until length) {
            val t = i.toFloat() / sampleRate
            // Fast exponential decay — a tick, not a ring.
            env[i] = exp(-9f * t * (1000f / DURATION_MS)).toFloat()
            // The fundamental plus a softened 2.76× partial for a little more than a sine.
            raw[i] = (
                sin(2.0 * PI * freq * t).toFloat() +
                    0.6f * sin(2.0 * PI * freq * 2.76 * t).toFloat()
                ) * env[i]
            val level = abs(raw[i])
            if (level > peak) peak = level
        }
        // Normalises the peak to full scale; an all-zero render stays silent instead of dividing
        // by zero.
        val scale = if (peak > 0f) Short.MAX_VALUE / peak else 0f
        val pcm = ShortArray(length) { (raw[it] * scale).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort() }
        return Voice(pcm, env)
    }

    companion object {
        /** Scales [gain] into the tick's peak level. */
        private const val MAX_GAIN = 2.5f

        /** Initial [gain]. */
        const val DEFAULT_GAIN = 0.5f

        private const val FULL_SCALE = 32768f

        /** Deepest duck of the rest of the mix (at gain 1) — so a bed can drop to 55 % for one tick. */
        private const val DUCK_DEPTH = 0.45f

        /** Length of one rendered tick. */
        const val DURATION_MS = 30
    }
}
