/*
 * Turns an audio file at a Uri into one DecodedAudio held fully in memory. decode opens the file
 * with MediaExtractor and selects the first track whose MIME type starts with audio/. It then runs
 * that track's compressed samples through a MediaCodec decoder in a single loop that alternates
 * feeding input and draining output into a byte stream. The bytes are read as little-endian 16-bit
 * samples, using the channel count and rate of the last format the decoder reported. Opening
 * failures raise DecodeException with CANNOT_OPEN, and decoding failures or an empty result raise
 * DECODE_FAILED; finally blocks release the codec and the extractor.
 */
package de.pellato.looper.audio

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Decodes an audio file to 16-bit interleaved PCM with the platform's extractor and codecs. */
object AudioDecoder {
    /**
     * CANNOT_OPEN covers a source that cannot be set or has no audio track. DECODE_FAILED covers
     * errors in the codec loop and output that holds no whole frame.
     */
    enum class DecodeFailure { CANNOT_OPEN, DECODE_FAILED }

    /**
     * The message is the failure's name, and the original exception, if any, is kept as the cause.
     */
    class DecodeException(val failure: DecodeFailure, cause: Throwable? = null) : IOException(failure.name, cause)

    fun decode(context: Context, uri: Uri): DecodedAudio {
        val extractor = MediaExtractor()
        try {
            try {
                extractor.setDataSource(context, uri, null)
            } catch (e: Exception) {
                throw DecodeException(DecodeFailure.CANNOT_OPEN, e)
            }
            // Only the first audio track is used, so a file with video and sound still decodes its
            // sound. A file with no audio/ track fails as CANNOT_OPEN.
            val index = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: throw DecodeException(DecodeFailure.CANNOT_OPEN)
            extractor.selectTrack(index)
            // A var, because the decoder can report a different output format after start. Channel
            // count and rate are read from the last one after the loop.
            var format = extractor.getTrackFormat(index)
            val out = ByteArrayOutputStream()
            var codec: MediaCodec? = null
            try {
                codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
                codec.configure(format, null, null, 0)
                codec.start()
                val info = MediaCodec.BufferInfo()
                var inputDone = false
                while (true) {
                    if (!inputDone) {
                        // Input is queued and output drained on the same pass, so the codec's
                        // buffers are returned and new input slots become free.
                        val i = codec.dequeueInputBuffer(TIMEOUT_US)
                        if (i >= 0) {
                            val n = extractor.readSampleData(codec.getInputBuffer(i)!!, 0)
                            // readSampleData gives a negative count once the extractor has no more
                            // samples. An empty buffer flagged END_OF_STREAM then lets the codec
                            // flush what it holds.
                            if (n < 0) {
                                codec.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                inputDone = true
                            } else {
                                codec.queueInputBuffer(i, 0, n, extractor.sampleTime, 0)
                                extractor.advance()
                            }
                        }
                    }
                    val o = codec.dequeueOutputBuffer(info, TIMEOUT_US)
                    // A format change carries no data. The new format replaces the track format so
                    // the final channel count and rate match the decoded PCM; the negative index
                    // then skips to the next pass.
                    if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) format = codec.outputFormat
                    // The other negative results, such as try-again-later, also mean no output
                    // buffer is ready.
                    if (o < 0) continue
                    val buffer = codec.getOutputBuffer(o)!!
                    // Only the bytes from info.offset for info.size are valid. Copying them out
                    // lets the buffer go back to the codec right away.
                    val bytes = ByteArray(info.size)
                    buffer.position(info.offset)
                    buffer.get(bytes)
                    out.write(bytes)
                    codec.releaseOutputBuffer(o, false)
                    // The loop ends only when the decoder emits its end-of-stream buffer.
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                }
            } catch (e: Exception) {
                // Any codec error, including no decoder for the MIME type, becomes DECODE_FAILED.
                throw DecodeException(DecodeFailure.DECODE_FAILED, e)
            } finally {
                codec?.release()
            }
            val channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            val shorts = ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            // Trailing samples that do not fill a whole frame are dropped: in stereo, 11 samples
            // keep 10. A trailing odd byte is already lost in the short view.
            val pcm = ShortArray(shorts.remaining() / channels * channels).also { shorts.get(it) }
            if (pcm.isEmpty()) throw DecodeException(DecodeFailure.DECODE_FAILED)
            return DecodedAudio(pcm, channels, format.getInteger(MediaFormat.KEY_SAMPLE_RATE))
        } finally {
            extractor.release()
        }
    }

    /**
     * Each dequeue waits at most 10 ms, so a pass with no ready buffer comes round again instead
     * of blocking.
     */
    private const val TIMEOUT_US = 10_000L
}
