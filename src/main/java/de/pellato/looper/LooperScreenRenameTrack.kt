/*
 * Forwards a library track and its new name to the view model's rename method.
 */
package de.pellato.looper

import de.pellato.looper.library.LibraryTrack

internal class LooperScreenRenameTrack(private val vm: LooperViewModel) : (LibraryTrack, String) -> Unit {
    override fun invoke(track: LibraryTrack, name: String) {
        vm.renameTrack(track, name)
    }
}
