package com.misalia.assistant.audio

object AudioMath {
    fun rms(buffer: ShortArray, length: Int): Double = 0.0
    fun wav(chunks: List<ShortArray>): ByteArray = ByteArray(0)
}
