// Stand-in for the device's media extractor (Robolectric's MediaExtractor parses no file): a WAV
// file at the Uri becomes an audio/raw track with its PCM; every other file stays unreadable.
package de.pellato.looper.stubs

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.nio.ByteBuffer
import java.nio.ByteOrder

@Implements(MediaExtractor::class)
class ShadowWavExtractor : ShadowMediaExtractor() {
    @Implementation
    override fun setDataSource(context: Context, uri: Uri, headers: Map<String, String>?) {
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: ByteArray(0)
        val wav = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        if (bytes.size >= 12 && String(bytes, 0, 4) == "RIFF" && String(bytes, 8, 4) == "WAVE") {
            var pos = 12
            var channels = 0
            var rate = 0
            while (pos + 8 <= bytes.size) {
                val id = String(bytes, pos, 4)
                val size = wav.getInt(pos + 4)
                if (id == "fmt ") {
                    // The fmt chunk's sample format and bit depth are not read, so the track has
                    // no PCM encoding key, which MediaFormat treats as 16-bit.
                    channels = wav.getShort(pos + 10).toInt()
                    rate = wav.getInt(pos + 12)
                } else if (id == "data" && channels > 0) {
                    val pcm = bytes.copyOfRange(pos + 8, minOf(bytes.size, pos + 8 + size))
                    addTrack(DataSource.toDataSource(context, uri, headers),
                        MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, rate, channels), pcm)
                    break
                }
                pos += 8 + size + (size and 1)
            }
        }
        super.setDataSource(context, uri, headers)
    }
}
