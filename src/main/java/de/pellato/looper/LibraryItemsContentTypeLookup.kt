package de.pellato.looper

import de.pellato.looper.library.LibraryTrack

/** items(contentType = …): every row has the same shape, so the contentType is always null. */
class LibraryItemsContentTypeLookup(
    private val items: List<LibraryTrack>,
    private val contentType: (LibraryTrack) -> Nothing?,
) : (Int) -> Nothing? {
    /**
     * The index goes through items first, so an out-of-range index throws here.
     */
    override fun invoke(index: Int): Nothing? = contentType(items[index])
}
