/*
 * Checks the voice section of the home screen: picking the phone's default voice from the picker,
 * resetting the speech rate to default and playing the sample sentence through TextToSpeech.
 * Unlike the service tests, Turkish is never added to the engine's languages, so the
 * unsupported-language notice must appear on screen.
 */
package com.misalia.assistant.ui

import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.misalia.assistant.data.SettingsRepository
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(AndroidJUnit4::class)
class VoiceSectionTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun tap(text: String) {
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
        rule.onNodeWithText(text).performClick()
    }

    @Test fun chooseResetAndHear() {
        // Rate 1.5 is set first so that the reset visibly brings it back to 1.
        SettingsRepository.update { it.copy(consentAccepted = true, speechRate = 1.5f) }
        // The default voice's label opens the voice picker.
        tap("Emel · Türkçe kadın (doğal)")
        rule.onNodeWithText("Telefonun varsayılan sesi").performScrollTo().performClick()
        // Expected to set the speech rate back to 1, while the chosen phone voice stays.
        tap("Varsayılan")
        assertEquals("system:" to 1f, SettingsRepository.current.run { voiceId to speechRate })
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Robolectric's engine does not finish setup by itself, so SUCCESS is reported here before
        // the sample is played.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        tap("Sesi dinle")
        assertEquals("Merhaba, ben Gary. Sesim böyle duyulur.", tts.lastSpokenText)
        // The notice once read: Robolectric's engine has no Turkish.
        rule.onNodeWithText("Telefonun ses motoru bu dili (tr-TR) desteklemiyor.").assertExists()
    }
}
