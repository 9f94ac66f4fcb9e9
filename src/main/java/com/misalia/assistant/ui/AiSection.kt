package com.misalia.assistant.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.misalia.assistant.data.GarySettings
import com.misalia.assistant.data.PROVIDERS
import com.misalia.assistant.data.SettingsRepository
import com.misalia.assistant.llm.ApiFormat
import com.misalia.assistant.llm.LlmClient
import kotlinx.coroutines.launch

/**
 * Where the questions go: provider, address, key, model and request format, plus a connection
 * test. Every change goes straight to SettingsRepository.
 */
@Composable
fun AiSection(settings: GarySettings) {
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val testResult = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    // The model picker is open while this holds a list.
    val models = remember { mutableStateOf<List<String>?>(null) }

    SectionCard("Yapay zekâ bağlantısı") {
        Choice(
            "Sağlayıcı",
            PROVIDERS.firstOrNull { it.id == settings.providerId }?.name ?: settings.providerId,
            PROVIDERS.map { it.name },
        ) { SettingsRepository.switchProvider(PROVIDERS[it].id) }
        OutlinedTextField(
            settings.baseUrl, { v -> SettingsRepository.update { it.copy(baseUrl = v) } }, Modifier.fillMaxWidth(),
            label = { Text("Adres (URL)") }, singleLine = true,
        )
        if (LlmClient.isInsecureRemote(settings.baseUrl)) {
            Text(
                "Bu uzak adres şifresiz (http): anahtarın ve soruların ağda açık gider. Mümkünse https kullan.",
                style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error,
            )
        }
        OutlinedTextField(
            settings.apiKey, { v -> SettingsRepository.update { it.copy(apiKey = v) } }, Modifier.fillMaxWidth(),
            label = { Text("API anahtarı") }, supportingText = encryptedStorageText, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
        )
        OutlinedTextField(
            settings.model, { v -> SettingsRepository.update { it.copy(model = v) } }, Modifier.fillMaxWidth(),
            label = { Text("Model") }, supportingText = modelListDescriptionText, singleLine = true,
            trailingIcon = {
                IconButton(
                    onClick = {
                        busy.value = true
                        testResult.value = null
                        scope.launch { loadModels(settings, models, testResult, busy) }
                    },
                    enabled = !busy.value, content = searchModelsIcon,
                )
            },
        )
        Choice("İstek biçimi", settings.apiFormat.label, ApiFormat.entries.map { it.label }) { i ->
            SettingsRepository.update { it.copy(apiFormat = ApiFormat.entries[i]) }
        }
        Button(
            onClick = {
                busy.value = true
                testResult.value = null
                scope.launch { runAiTest(settings, testResult, busy) }
            },
            enabled = !busy.value, content = testConnectionText,
        )
        testResult.value?.let { (ok, text) ->
            Text(text, style = MaterialTheme.typography.bodyMedium,
                color = if (ok) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error)
        }
    }

    models.value?.let { list ->
        ModelPicker(
            list,
            onPick = { id ->
                SettingsRepository.update { it.copy(model = id) }
                models.value = null
            },
            onClose = { models.value = null },
        )
    }
}

/** A titled button showing the current option; tapping it opens the list of all options. */
@Composable
private fun Choice(title: String, current: String, options: List<String>, onChoose: (Int) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(title, style = MaterialTheme.typography.labelLarge)
        Box {
            OutlinedButton(onClick = { open = true }, Modifier.fillMaxWidth()) { Text(current) }
            DropdownMenu(open, onDismissRequest = { open = false }) {
                options.forEachIndexed { i, name ->
                    DropdownMenuItem(text = { Text(name) }, onClick = {
                        open = false
                        onChoose(i)
                    })
                }
            }
        }
    }
}

/** The provider's models, narrowed by the search text; a tap picks one. */
@Composable
private fun ModelPicker(list: List<String>, onPick: (String) -> Unit, onClose: () -> Unit) {
    var query by remember { mutableStateOf("") }
    val shown = list.filter { it.contains(query.trim(), ignoreCase = true) }
    val keyOf = ModelPickerKey({ it }, shown)
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose, content = closeText) },
        title = { Text("Model seç") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(),
                    placeholder = searchPlaceholderText, singleLine = true)
                if (list.isEmpty()) Hint("Sağlayıcı hiç model listelemedi; model adını elle yaz.")
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    items(
                        shown.size,
                        key = { keyOf(it)!! },
                        contentType = ModelPickerContentType(ModelPickerNoContentType, shown),
                    ) { ModelPickerItem(shown, onPick).Content(this, it) }
                }
            }
        },
    )
}
