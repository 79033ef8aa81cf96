package de.pellato.looper.audio

/** The audible click's two sounds — `accentHz` for a bar downbeat, `plainHz` for any other beat. */
enum class ClickPitch(val accentHz: Float, val plainHz: Float) {
    /**
     * Each accent sits roughly 1.37× above its plain tick.
     */
    LOW(accentHz = 800f, plainHz = 580f),
    MID(accentHz = 1100f, plainHz = 800f),
    HIGH(accentHz = 1550f, plainHz = 1130f),
}
