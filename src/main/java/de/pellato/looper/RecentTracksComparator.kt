package de.pellato.looper

import de.pellato.looper.library.LibraryTrack

/**
 * Arguments are swapped, so tracks sort by lastOpenedAt, newest first.
 */
internal class RecentTracksComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T) = compareValues(
        (b as LibraryTrack).lastOpenedAt,
        (a as LibraryTrack).lastOpenedAt,
    )
}
