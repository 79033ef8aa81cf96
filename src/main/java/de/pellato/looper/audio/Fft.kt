/*
 * Overwrites re and im with their unscaled forward discrete Fourier transform: the elements are
 * first reordered by bit-reversed index, then passes of butterflies of length 2, 4, … n combine
 * the pairs into larger spectra.
 */
package de.pellato.looper.audio

/**
 * Minimal radix-2 Cooley–Tukey FFT, in place. No dependencies, no allocation per
 * call beyond caller-provided buffers. [re] and [im] are power-of-two length.
 */
object Fft {
    fun transform(re: FloatArray, im: FloatArray) {
        val n = re.size
        // Bit-reversal permutation.
        var j = 0
        // j holds i's bits reversed, found by adding one at the top bit and carrying downward;
        // with n = 8, i = 1, 2, 3 give j = 4, 2, 6.
        for (i in 1 until n) {
            var bit = n shr 1
            while (j and bit != 0) {
                j = j xor bit
                bit = bit shr 1
            }
            j = j or bit
            // Swapping only when i < j exchanges each pair once instead of swapping it back.
            if (i < j) {
                var t = re[i]; re[i] = re[j]; re[j] = t
                t = im[i]; im[i] = im[j]; im[j] = t
            }
        }
        var len = 2
        while (len <= n) {
            // The negative angle makes this a forward transform.
            val ang = -2.0 * Math.PI / len
            val wRe = Math.cos(ang).toFloat()
            val wIm = Math.sin(ang).toFloat()
            var i = 0
            while (i < n) {
                val half = len / 2
                var curRe = 1f
                var curIm = 0f
                for (k in 0 until half) {
                    val uRe = re[i + k]
                    val uIm = im[i + k]
                    val vRe = re[i + k + half] * curRe - im[i + k + half] * curIm
                    val vIm = re[i + k + half] * curIm + im[i + k + half] * curRe
                    re[i + k + half] = uRe - vRe
                    im[i + k + half] = uIm - vIm
                    re[i + k] = uRe + vRe
                    im[i + k] = uIm + vIm
                    // Multiplying by w steps the twiddle factor instead of calling cos and sin for
                    // each k.
                    val nRe = curRe * wRe - curIm * wIm
                    curIm = curRe * wIm + curIm * wRe
                    curRe = nRe
                }
                i += len
            }
            len = len shl 1
        }
    }
}
