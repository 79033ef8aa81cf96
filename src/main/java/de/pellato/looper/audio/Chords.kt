package de.pellato.looper.audio

/** A chord: a root pitch class (0 = C) and a quality. */
data class Chord(val root: Int, val quality: Quality) {
    enum class Quality(val suffix: String) { ROOT(""), MAJ(""), MIN("m"), MAJ7("maj7"), MIN7("m7") }

    /** The name, in German notation (H for B, B for B flat) when [german]. */
    fun name(german: Boolean = false) = (if (german) GERMAN else NAMES)[root] + quality.suffix

    companion object {
        val NAMES = listOf("C", "C#", "D", "Eb", "E", "F", "F#", "G", "Ab", "A", "Bb", "B")
        val GERMAN = NAMES.take(10) + listOf("B", "H")
    }
}

/** A chord over a part of the track; a null chord has been cleared. */
data class ChordSpan(val startFrac: Float, val endFrac: Float, val chord: Chord?)

data class ChordTrack(val spans: List<ChordSpan>)
