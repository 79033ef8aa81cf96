package de.pellato.looper.audio

import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.text.Charsets

/** Writes 16-bit interleaved PCM as a WAV file to any OutputStream. */
object WavWriter {
    /** Samples per transfer chunk (16 KB) — upper bound for the buffers used while writing. */
    private const val CHUNK_SAMPLES = 8192

    private const val HEADER_BYTES = 44

    fun write(out: OutputStream, pcm: ShortArray, channels: Int, sampleRate: Int) =
        write(out, PcmRegion(pcm, channels), sampleRate)

    /**
     * Streaming write with one chunk buffer. [process] may transform each chunk
     * in place before it is written — it receives the number of valid samples.
     */
    fun write(
        out: OutputStream,
        source: PcmSource,
        sampleRate: Int,
        process: (ShortArray, Int) -> Unit = { _, _ -> },
    ) {
        val ch = source.channels
        val dataBytes = source.frameCount * ch * 2
        val blockAlign = ch * 2

        val header = ByteBuffer.allocate(HEADER_BYTES).order(ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray(Charsets.US_ASCII))
        header.putInt(36 + dataBytes)
        header.put("WAVE".toByteArray(Charsets.US_ASCII))
        header.put("fmt ".toByteArray(Charsets.US_ASCII))
        header.putInt(16)                       // fmt chunk size (PCM)
        header.putShort(1)                      // audio format: PCM
        header.putShort(ch.toShort())
        header.putInt(sampleRate)
        header.putInt(sampleRate * blockAlign)  // byte rate
        header.putShort(blockAlign.toShort())
        header.putShort(16)                     // bits per sample
        header.put("data".toByteArray(Charsets.US_ASCII))
        header.putInt(dataBytes)
        out.write(header.array())

        val framesPerChunk = CHUNK_SAMPLES / ch
        val chunk = ShortArray(framesPerChunk * ch)
        val bytes = ByteBuffer.allocate(chunk.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        var frame = 0
        while (frame < source.frameCount) {
            val n = minOf(framesPerChunk, source.frameCount - frame)
            val samples = n * ch
            source.read(frame, chunk, n)
            process(chunk, samples)
            bytes.clear()
            bytes.asShortBuffer().put(chunk, 0, samples)
            out.write(bytes.array(), 0, samples * 2)
            frame += n
        }
        out.flush()
    }
}
