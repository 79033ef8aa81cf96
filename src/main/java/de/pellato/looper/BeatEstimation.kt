package de.pellato.looper

import de.pellato.looper.audio.BeatDetector
import de.pellato.looper.audio.BeatEstimate
import de.pellato.looper.audio.DecodedAudio

// Estimates the beat of the decoded audio.
internal suspend fun estimateBeats(target: DecodedAudio): BeatEstimate = BeatDetector.detect(target)
