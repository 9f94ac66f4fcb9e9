package com.misalia.assistant.ui

import android.content.Intent
import android.speech.tts.TextToSpeech
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.misalia.assistant.data.GarySettings
import com.misalia.assistant.data.SettingsRepository
import com.misalia.assistant.tts.VoiceOption
import com.misalia.assistant.tts.VoiceOut
import com.misalia.assistant.tts.Voices
import java.util.Locale

private const val SAMPLE = "Merhaba, ben Gary. Sesim böyle duyulur."

/** The voice settings: the voice, rate and pitch, hearing the chosen voice, the phone's TTS. */
@Composable
fun VoiceSection(settings: GarySettings) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // One VoiceOut lists the phone's voices and plays the sample; it is shut down with the section.
    val out = remember { VoiceOut(context, scope) }
    DisposableEffect(out) { VoiceSectionDisposable(out) }
    var systemVoices by remember { mutableStateOf(emptyList<VoiceOption>()) }
    // ready is snapshot state: the phone's voices are listed again once its engine is bound.
    val ready = out.system.ready
    LaunchedEffect(ready, settings.language) {
        out.system.language = settings.language
        systemVoices = if (ready) out.system.voices else emptyList()
    }
    val options = Voices.edgeOptions(settings.language) + VoiceOption(Voices.SYSTEM, "") + systemVoices
    var expanded by remember { mutableStateOf(false) }
    // Shown once a hearing ends; null while it plays or when nothing went wrong.
    var problem by remember { mutableStateOf<String?>(null) }

    SectionCard("Ses") {
        Box {
            OutlinedButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth()) {
                Text(Voices.label(settings.voiceId, systemVoices))
            }
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                options.forEach { option ->
                    DropdownMenuItem(
                        text = { Text(Voices.label(option.id, systemVoices)) },
                        onClick = {
                            expanded = false
                            SettingsRepository.update { it.copy(voiceId = option.id) }
                        },
                    )
                }
            }
        }
        Hint("Doğal sesler internet ister; ulaşılamazsa telefonun sesi okur.")

        Text("Hız: ${multiplier(settings.speechRate)}")
        Slider(settings.speechRate, { v -> SettingsRepository.update { it.copy(speechRate = v) } },
            valueRange = 0.5f..2f, steps = 14)
        Text("Ton: ${multiplier(settings.speechPitch)}")
        Slider(settings.speechPitch, { v -> SettingsRepository.update { it.copy(speechPitch = v) } },
            valueRange = 0.5f..2f, steps = 14)

        Row {
            TextButton(onClick = { SettingsRepository.update { it.copy(speechRate = 1f, speechPitch = 1f) } },
                content = defaultText)
            TextButton(onClick = {
                problem = null
                out.speak(SAMPLE, settings) { problem = out.problem }
            }) { Text("Sesi dinle") }
        }
        problem?.let { Hint(it) }

        // NEW_TASK as in openAppSettings.
        TextButton(onClick = {
            context.startActivity(Intent("com.android.settings.TTS_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }, content = phoneAudioSettingsText)
        TextButton(onClick = {
            context.startActivity(Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }, content = offlinePackText)
    }
}

/** 1.5 → "1,5×". */
private fun multiplier(value: Float) = String.format(Locale("tr"), "%.1f×", value)
