/*
 * Tests VoiceOut, which speaks either with an Edge voice, fetched from EdgeVoiceServer at
 * EdgeTts.endpoint and played through MediaPlayer, or with the phone's TextToSpeech. Each speak
 * call passes a callback that increments done, and await drives the main looper until the expected
 * count is reached. VoiceOut.problem holds the latest warning, such as an unreachable Edge service
 * or a language the phone engine lacks. The last two tests check the pure helpers: EdgeTts frame
 * parsing and SSML building, and the Voices default and label rules.
 */
package com.misalia.assistant.tts

import android.os.Looper.getMainLooper
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.test.core.app.ApplicationProvider.getApplicationContext
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.misalia.assistant.data.SettingsRepository
import com.misalia.standin.EdgeVoiceServer
import java.io.File
import java.time.Duration
import java.util.Locale
import kotlinx.coroutines.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(AndroidJUnit4::class)
class VoiceOutTest {
    // A snapshot of the current settings. Tests change them only through copy().
    private val s = SettingsRepository.current
    private var done = 0
    private val ctx: android.content.Context = getApplicationContext()
    private val out = VoiceOut(ctx, CoroutineScope(Dispatchers.Main))
    // Read after VoiceOut is built, so this is the last TextToSpeech created at that point.
    private val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

    /** Runs the main looper (its clock slower than real time) until [n] are done. */
    private fun await(n: Int) {
        // Real-time limit of 20 s. Each round advances the looper 10 ms and sleeps 20 ms, giving
        // network and coroutine work time to run. The final assert fails the test if the count was
        // not reached in time.
        val end = System.currentTimeMillis() + 20_000
        while (done < n && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(20)
        }
        assertEquals(n, done)
    }

    @Test fun edgeVoiceThroughStandInReachesMediaPlayer() {
        // MediaPlayer completes after these 100 ms of the looper's clock.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        EdgeVoiceServer().use {
            EdgeTts.endpoint = it.start()
            out.speak("Merhaba dünya", s.copy(speechRate = 1.5f)) { done++ }
            await(1)
        }
        assertNull(out.problem)
        // The cache file holds the bytes the server sent, and its first four must be "RIFF".
        assertEquals("RIFF", File(ctx.cacheDir, "gary-voice.mp3").readBytes().copyOf(4).decodeToString())
    }

    @Test fun phoneVoices() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("tr-TR"))
        // A Turkish phone voice named tr-x-a, with quality and latency 300 and no network needed.
        ShadowTextToSpeech.addVoice(Voice("tr-x-a", Locale.forLanguageTag("tr-TR"), 300, 300, false, setOf()))
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        out.speak("Bir", s.copy(voiceId = "system:tr-x-a")) { done++ }
        await(1)
        assertEquals("tr-x-a Bir", "${tts.currentVoice.name} ${tts.lastSpokenText}")
        // Phone voices are listed with the id "system:" plus the voice name and the label "Telefon
        // · " plus that name.
        assertEquals(listOf(VoiceOption("system:tr-x-a", "Telefon · tr-x-a")), out.system.voices)
        // The Edge voice can't be reached: the phone reads and the notice says so.
        EdgeTts.endpoint = EdgeVoiceServer().use { it.start() }
        out.speak("İki", s) { done++ }
        await(2)
        assertEquals("İki", tts.lastSpokenText)
        assertTrue(out.problem!!.startsWith("Doğal sese ulaşılamadı"))
        // A language the engine lacks: read, with the warning.
        out.speak("Üç", s.copy(language = "ku-IQ", voiceId = "system:")) { done++ }
        await(3)
        assertEquals("Telefonun ses motoru bu dili (ku-IQ) desteklemiyor.", out.problem)
    }

    @Test fun edgeFramesAndSsml() {
        // A frame is a 2-byte big-endian header length, the header text, and then the payload,
        // here one byte 7. The first header is 12 + 300 + 2 + 12 = 326 bytes, giving length bytes
        // 1 and 70, so audioOf must read both bytes.
        fun frame(h: String) = h.toByteArray().let { byteArrayOf((it.size shr 8).toByte(), it.size.toByte()) + it + 7 }
        assertArrayEquals(byteArrayOf(7), EdgeTts.audioOf(frame("X-RequestId:${"a".repeat(300)}\r\nPath:audio\r\n")))
        // A metadata frame carries no audio and yields null.
        assertNull(EdgeTts.audioOf(frame("Path:audio.metadata\r\n")))
        // Rate 1.5 becomes +50% and pitch 0.8 becomes -20Hz. The voice splits into locale and
        // name, and the text is XML-escaped. Rate and pitch of 1 give +0.
        val ssml = EdgeTts.ssml("a<b & 'c'", "tr-TR-EmelNeural", 1.5f, 0.8f)
        for (part in listOf("(tr-TR, EmelNeural)", "rate='+50%'", "pitch='-20Hz'", ">a&lt;b &amp; &apos;c&apos;<"))
            assertTrue(part, part in ssml)
        assertTrue("pitch='+0Hz' rate='+0%'" in EdgeTts.ssml("a", "en-US-AriaNeural", 1f, 1f))
    }

    @Test fun voiceRules() {
        val emma = "edge:en-US-EmmaMultilingualNeural"
        // A default Voices.DEFAULT becomes Aria for English. A chosen voice in the same language,
        // even another region, is kept. The multilingual Emma voice is kept for Turkish and is the
        // default for Japanese. A phone voice is kept for any language.
        assertEquals("edge:en-US-AriaNeural", Voices.defaultFor("en-GB", Voices.DEFAULT))
        assertEquals("edge:en-GB-RyanNeural", Voices.defaultFor("en", "edge:en-GB-RyanNeural"))
        assertEquals(emma, Voices.defaultFor("tr", emma))
        assertEquals(emma, Voices.defaultFor("ja-JP", Voices.DEFAULT))
        assertEquals("system:x", Voices.defaultFor("de", "system:x"))
        val phone = listOf(VoiceOption("system:x", "X sesi"))
        // Label rules, in order: the default Edge voice has its own description. Another Edge
        // voice shows its name after "edge:". The empty phone id is the phone's default voice. A
        // phone voice found in [phone] uses that voice's label. One not found shows its bare name.
        assertEquals(
            listOf("Emel · Türkçe kadın (doğal)", "y-Neural", "Telefonun varsayılan sesi", "X sesi", "z"),
            listOf(Voices.DEFAULT, "edge:y-Neural", "system:", "system:x", "system:z").map { Voices.label(it, phone) },
        )
    }
}
