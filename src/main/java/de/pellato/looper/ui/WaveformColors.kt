package de.pellato.looper.ui

import androidx.compose.ui.graphics.Color

/**
 * Colors used when drawing the waveform, its minimap, beat grid and chord lane.
 */
internal class WaveformColors(
    val wave: Color,
    val waveActive: Color,
    val handle: Color,
    val tabFill: Color,
    val grip: Color,
    val dim: Color,
    val minimapTrack: Color,
    val minimapWindow: Color,
    val gridLine: Color,
    val downbeatLine: Color,
    val chordLaneBg: Color,
    val chordText: Color,
)
