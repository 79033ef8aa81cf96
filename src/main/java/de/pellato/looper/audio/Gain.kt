package de.pellato.looper.audio

import kotlin.math.abs
import kotlin.math.sign
import kotlin.math.tanh

object Gain {
    private const val KNEE = 0.8f

    /** Leaves samples below the knee as they are and bends louder ones smoothly under full scale. */
    fun softClip(x: Float): Float {
        val a = abs(x)
        return if (a <= KNEE) x else sign(x) * (KNEE + (1 - KNEE) * tanh((a - KNEE) / (1 - KNEE)))
    }
}
