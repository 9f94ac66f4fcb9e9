/*
 * Asks the chat client for one reply to a fixed user message, using the configured system prompt
 * and no history. It stores the result as a pair: true with the reply, or false with error text.
 * Then it clears the busy flag.
 */
package com.misalia.assistant.ui

import androidx.compose.runtime.MutableState

import com.misalia.assistant.data.GarySettings
import com.misalia.assistant.llm.LlmClient
import com.misalia.assistant.llm.LlmException
import com.misalia.assistant.service.Prompts
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun runAiTest(
    settings: GarySettings,
    testResult: MutableState<Pair<Boolean, String>?>,
    busy: MutableState<Boolean>,
) {
    testResult.value =
        try {
            true to
                LlmClient.chat(
                    settings.aiConfig(),
                    Prompts.system(settings),
                    emptyList(),
                    "Merhaba! Tek cümleyle kendini tanıt.",
                )
        } catch (e: LlmException) {
            false to "${e.userMessage}\n${e.message}"
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops, and this also skips the busy reset
            // below.
            throw e
        } catch (e: Exception) {
            false to (e.message ?: e.javaClass.simpleName)
        }
    busy.value = false
}
