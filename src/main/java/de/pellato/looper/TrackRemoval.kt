package de.pellato.looper

import de.pellato.looper.library.LibraryTrack

// Removes the given tracks from the library.
internal suspend fun LooperViewModel.removeTracks(tracks: List<LibraryTrack>) {
    // The whole list goes to the library in one call.
    library.removeAll(tracks)
}
