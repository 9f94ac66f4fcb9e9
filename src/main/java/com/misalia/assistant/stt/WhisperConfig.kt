/*
 * Groups the endpoint base URL, API key, model name and language.
 */
package com.misalia.assistant.stt

data class WhisperConfig(
    val baseUrl: String,
    val apiKey: String,
    val model: String,
    val language: String
)
