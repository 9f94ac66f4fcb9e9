package com.misalia.assistant.llm

object TextCleaner {
    fun isWhisperHallucination(text: String): Boolean = text.isBlank()
}
