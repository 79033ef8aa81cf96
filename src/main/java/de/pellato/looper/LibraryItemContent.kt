/*
 * Draws the library row at a given list index, reading its track from items and wiring the row's
 * gestures to the callbacks passed in. A long press always toggles selection, rename stores the
 * track in the shared renameTarget state, and delete is forwarded to onRequestDelete.
 */
package de.pellato.looper

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import de.pellato.looper.library.LibraryTrack

/**
 * Because selecting is fixed per instance, the tap behaviour below changes only when a new
 * instance is built.
 */
class LibraryItemContent(
    private val items: List<LibraryTrack>,
    private val selection: Set<String>,
    private val selecting: Boolean,
    private val onToggleSelect: (LibraryTrack) -> Unit,
    private val onOpen: (LibraryTrack) -> Unit,
    private val onRequestDelete: (LibraryTrack) -> Unit,
    private val renameTarget: MutableState<LibraryTrack?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val track = items[index]
        // The selection set holds track ids, so a row counts as selected when its id is present.
        val selected = track.id in selection
        LibraryRow(
            track = track,
            selected = selected,
            selecting = selecting,
            // While selecting, a tap toggles membership instead of opening the row, so one
            // tap target serves both modes.
            onClick = if (selecting) {
                {
                    onToggleSelect(track)
                }
            } else {
                {
                    onOpen(track)
                }
            },
            onLongClick = {
                onToggleSelect(track)
            },
            onRename = {
                renameTarget.value = track
            },
            onDelete = {
                onRequestDelete(track)
            },
        )
    }
}
