/*
 * Orders tracks by lastOpenedAt descending, because b is compared before a.
 */
package de.pellato.looper

import de.pellato.looper.library.LibraryTrack

internal class RecentTracksComparator : Comparator<LibraryTrack> {
    override fun compare(a: LibraryTrack, b: LibraryTrack) = compareValues(
        b.lastOpenedAt,
        a.lastOpenedAt,
    )
}
