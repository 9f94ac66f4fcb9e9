/*
 * Drives GaryService through Robolectric's service controller, with audio from FakeMic, Vosk
 * recognition and a loopback AiServer answering chat. The init block points the settings at that
 * server, selects the phone voice, uses Vosk, listens 3 seconds and has follow-up off. Each test
 * first calls start(), which creates the service, sends a command with no action, waits for
 * WAITING and finishes the TextToSpeech setup. The assertions follow GaryBus phases, lines and
 * notice, together with the foreground notification, the wake lock and the spoken text.
 */
package com.misalia.assistant.service

import android.app.NotificationManager
import android.content.Intent
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider.getApplicationContext
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.misalia.assistant.FakeMic
import com.misalia.assistant.data.GaryBus
import com.misalia.assistant.data.Phase
import com.misalia.assistant.data.SettingsRepository
import com.misalia.assistant.data.SttEngine
import com.misalia.assistant.waitFor
import com.misalia.standin.AiServer
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(AndroidJUnit4::class)
class GaryServiceTest {
    private val ai = AiServer("k", listOf("m"))
    private val mic = FakeMic()
    private val service = Robolectric.buildService(GaryService::class.java)

    init {
        SettingsRepository.update {
            // ai.start() runs here, so the base URL saved in the settings is the live loopback
            // address of this test's server.
            it.copy(providerId = "custom", baseUrl = ai.start(), apiKey = "k", model = "m", voiceId = "system:",
                sttEngine = SttEngine.VOSK, listenSeconds = 3, followUp = false)
        }
    }

    /**
     * The service is destroyed before the server closes.
     */
    @After fun tearDown() {
        service.destroy()
        ai.close()
    }

    /**
     * Arguments are flags 0 and start id 1. A null action is the plain start command.
     */
    private fun send(action: String?) = service.withIntent(Intent().setAction(action)).startCommand(0, 1)

    /**
     * takeIf yields null until the bus reaches [phase], so waitFor gets a value only once that
     * phase appears.
     */
    private fun until(phase: Phase) = waitFor { GaryBus.phase.value.takeIf { it == phase } }

    /** Starts Gary with the phone's voice ready. */
    private fun start(): ShadowTextToSpeech {
        service.create()
        send(null)
        until(Phase.WAITING)
        // Turkish must be marked available before onInit, or the engine would report the language
        // as missing.
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("tr-TR"))
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Robolectric's TextToSpeech does not finish its own setup, so the test reports SUCCESS by
        // hand.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        return tts
    }

    @Test fun heyGaryQuestionAnswerFollowUpAndStop() {
        // Follow-up is turned on only here, so that after the answer the service listens again
        // instead of returning to waiting.
        SettingsRepository.update { it.copy(followUp = true) }
        val tts = start()
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals(listOf("Sustur", "Kapat"), notification.actions.map { it.title.toString() })
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        // Ordinary speech followed by 1.5 s of silence must leave the service waiting for the wake
        // phrase.
        mic.speak("merhaba", 0.8).silence(1.5).await()
        assertEquals(Phase.WAITING, GaryBus.phase.value)
        // "hey gari" is the wake phrase as recognized here, and it switches the service to
        // listening.
        mic.speak("hey gari", 0.8).silence(0.6).await()
        assertEquals(Phase.LISTENING, GaryBus.phase.value)
        mic.speak("bugün hava nasıl", 1.0).silence(2.0).await()
        // One user line and one answer line are expected. The server's reply quotes the last user
        // message, so the answer contains the question.
        val lines = waitFor { GaryBus.lines.value.takeIf { it.size == 2 } }
        assertEquals(listOf(true, false), lines.map { it.fromUser })
        assertTrue(lines[1].text, "bugün hava nasıl" in lines[1].text)
        // Spoken, then listening again for a follow-up; silence goes back to waiting.
        until(Phase.LISTENING)
        // The phone voice must have spoken exactly the answer line.
        assertEquals(lines[1].text, tts.lastSpokenText)
        val manager = getApplicationContext<android.content.Context>().getSystemService(NotificationManager::class.java)
        // The ongoing notification's text follows the current phase label.
        assertEquals(Phase.LISTENING.label, shadowOf(manager).allNotifications.last().extras.getString("android.text"))
        // 3.5 s of silence exceeds listenSeconds = 3, so the follow-up listening ends with no
        // question and the phase goes back to WAITING.
        mic.silence(3.5).await()
        until(Phase.WAITING)

        // Stop must set STOPPED, release the wake lock, leave the foreground and stop the service
        // itself.
        send(GaryService.ACTION_STOP)
        assertEquals(Phase.STOPPED, GaryBus.phase.value)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertTrue(shadowOf(service.get()).isForegroundStopped)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    /**
     * ACTION_TALK starts listening without the wake phrase. ACTION_HUSH abandons that listening
     * and returns to waiting.
     */
    @Test fun talkNowAndSustur() {
        start()
        send(GaryService.ACTION_TALK)
        assertEquals(Phase.LISTENING, GaryBus.phase.value)
        send(GaryService.ACTION_HUSH)
        assertEquals(Phase.WAITING, GaryBus.phase.value)
        // The abandoned listening hears nothing more.
        mic.speak("bugün hava nasıl", 1.0).silence(2.0).await()
        // The question spoken after hushing must produce no line at all.
        assertEquals(emptyList<Any>(), GaryBus.lines.value)
    }

    @Test fun phoneRecognizerFailureFallsBackToVoskAndAiErrorIsTheNotice() {
        // Robolectric registers no recognition service, so the ANDROID engine cannot start. The
        // key "wrong" makes the server answer 401.
        SettingsRepository.update { it.copy(sttEngine = SttEngine.ANDROID, apiKey = "wrong") }
        start()
        // No recognition service on this phone: Vosk listens instead.
        send(GaryService.ACTION_TALK)
        assertEquals(Phase.LISTENING, GaryBus.phase.value)
        mic.speak("bugün hava nasıl", 1.0).silence(2.0).await()
        // The notice is set only after the failed chat call, so the test waits for it before
        // comparing.
        waitFor { GaryBus.notice.value }
        assertEquals("API anahtarı geçersiz.", GaryBus.notice.value)
        // Only the user's line is kept. No answer line is added when the AI call fails.
        assertEquals("bugün hava nasıl", GaryBus.lines.value.single().text)
        until(Phase.WAITING)
    }
}
