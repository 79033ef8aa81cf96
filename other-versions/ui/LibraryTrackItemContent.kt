/*
 * Builds one row of the lazy track list from its index. The class holds the track list, the set of
 * selected ids, the selection mode and the callbacks. invoke looks up the track, derives striping
 * and selection state, binds each callback to that track, and passes everything to TrackRow.
 */
package de.pellato.looper.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import de.pellato.looper.library.LibraryTrack

/**
 * Content factory for a single track row.
 */
class LibraryTrackItemContent(
    private val items: List<LibraryTrack>,
    private val selection: Set<String>,
    private val selecting: Boolean,
    private val onToggleSelect: (LibraryTrack) -> Unit,
    private val onOpen: (LibraryTrack) -> Unit,
    private val onRename: (LibraryTrack) -> Unit,
    private val onDelete: (LibraryTrack) -> Unit,
    private val onToggleStar: (LibraryTrack) -> Unit,
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        // index must lie within items, or this throws.
        val track = items[index]
        // Indices 0, 2 and 4 give true and 1 and 3 give false, which alternates the row striping.
        val evenRow = index % 2 == 0
        val isSelected = track.id in selection
        // selecting is a remember key, so switching modes rebuilds the lambda instead of keeping a
        // closure that holds the old mode.
        val onClick = remember(selecting, onToggleSelect, track, onOpen) {
            { if (selecting) onToggleSelect(track) else onOpen(track) }
        }
        // Keyed on track, so the cached lambdas are rebuilt when a different track moves to this
        // index.
        val onToggleSelectClick = remember(onToggleSelect, track) { { onToggleSelect(track) } }
        val onRenameClick = remember(onRename, track) { { onRename(track) } }
        val onDeleteClick = remember(onDelete, track) { { onDelete(track) } }
        val onToggleStarClick = remember(onToggleStar, track) { { onToggleStar(track) } }
        TrackRow(
            track = track,
            onClick = onClick,
            evenRow = evenRow,
            selected = isSelected,
            selecting = selecting,
            onToggleSelect = onToggleSelectClick,
            onRename = onRenameClick,
            onDelete = onDeleteClick,
            onToggleStar = onToggleStarClick,
        )
    }
}
