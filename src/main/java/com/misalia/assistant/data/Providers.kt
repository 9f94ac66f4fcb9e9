package com.misalia.assistant.data

/** An AI service the settings offer: choosing it fills in its address and a default model. */
data class Provider(val id: String, val name: String, val baseUrl: String, val model: String)

/** The first entry is the default. Ollama, LM Studio and custom servers need no key. */
val PROVIDERS = listOf(
    Provider("groq", "Groq", "https://api.groq.com/openai/v1", "llama-3.3-70b-versatile"),
    Provider("openai", "OpenAI", "https://api.openai.com/v1", "gpt-4o-mini"),
    Provider("anthropic", "Anthropic (Claude)", "https://api.anthropic.com/v1", "claude-3-5-haiku-latest"),
    Provider("gemini", "Google Gemini", "https://generativelanguage.googleapis.com/v1beta", "gemini-2.0-flash"),
    Provider("openrouter", "OpenRouter", "https://openrouter.ai/api/v1", "openai/gpt-4o-mini"),
    // Local servers run on a computer in the same network; its address replaces the example.
    Provider("ollama", "Ollama (yerel)", "http://192.168.1.10:11434/v1", "llama3.2"),
    Provider("lmstudio", "LM Studio (yerel)", "http://192.168.1.10:1234/v1", ""),
    Provider("custom", "Özel (OpenAI uyumlu)", "", ""),
)
