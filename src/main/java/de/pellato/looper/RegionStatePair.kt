package de.pellato.looper

// Pairs the loop region with the grid state so both can be handled as one emission.
internal suspend fun pairRegionAndState(
    region: LoopRegion,
    state: BeatGridState,
): Pair<LoopRegion, BeatGridState> = region to state
