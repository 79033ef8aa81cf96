/*
 * Saves a renamed track by passing a copy with the new title to the library's add.
 */
package de.pellato.looper

import de.pellato.looper.library.LibraryTrack

internal suspend fun LooperViewModel.saveRenamedTrack(track: LibraryTrack, clean: String) {
    library.add(track.copy(title = clean))
}
