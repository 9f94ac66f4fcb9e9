package com.misalia.assistant.llm

/** Request format; AUTO lets LlmClient.resolveFormat guess it from the address. */
enum class ApiFormat(val label: String) {
    AUTO("Otomatik"),
    OPENAI("OpenAI uyumlu"),
    ANTHROPIC("Anthropic"),
    GEMINI("Gemini"),
}
