package de.pellato.looper.ui

import androidx.compose.ui.graphics.Color

/**
 * Colors used when drawing the waveform, its minimap, beat grid and chord lane.
 */
internal class WaveformColors(
    public val wave: Color,
    public val waveActive: Color,
    public val handle: Color,
    public val tabFill: Color,
    public val grip: Color,
    public val dim: Color,
    public val minimapTrack: Color,
    public val minimapWindow: Color,
    public val gridLine: Color,
    public val downbeatLine: Color,
    public val chordLaneBg: Color,
    public val chordText: Color,
)
