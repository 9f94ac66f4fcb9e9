/*
 * Fetches the model list for the configured endpoint into models. On failure, models stays
 * unchanged and the error text goes into testResult as a false pair. Busy is cleared afterwards.
 */
package com.misalia.assistant.ui

import androidx.compose.runtime.MutableState

import com.misalia.assistant.data.GarySettings
import com.misalia.assistant.llm.LlmClient
import com.misalia.assistant.llm.LlmException
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun loadModels(
    settings: GarySettings,
    models: MutableState<List<String>?>,
    testResult: MutableState<Pair<Boolean, String>?>,
    busy: MutableState<Boolean>,
) {
    try {
        models.value = LlmClient.listModels(settings.aiConfig())
    } catch (e: LlmException) {
        testResult.value = false to "${e.userMessage}\n${e.message}"
    } catch (e: CancellationException) {
        // Rethrown so cancellation propagates, which also skips clearing busy.
        throw e
    } catch (e: Exception) {
        testResult.value = false to (e.message ?: e.javaClass.simpleName)
    }
    busy.value = false
}
