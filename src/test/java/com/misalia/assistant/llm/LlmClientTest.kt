/*
 * Runs LlmClient against a loopback AiServer that accepts key "k" and models "m" and "whisper".
 * The server builds each reply from the request it received, so the asserted strings show what the
 * client sent: the last user message, the earlier turns and whether a system prompt arrived.
 * Failures are caught as LlmException and compared by userMessage. Transcription sends a WAV made
 * from a sine wave, and the server's reply depends on the sine's loudness.
 */
package com.misalia.assistant.llm

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.misalia.assistant.audio.AudioMath
import com.misalia.standin.AiServer
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LlmClientTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own server on its own
     * port.
     */
    private val server = AiServer("k", listOf("m", "whisper"))
    private val base = server.start()

    @After fun stop() = server.close()

    /**
     * The defaults are the key and model that the server accepts, so each test only overrides the
     * value it wants to break.
     */
    private fun cfg(format: ApiFormat, key: String = "k", model: String = "m", url: String = base) =
        AiConfig(url, key, model, format)

    private fun chat(cfg: AiConfig, system: String = "", history: List<Pair<String, String>> = emptyList()) =
        runBlocking { LlmClient.chat(cfg, system, history, "Saat kaç?") }

    /**
     * Returns the LlmException thrown by block. If block returns normally, the AssertionError
     * fails the test. Other exception types are not caught.
     */
    private fun failure(block: () -> Any): LlmException =
        try { block(); throw AssertionError("LlmException bekleniyordu") } catch (e: LlmException) { e }

    @Test fun eachFormatSendsHistoryAndSystemPrompt() {
        for (f in listOf(ApiFormat.OPENAI, ApiFormat.ANTHROPIC, ApiFormat.GEMINI)) {
            // The server counts user messages minus one. The two history pairs give "a" and "c" as
            // user turns, and "Saat kaç?" is the third, so the reply says 2. The empty system
            // prompt in the second call must not be sent, or the reply would say "geldi".
            assertEquals("“Saat kaç?” mesajını aldım; öncesinde 2 tur vardı, sistem komutu geldi.",
                chat(cfg(f), "Sen Gary'sin.", listOf("a" to "b", "c" to "d")))
            assertEquals("“Saat kaç?” mesajını aldım; öncesinde 0 tur vardı, sistem komutu gelmedi.", chat(cfg(f)))
        }
        // AUTO lists models with GET /models and expects the ids back in the server's order.
        assertEquals(listOf("m", "whisper"), runBlocking { LlmClient.listModels(cfg(ApiFormat.AUTO)) })
    }

    @Test fun failuresInPlainWords() {
        val wrongKey = failure { chat(cfg(ApiFormat.ANTHROPIC, key = "x")) }
        // userMessage is the plain sentence. message keeps the HTTP status and the server's own
        // error text.
        assertEquals("API anahtarı geçersiz." to "HTTP 401: Bu API anahtarı tanınmıyor.", wrongKey.userMessage to wrongKey.message)
        // Gemini puts the model in the path (/models/yok:generateContent), and the server answers
        // 404 for an unknown model.
        assertEquals("Adres ya da model bulunamadı. URL'yi ve model adını kontrol et.",
            failure { chat(cfg(ApiFormat.GEMINI, model = "yok")) }.userMessage)
        // The two queued replies are consumed in order: a 200 HTML page, which is not JSON, then a
        // bare 429.
        val other = MockWebServer()
        other.enqueue(MockResponse().setBody("<html>Wi-Fi giriş sayfası</html>"))
        other.enqueue(MockResponse().setResponseCode(429))
        val url = other.url("/v1").toString()
        assertEquals("Sunucudan anlaşılmayan bir cevap geldi.", failure { chat(cfg(ApiFormat.OPENAI, url = url)) }.userMessage)
        assertEquals("Kota ya da hız sınırı doldu. Biraz sonra tekrar dene.", failure { chat(cfg(ApiFormat.OPENAI, url = url)) }.userMessage)
        other.shutdown()
        // After shutdown nothing listens on that port. Only the start of the message is compared,
        // so whatever follows it is not asserted.
        assertTrue(failure { chat(cfg(ApiFormat.OPENAI, url = url)) }.userMessage.startsWith("Sunucuya bağlanılamadı."))
    }

    @Test fun whisperTranscribesAndSilenceIsFlagged() {
        fun transcribe(amplitude: Double) = runBlocking {
            // 25600 samples give the expected "1,6" seconds only if the WAV is written at 16000
            // Hz. A sine of amplitude 4000 has an RMS near 2828, far above the server's silence
            // threshold of 100. Amplitude 10 gives about 7, below it, so the server returns its
            // Turkish silence phrase.
            LlmClient.transcribe(base, "k", "whisper", "tr", AudioMath.wav(listOf(ShortArray(25600) { (amplitude * sin(it / 8.0)).toInt().toShort() })))
        }
        val speech = transcribe(4000.0)
        assertEquals("1,6 saniyelik konuşma", speech)
        assertFalse(TextCleaner.isWhisperHallucination(speech))
        assertTrue(TextCleaner.isWhisperHallucination(transcribe(10.0)))
        // A blank string and typical Whisper outputs for silence in several languages must all
        // count as hallucinations.
        for (t in listOf(" ", "Thanks for watching!", "Субтитры сделал DimaTorzok", "ALTYAZI: M.K.")) {
            assertTrue(t, TextCleaner.isWhisperHallucination(t))
        }
        // 100 zero bytes are not a RIFF WAV, so the server answers 400 and the client reports a
        // rejected request.
        assertEquals("İstek reddedildi. Model adını ve ayarları kontrol et.",
            failure { runBlocking { LlmClient.transcribe(base, "k", "whisper", "tr", ByteArray(100)) } }.userMessage)
    }
}
