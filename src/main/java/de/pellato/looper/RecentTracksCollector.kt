/*
 * Wraps a downstream collector so each emitted library list is forwarded with only ever-opened
 * tracks (lastOpenedAt above zero), newest first, capped at RECENTS_LIMIT.
 */
package de.pellato.looper

import de.pellato.looper.library.LibraryTrack

import kotlinx.coroutines.flow.FlowCollector

internal class RecentTracksCollector(
    private val collector: FlowCollector<List<LibraryTrack>>,
) : FlowCollector<List<LibraryTrack>> {
    override suspend fun emit(value: List<LibraryTrack>) {
        // Keeps the five most recently opened tracks
        collector.emit(
            value
                .filter { it.lastOpenedAt > 0 }
                .sortedWith(RecentTracksComparator())
                .take(RECENTS_LIMIT),
        )
    }
}
