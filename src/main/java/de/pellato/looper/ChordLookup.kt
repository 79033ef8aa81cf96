package de.pellato.looper

import de.pellato.looper.audio.Chord
import de.pellato.looper.audio.ChordSpan
import de.pellato.looper.audio.ChordTrack

// The chord spanning a fraction of the track, or null without a detection or when no span
// covers that fraction.
internal suspend fun chordAt(fraction: Float, track: ChordTrack?): Chord? =
    track?.spans?.firstOrNull { fraction >= it.startFrac && fraction < it.endFrac }?.chord
