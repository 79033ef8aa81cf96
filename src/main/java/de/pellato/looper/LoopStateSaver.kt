package de.pellato.looper

import kotlinx.coroutines.flow.FlowCollector

// Saves the loop region and grid state, but only while no step is playing.
internal class LoopStateSaver(
    private val viewModel: LooperViewModel,
) : FlowCollector<Pair<LoopRegion, BeatGridState>> {

    override suspend fun emit(value: Pair<LoopRegion, BeatGridState>) {
        val (region, state) = value
        // A null playing step means playback is idle; emissions during playback are dropped, not
        // saved.
        if (viewModel._playingStep.value == null) viewModel.saveLoopState(region, state)
    }
}
