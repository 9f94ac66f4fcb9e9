package com.misalia.assistant.service

import com.misalia.assistant.data.GarySettings

/** The system prompt sent with every question. */
object Prompts {
    fun system(settings: GarySettings): String = settings.systemPrompt.trim()
}
