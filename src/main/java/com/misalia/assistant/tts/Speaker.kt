package com.misalia.assistant.tts

import android.content.Context

class Speaker(context: Context) {
    var language: String = "tr-TR"
    var voice: String = ""
    val ready: Boolean get() = false
    val languageWarning: String? get() = null
    fun speak(text: String, rate: Float, pitch: Float, onDone: () -> Unit) = onDone()
    fun stopQuietly() {}
    fun shutdown() {}
}
