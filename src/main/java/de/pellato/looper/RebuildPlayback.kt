/*
 * Cuts the loop region's frames out of the decoded PCM, time-stretches them on a background
 * dispatcher, then swaps the view model's player onto the result unless the coroutine was
 * cancelled meanwhile.
 */
package de.pellato.looper

import de.pellato.looper.audio.DecodedAudio
import de.pellato.looper.audio.TimeStretch

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Stretches a loop's region by the given ratio and rebuilds the player around it.
 */
internal suspend fun CoroutineScope.rebuildPlayback(
    viewModel: LooperViewModel,
    audio: DecodedAudio,
    region: LoopRegion,
    wasPlaying: Boolean,
    ratio: Float,
) {
    val startF = audio.fractionToFrame(region.startFrac)
    // Forces at least one frame, so a region whose start equals its end still yields a non-empty
    // slice.
    val endF = audio.fractionToFrame(region.endFrac).coerceAtLeast(startF + 1)
    val stretchedPcm = withContext(Dispatchers.Default) {
        // PCM is interleaved, so frames scale by channel count; stereo frames 100..200 copy
        // samples 200..400.
        val src = audio.pcm.copyOfRange(startF * audio.channels, endF * audio.channels)
        TimeStretch.stretch(src, audio.channels, audio.sampleRate, ratio)
    }
    if (!isActive) return  // cancelled while stretching — don't swap player state
    viewModel.stretchStartFrac = region.startFrac
    viewModel.stretchEndFrac = region.endFrac
    viewModel.swapPlayer(stretchedPcm, audio.channels, audio.sampleRate, true, region, audio, wasPlaying)
    viewModel._stretching.value = false
}
