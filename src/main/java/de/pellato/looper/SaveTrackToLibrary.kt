package de.pellato.looper

import de.pellato.looper.library.LibraryTrack

/** Saves [track] to the Library. */
suspend fun LooperViewModel.saveTrackToLibrary(track: LibraryTrack) {
    // Delegates straight to library.add, passing the track on unchanged.
    library.add(track)
}
