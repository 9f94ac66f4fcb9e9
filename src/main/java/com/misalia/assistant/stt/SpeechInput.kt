package com.misalia.assistant.stt

/**
 * Both implementations deliver at most one result per start. After cancel, onResult is not called.
 */
interface SpeechInput {
    fun start(silenceTimeoutMs: Long, onResult: (SttResult) -> Unit)
    fun cancel()
    /** Sesi kendi mikrofon akışından mı alıyor? */
    val usesOwnMic: Boolean
}
