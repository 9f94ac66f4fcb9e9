package com.misalia.assistant.llm

/** An AI call that failed: [userMessage] is shown to the user, the message holds the detail. */
class LlmException(val userMessage: String, detail: String? = null) : Exception(detail)
