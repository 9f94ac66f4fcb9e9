package org.vosk

class Recognizer(model: Model, sampleRate: Float, grammar: String? = null) : AutoCloseable {
    fun setWords(words: Boolean) {}
    fun acceptWaveForm(data: ShortArray, length: Int): Boolean = false
    val result: String get() = "{}"
    val partialResult: String get() = "{}"
    val finalResult: String get() = "{}"
    fun reset() {}
    override fun close() {}
}
