/*
 * Returns the Library's tracks by suspending on its list call.
 */
package de.pellato.looper

import de.pellato.looper.library.LibraryTrack

suspend fun LooperViewModel.listLibraryTracks(): List<LibraryTrack> = library.list()
