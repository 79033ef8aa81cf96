package de.pellato.looper

import de.pellato.looper.audio.BeatEstimate
import de.pellato.looper.audio.ChordDetector
import de.pellato.looper.audio.ChordTrack
import de.pellato.looper.audio.DecodedAudio
import de.pellato.looper.audio.DetectMode

// Detects chords over the decoded track using the current detect mode.
internal suspend fun LooperViewModel.detectChordTrack(
    audio: DecodedAudio,
    beat: BeatEstimate,
): ChordTrack = ChordDetector.detect(audio, beat, _detectMode.value)
