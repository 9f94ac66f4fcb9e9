package com.misalia.assistant.stt

/**
 * Silence means nothing was recognised, as distinct from Failed.
 */
sealed interface SttResult {
    data class Text(val text: String) : SttResult
    data object Silence : SttResult
    /** [fallbackToOffline] true ise eldeki çevrimdışı model denenebilir. */
    data class Failed(val message: String, val fallbackToOffline: Boolean = false) : SttResult
}
