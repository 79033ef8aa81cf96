package de.pellato.looper

import kotlinx.coroutines.flow.FlowCollector

// Rebuilds playback when the loop region changes while the track plays stretched.
internal class StretchCollector(
    private val viewModel: LooperViewModel,
) : FlowCollector<LoopRegion> {

    override suspend fun emit(value: LoopRegion) {
        // Region changes leave unstretched playback untouched; only stretched playback is rebuilt.
        if (viewModel.stretched) viewModel.rebuildPlayback()
    }
}
