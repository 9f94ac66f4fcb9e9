/*
 * Static texts, one icon and the privacy bullet list for the settings screen, kept as composable
 * lambdas typed either as plain content or as RowScope button content. Only voiceBulletsContent
 * does more than display: its button calls SettingsRepository.update to set consentAccepted to
 * false. Every other value is a label or hint with no callbacks or state.
 */
package com.misalia.assistant.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.misalia.assistant.data.SettingsRepository

/**
 * With no layout receiver, this lambda emits the four bullets and the button straight into
 * whatever layout invokes it, and that parent arranges them.
 */
val voiceBulletsContent: @Composable () -> Unit = {
    Bullet(
        "Bekleme modunda",
        "Ses yalnızca telefonda, “Hey Gary” için çözülür; kaydedilmez ve gönderilmez.",
    )
    Bullet(
        "Uyandıktan sonra",
        "Cümlen seçtiğin tanıyıcıyla yazıya çevrilir; yazı yalnızca seçtiğin yapay zekâya gider.",
    )
    Bullet(
        "Saklanan veriler",
        "Yalnızca ayarların ve şifreli API anahtarların. Konuşmalar diske yazılmaz, yedeğe alınmaz.",
    )
    Bullet(
        "İzinler",
        "Mikrofon, internet, bildirim, ön plan servisi ve işlemciyi uyanık tutma. Başka hiçbir izin yok.",
    )
    // Resetting the acceptance brings the onboarding warning back on next start.
    TextButton(onClick = { SettingsRepository.update { it.copy(consentAccepted = false) } }, content = restartWarningText)
}

/**
 * voiceBulletsContent uses this value before its declaration, which works because the lambda body
 * reads it only when it runs during composition, after the file's top-level properties are
 * initialised.
 */
val restartWarningText: @Composable RowScope.() -> Unit = {
    Text("Başlangıç uyarısını tekrar göster")
}

val encryptedStorageText: @Composable () -> Unit = {
    Text("Telefonda şifreli saklanır, yalnızca bu adrese gönderilir.")
}

val modelListDescriptionText: @Composable () -> Unit = {
    Text("Büyüteçle sağlayıcıdaki modelleri listeleyip seçebilirsin.")
}

val searchModelsIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Search, "Modelleri listele")
}

val testConnectionText: @Composable RowScope.() -> Unit = {
    Text("Bağlantıyı test et")
}

val closeText: @Composable RowScope.() -> Unit = {
    Text("Kapat")
}

val searchPlaceholderText: @Composable () -> Unit = {
    Text("Ara…")
}

val phoneInputSettingsText: @Composable RowScope.() -> Unit = {
    Text("Telefonun ses girişi ayarları")
}

/**
 * Describes a fallback to the AI provider's key when this field is empty and the address matches
 * that provider; this lambda only shows that text.
 */
val emptyKeyHintText: @Composable () -> Unit = {
    Text("Boş bırakırsan ve adres yapay zekâ ile aynı sağlayıcıysa o anahtar kullanılır.")
}

val modelOptionsHintText: @Composable () -> Unit = {
    Text("Groq: whisper-large-v3-turbo · OpenAI: gpt-4o-mini-transcribe veya whisper-1")
}

val phoneAudioSettingsText: @Composable RowScope.() -> Unit = {
    Text("Telefon ses ayarları")
}

val offlinePackText: @Composable RowScope.() -> Unit = {
    Text("Telefona çevrimdışı ses paketi indir")
}

val defaultText: @Composable RowScope.() -> Unit = {
    Text("Varsayılan")
}

val batterySettingsText: @Composable RowScope.() -> Unit = {
    Text("Pil ayarları")
}

val appSettingsText: @Composable RowScope.() -> Unit = {
    Text("Uygulama ayarları")
}
