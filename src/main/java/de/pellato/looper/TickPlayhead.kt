package de.pellato.looper

import de.pellato.looper.audio.LoopPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Polls the player position (~30 fps) to move the playhead indicator and the count-in phase. Position
 * ticks in source frames; the playhead is mapped into stretched space when Time Stretch is on. */
suspend fun LooperViewModel.tickPlayhead(scope: CoroutineScope, loopPlayer: LoopPlayer) {
    // The floor of 1 keeps the division finite when the player reports zero frames.
    val total = loopPlayer.frameCount.coerceAtLeast(1)
    // Read once per call, so a stretch range changed during playback is not picked up here.
    val stretchSpan = stretchEndFrac - stretchStartFrac
    while (scope.isActive && loopPlayer.isPlaying) {
        _countingIn.value = loopPlayer.countingIn
        val fraction = loopPlayer.positionFrame.toFloat() / total
        // Example: with a stretch range of 0.2 to 0.6, a fraction of 0.5 gives a playhead of 0.4.
        _playhead.value = if (stretched) stretchStartFrac + fraction * stretchSpan else fraction
        delay(33)
    }
    // Reset once polling stops, so the count-in indicator does not stay on after playback ends.
    _countingIn.value = false
}
