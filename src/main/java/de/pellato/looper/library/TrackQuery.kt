package de.pellato.looper.library

import java.text.Normalizer

/**
 * An offline search query: every word of the query must appear in the track
 * name or the file name. Both sides are folded the same way — NFD-decomposed,
 * cleared of what [marks] matches, lowercased. No ranking, no score.
 */
class TrackQuery private constructor(private val words: List<String>) {

    fun matches(track: LibraryTrack) = matches(track.title, track.displayName)

    /**
     * Folds name and file name in one go, joined by a newline, so the folded
     * search text is built once per candidate, not once per word.
     */
    fun matches(name: String, fileName: String): Boolean {
        val folded = fold(name + "\n" + fileName)
        return words.all(folded::contains)
    }

    companion object {
        private val marks = Regex("\\p{Mn}+")

        /** Null when the text yields no words. */
        fun of(text: String): TrackQuery? {
            val words = fold(text).split(Regex("\\s+")).filter { it.isNotEmpty() }
            return if (words.isEmpty()) null else TrackQuery(words)
        }

        private fun fold(text: String) = marks
            .replace(Normalizer.normalize(text, Normalizer.Form.NFD), "")
            .lowercase()
    }
}
