package com.misalia.assistant.ui

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.misalia.assistant.data.GarySettings
import com.misalia.assistant.data.Sensitivity
import com.misalia.assistant.data.SettingsRepository
import com.misalia.assistant.data.SttEngine
import com.misalia.assistant.tts.Voices
import kotlin.math.roundToInt

/** The languages tts/Voices has natural voices for, as language tags with their Turkish names. */
private val LANGUAGES = listOf(
    "tr-TR" to "Türkçe",
    "en-US" to "İngilizce",
    "de-DE" to "Almanca",
    "fr-FR" to "Fransızca",
    "es-ES" to "İspanyolca",
    "ru-RU" to "Rusça",
    "ar-SA" to "Arapça",
    "az-AZ" to "Azerice",
)

@Composable
fun SpeechSection(settings: GarySettings) {
    val context = LocalContext.current
    SectionCard("Konuşma tanıma") {
        SttEngine.entries.forEach { engine ->
            ChoiceRow(engine.label, settings.sttEngine == engine, engine.description) {
                SettingsRepository.update { it.copy(sttEngine = engine) }
            }
        }
        // Only the chosen engine's own settings are shown; Vosk has none.
        when (settings.sttEngine) {
            SttEngine.ANDROID -> {
                SwitchRow("Çevrimdışı tanımayı tercih et", settings.preferOfflineStt) { v ->
                    SettingsRepository.update { it.copy(preferOfflineStt = v) }
                }
                TextButton(onClick = { context.startActivity(Intent(Settings.ACTION_VOICE_INPUT_SETTINGS)) },
                    content = phoneInputSettingsText)
            }
            SttEngine.WHISPER -> {
                SettingField("Whisper adresi", settings.whisperUrl) { v -> SettingsRepository.update { it.copy(whisperUrl = v) } }
                // SettingsRepository encrypts the key before it is stored.
                SettingField("Whisper API anahtarı", settings.whisperKey, password = true, hint = emptyKeyHintText) { v ->
                    SettingsRepository.update { it.copy(whisperKey = v) }
                }
                SettingField("Whisper modeli", settings.whisperModel, hint = modelOptionsHintText) { v ->
                    SettingsRepository.update { it.copy(whisperModel = v) }
                }
            }
            SttEngine.VOSK -> {}
        }
    }
}

@Composable
fun WakeSection(settings: GarySettings) {
    SectionCard("Uyandırma ve dinleme") {
        Text("“Hey Gary” hassasiyeti")
        SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
            Sensitivity.entries.forEachIndexed { i, s ->
                SegmentedButton(
                    selected = settings.sensitivity == s,
                    onClick = { SettingsRepository.update { it.copy(sensitivity = s) } },
                    shape = SegmentedButtonDefaults.itemShape(i, Sensitivity.entries.size),
                ) { Text(s.label) }
            }
        }
        Hint("Yüksek hassasiyet daha kolay uyanır ama yanlışlıkla uyanma da artar.")
        SettingSlider("Konuşmayı bekleme süresi", "${settings.listenSeconds} sn", settings.listenSeconds, 3..15) { v ->
            SettingsRepository.update { it.copy(listenSeconds = v) }
        }
        SwitchRow("Cevaptan sonra dinlemeye devam et", settings.followUp) { v -> SettingsRepository.update { it.copy(followUp = v) } }
        SwitchRow("Uyanınca sinyal sesi çal", settings.chime) { v -> SettingsRepository.update { it.copy(chime = v) } }
    }
}

@Composable
fun PersonaSection(settings: GarySettings) {
    SectionCard("Kişilik ve dil") {
        SettingField("Sistem talimatı", settings.systemPrompt, singleLine = false) { v ->
            SettingsRepository.update { it.copy(systemPrompt = v) }
        }
        Text("Dil")
        LANGUAGES.forEach { (tag, name) ->
            // A natural voice of another language is replaced by the new language's default voice.
            ChoiceRow(name, settings.language == tag) {
                SettingsRepository.update { it.copy(language = tag, voiceId = Voices.defaultFor(tag, it.voiceId)) }
            }
        }
        val memory = if (settings.memoryTurns == 0) "kapalı" else "${settings.memoryTurns} tur"
        SettingSlider("Konuşma belleği", memory, settings.memoryTurns, 0..20) { v ->
            SettingsRepository.update { it.copy(memoryTurns = v) }
        }
        Hint("Gary önceki kaç soru-cevabı hatırlasın; 0 belleği kapatır.")
    }
}

@Composable
fun BackgroundSection() {
    val context = LocalContext.current
    SectionCard("Arka planda çalışma") {
        Hint("Bazı telefonlar arka plandaki uygulamaları kapatır. Gary ekran kapalıyken de duysun diye pil optimizasyonundan çıkar.")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { context.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) },
                content = batterySettingsText)
            OutlinedButton(onClick = { openAppSettings(context) }, content = appSettingsText)
        }
    }
}

@Composable
fun PrivacySection() {
    SectionCard("Gizlilik") { voiceBulletsContent() }
}

/** A radio choice: the whole row is the touch target, with an optional hint under the text. */
@Composable
private fun ChoiceRow(text: String, selected: Boolean, hint: String? = null, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().selectable(selected, onClick = onClick, role = Role.RadioButton),
        verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected = selected, onClick = null)
        Column(Modifier.padding(start = 12.dp)) {
            Text(text)
            if (hint != null) Hint(hint)
        }
    }
}

/** A switch with its label; the whole row toggles. */
@Composable
private fun SwitchRow(text: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically) {
        Text(text, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

/** Whole-number slider; the label is also its accessibility description. */
@Composable
private fun SettingSlider(label: String, valueText: String, value: Int, range: IntRange, onChange: (Int) -> Unit) {
    Text("$label: $valueText")
    Slider(
        value = value.toFloat(),
        onValueChange = { onChange(it.roundToInt()) },
        modifier = Modifier.semantics { contentDescription = label },
        valueRange = range.first.toFloat()..range.last.toFloat(),
        // One stop per whole number between the ends.
        steps = range.last - range.first - 1,
    )
}

/**
 * Typing edits a local copy, so the field doesn't wait for the settings flow to come back; each
 * change is still written through at once.
 */
@Composable
private fun SettingField(
    label: String,
    value: String,
    password: Boolean = false,
    singleLine: Boolean = true,
    hint: (@Composable () -> Unit)? = null,
    onChange: (String) -> Unit,
) {
    var text by remember { mutableStateOf(value) }
    OutlinedTextField(
        value = text,
        onValueChange = { text = it; onChange(it) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        supportingText = hint,
        singleLine = singleLine,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
    )
}
