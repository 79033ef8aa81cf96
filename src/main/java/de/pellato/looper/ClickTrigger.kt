package de.pellato.looper

import kotlinx.coroutines.flow.FlowCollector

// Re-applies the click settings whenever the grid state changes.
internal class ClickTrigger(
    private val viewModel: LooperViewModel,
) : FlowCollector<BeatGridState> {

    override suspend fun emit(value: BeatGridState) {
        // The emitted state is ignored; any grid change re-applies the click.
        viewModel.applyClick()
    }
}
