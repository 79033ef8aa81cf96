package de.pellato.looper

import de.pellato.looper.library.LibraryTrack

/**
 * LazyColumn wants a contentType per item; the library list has a single row shape, so the
 * contentType is always null (one recycling pool) — a stable reference, not a fresh lambda.
 */
object LibraryItemsNullContentType : (LibraryTrack) -> Nothing? {
    /**
     * Every row shares one null contentType, so the item is never read.
     */
    override fun invoke(item: LibraryTrack): Nothing? = null
}
