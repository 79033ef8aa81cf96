/*
 * Forwards a chosen library track to the view model's open method.
 */
package de.pellato.looper

import de.pellato.looper.library.LibraryTrack

internal class LooperScreenOpenTrack(private val vm: LooperViewModel) : (LibraryTrack) -> Unit {
    override fun invoke(track: LibraryTrack) {
        vm.open(track)
    }
}
