package com.misalia.assistant.data

data class Provider(val id: String, val name: String, val baseUrl: String, val model: String)

val PROVIDERS = listOf(
    Provider("openai", "OpenAI", "https://api.openai.com/v1", "gpt-4o-mini"),
)
