/*
 * Drives the settings sections of MainActivity's home screen and checks that each change reaches
 * SettingsRepository.current. Every helper first scrolls the one scrollable container to the node
 * it needs and then acts on it. started() reads the action of the next activity the app asked
 * Robolectric to start, which shows where a settings button leads.
 */
package com.misalia.assistant.ui

import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.misalia.assistant.data.Sensitivity
import com.misalia.assistant.data.SettingsRepository
import com.misalia.assistant.data.SttEngine
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class SettingsSectionsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so each read returns the settings as they are after the latest UI change.
     */
    private val s get() = SettingsRepository.current

    /**
     * Marks consent as given so the home screen is shown instead of onboarding.
     */
    @Before fun home() = SettingsRepository.update { it.copy(consentAccepted = true) }

    private fun node(m: SemanticsMatcher): SemanticsNodeInteraction {
        // hasScrollToNodeAction must match exactly one container, or onNode throws.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(m)
        return rule.onNode(m)
    }
    private fun tap(text: String) = node(hasText(text)).performClick()
    /**
     * Requiring the set-text action picks the text field itself and not another node with the same
     * label text. performTextReplacement replaces the whole value.
     */
    private fun type(label: String, text: String) = node(hasText(label) and hasSetTextAction()).performTextReplacement(text)
    /**
     * Sliders are found by content description and set through the SetProgress semantics action
     * with [v].
     */
    private fun slide(label: String, v: Float) =
        node(hasContentDescription(label)).performSemanticsAction(SemanticsActions.SetProgress) { it(v) }
    /**
     * Each call takes the next started intent from Robolectric's queue, so every check reads the
     * activity opened by the tap just before it.
     */
    private fun started() = shadowOf(rule.activity.application).nextStartedActivity.action

    @Test fun speechSection() {
        // Each field after "Whisper API" is filled with its own value, and all of them are checked
        // at the end.
        tap("Çevrimdışı tanımayı tercih et")
        tap("Telefonun ses girişi ayarları")
        assertEquals(Settings.ACTION_VOICE_INPUT_SETTINGS, started())
        tap("Whisper API")
        type("Whisper adresi", "http://127.0.0.1:1/v1")
        type("Whisper API anahtarı", "gsk_1")
        type("Whisper modeli", "whisper-1")
        assertEquals(true, s.preferOfflineStt)
        assertEquals(SttEngine.WHISPER, s.sttEngine)
        assertEquals(listOf("http://127.0.0.1:1/v1", "gsk_1", "whisper-1"), listOf(s.whisperUrl, s.whisperKey, s.whisperModel))
    }

    @Test fun wakeSection() {
        tap("Yüksek")
        slide("Konuşmayı bekleme süresi", 9f)
        tap("Cevaptan sonra dinlemeye devam et")
        tap("Uyanınca sinyal sesi çal")
        // One tap on each switch is expected to leave both off, so the follow-up and chime
        // switches start out on.
        assertEquals(listOf(Sensitivity.HIGH, 9, false, false), listOf(s.sensitivity, s.listenSeconds, s.followUp, s.chime))
    }

    @Test fun personaSection() {
        type("Sistem talimatı", "Kısa cevap ver.")
        tap("Almanca")
        slide("Konuşma belleği", 0f)
        // Choosing German sets the language to de-DE and switches the voice to the German Edge
        // voice. A memory of 0 turns is accepted.
        assertEquals(listOf("Kısa cevap ver.", "de-DE", "edge:de-DE-KatjaNeural", 0),
            listOf(s.systemPrompt, s.language, s.voiceId, s.memoryTurns))
    }

    @Test fun backgroundButtonsOpenSettings() {
        tap("Pil ayarları")
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, started())
        tap("Uygulama ayarları")
        // Both background buttons lead to system settings pages, checked by intent action.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started())
    }

    @Test fun privacyShowsWarningAgain() {
        tap("Başlangıç uyarısını tekrar göster")
        // The privacy button brings the onboarding consent button back.
        rule.onNodeWithText("Kabul et ve devam et").assertExists()
    }
}
