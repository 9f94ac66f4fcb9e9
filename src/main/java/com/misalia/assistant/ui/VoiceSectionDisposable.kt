/*
 * Cleanup result for a disposable effect: disposing it shuts down the given voice output.
 */
package com.misalia.assistant.ui

import androidx.compose.runtime.DisposableEffectResult

import com.misalia.assistant.tts.VoiceOut

class VoiceSectionDisposable(
    private val out: VoiceOut,
) : DisposableEffectResult {
    override fun dispose() = out.shutdown()
}
