package de.pellato.looper.ui

import de.pellato.looper.library.LibraryTrack

/**
 * Item-scope content-type function for the track list; every row gets a null content type.
 */
class LibraryTrackContentType(
    private val items: List<LibraryTrack>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Read only so an out-of-range index still throws; the value is discarded.
        items[index]
        return null
    }
}
