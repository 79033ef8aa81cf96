package de.pellato.looper

import de.pellato.looper.library.LibraryTrack

/** Adds an opened track to the Library. */
suspend fun LooperViewModel.addOpenedTrackToLibrary(track: LibraryTrack) {
    // Delegates straight to library.add, with no checks made here.
    library.add(track)
}
