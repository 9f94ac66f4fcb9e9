package com.misalia.assistant

import android.content.Context
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.misalia.assistant.data.PROVIDERS
import com.misalia.assistant.data.SettingsRepository
import com.misalia.assistant.ui.MainActivity
import com.misalia.standin.AiServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AiConnectionTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val server = AiServer("sk-gary", listOf("gary-large", "gary-mini"))

    @After fun stop() = server.close()

    private fun field(label: String) = rule.onNodeWithText(label).performScrollTo()

    private fun choose(current: String, option: String) {
        field(current).performClick()
        rule.onNodeWithText(option).performClick()
    }

    private fun waitFor(text: String) = rule.waitUntil(5000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun connectPickModelTestAndKeepKeyEncrypted() {
        val base = server.start()
        SettingsRepository.update { it.copy(consentAccepted = true) }
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Yapay zekâ bağlantısı"))
        choose(PROVIDERS[0].name, "Özel (OpenAI uyumlu)")
        field("Adres (URL)").performTextReplacement(base)
        field("API anahtarı").performTextReplacement("sk-gary")

        rule.onNodeWithContentDescription("Modelleri listele").performScrollTo().performClick()
        waitFor("gary-mini")
        rule.onNodeWithText("gary-mini").performClick()
        assertEquals("gary-mini", SettingsRepository.current.model)

        field("Bağlantıyı test et").performClick()
        waitFor("“Merhaba! Tek cümleyle kendini tanıt.” mesajını aldım; öncesinde 0 tur vardı, sistem komutu geldi.")
        field("API anahtarı").performTextReplacement("sk-yanlis")
        field("Bağlantıyı test et").performClick()
        waitFor("API anahtarı geçersiz.")

        // Another provider brings its own preset; coming back brings this one's address, key and model.
        choose("Özel (OpenAI uyumlu)", "OpenAI")
        assertEquals(PROVIDERS[1].baseUrl, SettingsRepository.current.baseUrl)
        choose("OpenAI", "Özel (OpenAI uyumlu)")
        val s = SettingsRepository.current
        assertEquals(listOf(base, "sk-yanlis", "gary-mini"), listOf(s.baseUrl, s.apiKey, s.model))

        val prefs = rule.activity.getSharedPreferences("gary_settings", Context.MODE_PRIVATE)
        assertFalse(prefs.all.values.any { "sk-yanlis" in it.toString() })
        restartSettings(rule.activity)
        assertEquals("sk-yanlis", SettingsRepository.current.apiKey)
    }
}
