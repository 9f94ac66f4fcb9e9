package com.misalia.assistant.audio

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt

object AudioMath {
    /** Root mean square of the first [length] samples; 0 for none. */
    fun rms(buffer: ShortArray, length: Int): Double {
        if (length <= 0) return 0.0
        var sum = 0.0
        for (i in 0 until length) sum += buffer[i].toDouble() * buffer[i]
        return sqrt(sum / length)
    }

    /** The chunks one after another as a 16 kHz mono 16-bit PCM WAV file (44-byte header). */
    fun wav(chunks: List<ShortArray>): ByteArray {
        val data = chunks.sumOf { it.size } * 2
        val out = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
        out.put("RIFF".toByteArray()).putInt(36 + data).put("WAVE".toByteArray())
        // fmt chunk: PCM, 1 channel, 16000 Hz, 32000 bytes/s, 2-byte frames, 16 bits.
        out.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(16_000).putInt(32_000).putShort(2).putShort(16)
        out.put("data".toByteArray()).putInt(data)
        chunks.forEach { chunk -> chunk.forEach { out.putShort(it) } }
        return out.array()
    }
}
