package de.pellato.looper.library

import java.text.Collator

/**
 * Display sort of the library list. [starred] entries always group first;
 * direction is fixed per criterion (name ascending, length shortest-first,
 * recent/added newest-first).
 *
 * Name ordering is locale-aware and folds case and accents, so umlauts sit with
 * their base letters instead of piling up after "z".
 */
enum class LibrarySort {
    RECENT, NAME, LENGTH, ADDED;

    /** Starred first, then [order] — each group keeps that relative order. */
    fun sort(tracks: List<LibraryTrack>): List<LibraryTrack> {
        val (starred, rest) = order(tracks).partition { it.starred }
        return starred + rest
    }

    private fun order(tracks: List<LibraryTrack>): List<LibraryTrack> = when (this) {
        RECENT -> tracks.sortedByDescending {
            // The later of the last-opened and the import time.
            maxOf(it.lastOpenedAt, it.importedAt)
        }
        // One collator shared by all comparisons of this sort.
        NAME -> {
            val collator = Collator.getInstance().apply { strength = Collator.PRIMARY }
            tracks.sortedWith(Comparator { a, b -> collator.compare(a.name, b.name) })
        }
        LENGTH -> tracks.sortedBy { it.durationMs }
        ADDED -> tracks.sortedByDescending { it.importedAt }
    }

    companion object {
        fun from(name: String?): LibrarySort =
            entries.find { it.name == name } ?: RECENT
    }
}
