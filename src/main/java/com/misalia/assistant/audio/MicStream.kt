package com.misalia.assistant.audio

class MicStream {
    interface Consumer {
        fun onAudio(buffer: ShortArray, length: Int)
    }

    @Volatile private var consumer: Consumer? = null

    fun setConsumer(c: Consumer?) { consumer = c }
    fun start() {}
    fun stop() {}
}
