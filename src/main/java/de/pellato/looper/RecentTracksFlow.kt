/*
 * Adapts a library-track flow so every collector of it receives the lists already filtered, sorted
 * and trimmed by RecentTracksCollector.
 */
package de.pellato.looper

import de.pellato.looper.library.LibraryTrack

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class RecentTracksFlow(
    private val flow: Flow<List<LibraryTrack>>,
) : Flow<List<LibraryTrack>> {
    override suspend fun collect(collector: FlowCollector<List<LibraryTrack>>) {
        flow.collect(RecentTracksCollector(collector))
    }
}
