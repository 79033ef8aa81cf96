package de.pellato.looper.ui

import de.pellato.looper.library.LibraryTrack

/**
 * Item-scope function used to provide the stable key for each track row.
 */
class LibraryTrackKey(
    private val key: (Int, LibraryTrack) -> Any,
    private val items: List<LibraryTrack>,
) : (Int) -> Any {
    /**
     * Throws for an index outside items; keys must be unique, since lazy lists reject duplicates.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
