package de.pellato.looper

import de.pellato.looper.audio.ClickGrid
import de.pellato.looper.audio.DecodedAudio
import de.pellato.looper.audio.LoopPlayer
import de.pellato.looper.library.SavedLoop
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Plays a song [arrangement] back through each saved section in order, looping each one `repeats` times,
 * and starts over from the first section when [repeatWhole] is set. Leaves the loop set to the last
 * section on stop. The count-in pre-roll from [countInPreRoll] is only used when the player starts.
 */
suspend fun LooperViewModel.playArrangement(
    sessionScope: CoroutineScope,
    withCount: Boolean,
    arrangement: List<Pair<SavedLoop, Int>>,
    decoded: DecodedAudio,
    loopPlayer: LoopPlayer,
    repeatWhole: Boolean,
) {
    // 0/1: pre-roll, 2: init step, 3: wait until the position is inside the section,
    // 4: wait for repeats, 5: advance, restart or stop.
    var phase = if (withCount) 0 else 1
    // Cleared after the first play, so only the player start gets the count-in.
    var pre = Pair<Int, ClickGrid?>(0, null)
    var i = 0
    var repeats = 0
    var startF = 0
    var endF = 0
    var observed = 0
    loop@ while (true) {
        when (phase) {
            0 -> { pre = countInPreRoll(); phase = 1 }
            1 -> {
                if (!sessionScope.isActive) break@loop
                phase = 2
            }
            2 -> {
                // The arrangement must be non-empty, because the index starts at 0.
                val (loop, rp) = arrangement[i]
                repeats = rp
                _playingStep.value = i
                startF = decoded.fractionToFrame(loop.startFrac)
                // Forces at least one frame, so start 4800 and end 4800 give end 4801.
                endF = decoded.fractionToFrame(loop.endFrac).coerceAtLeast(startF + 1)
                _region.value = LoopRegion(loop.startFrac, loop.endFrac)
                loopPlayer.setRegion(startF, endF)
                loopPlayer.seekTo(startF)
                if (!loopPlayer.isPlaying) {
                    loopPlayer.play(pre.first, pre.second)
                    pre = Pair(0, null)
                    launchTicker(loopPlayer)
                }
                phase = 3
            }
            3 -> {
                // Loop counting waits until the position is inside the new section.
                if (sessionScope.isActive &&
                    (loopPlayer.positionFrame < startF || loopPlayer.positionFrame >= endF)) {
                    delay(10)
                    continue@loop
                }
                // This is the baseline: repeats count the loops completed after this point.
                observed = loopPlayer.completedLoops
                phase = 4
            }
            4 -> {
                // Example: with repeats 2 and a baseline of 5, this advances at 7. Cancellation
                // also exits here.
                if (!sessionScope.isActive || loopPlayer.completedLoops - observed >= repeats) {
                    phase = 5
                    continue@loop
                }
                delay(20)
            }
            5 -> {
                if (!sessionScope.isActive) break@loop
                if (i + 1 < arrangement.size) {
                    i += 1
                } else if (repeatWhole) {
                    i = 0
                } else {
                    break@loop
                }
                phase = 2
            }
        }
    }
    // The step, ticker and player are reset only when the loop ended while still active.
    if (sessionScope.isActive) {
        _playingStep.value = null
        tickerJob?.cancel()
        player?.pause()
        _isPlaying.value = false
    }
}
