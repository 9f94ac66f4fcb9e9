package com.misalia.assistant.llm

/** Where and how LlmClient talks to the chosen AI; GarySettings.aiConfig() builds it. */
data class AiConfig(
    val baseUrl: String,
    val apiKey: String,
    val model: String,
    val format: ApiFormat = ApiFormat.AUTO,
)
