package de.pellato.looper

import de.pellato.looper.library.LibraryTrack

/** items(key = …): keys each row through [key] so selection and recomposition track it. */
class LibraryItemsKeyLookup(
    private val items: List<LibraryTrack>,
    private val key: (LibraryTrack) -> String,
) : (Int) -> String {
    /**
     * Keys must be unique across items, because LazyColumn rejects duplicate keys.
     */
    override fun invoke(index: Int): String = key(items[index])
}
