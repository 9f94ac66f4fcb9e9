package com.misalia.assistant.tts

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale

/**
 * Telefonun kendi metin okuma motoru (android.speech.tts.TextToSpeech).
 *
 * The engine binds asynchronously; language and voice set before that are applied once it is
 * ready.
 */
class Speaker(context: Context) {

    private val main = Handler(Looper.getMainLooper())

    /** True once the engine is bound; snapshot state, so the voice section redraws then. */
    var ready by mutableStateOf(false)
        private set

    /** BCP-47 language, e.g. "tr-TR". */
    var language: String = "tr-TR"
        set(value) { field = value; if (ready) apply() }

    /** The engine's voice name; "" is the engine's default voice of [language]. */
    var voice: String = ""
        set(value) { field = value; if (ready) apply() }

    private var languageResult = TextToSpeech.LANG_AVAILABLE

    private val tts = TextToSpeech(context.applicationContext) { status ->
        ready = status == TextToSpeech.SUCCESS
        if (ready) apply()
    }

    val languageWarning: String?
        get() = when (languageResult) {
            TextToSpeech.LANG_MISSING_DATA ->
                "Telefonun ses motorunda bu dilin ($language) ses verisi eksik; çevrimdışı ses paketini indirebilirsin."
            TextToSpeech.LANG_NOT_SUPPORTED -> "Telefonun ses motoru bu dili ($language) desteklemiyor."
            else -> null
        }

    /** The engine's voices of [language], for the voice settings. */
    val voices: List<VoiceOption>
        get() {
            val lang = Locale.forLanguageTag(language).language
            return tts.voices.orEmpty().filter { it.locale.language == lang }.sortedBy { it.name }
                .map { VoiceOption("${Voices.SYSTEM}${it.name}", "Telefon · ${it.name}") }
        }

    private var utterance: String? = null
    private var onDone: (() -> Unit)? = null
    private var count = 0

    init {
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String) {}
            override fun onDone(utteranceId: String) { main.post { ended(utteranceId) } }
            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String) { main.post { ended(utteranceId) } }
        })
    }

    /** Setting the language restores its default voice; a named voice then replaces it. */
    private fun apply() {
        languageResult = tts.setLanguage(Locale.forLanguageTag(language))
        if (voice.isNotEmpty()) tts.voices.orEmpty().find { it.name == voice }?.let { tts.setVoice(it) }
    }

    /** [onDone] runs on the main thread once the utterance ends, or at once if it can't start. */
    fun speak(text: String, rate: Float, pitch: Float, onDone: () -> Unit) {
        val id = "gary-${++count}"
        utterance = id
        this.onDone = onDone
        tts.setSpeechRate(rate)
        tts.setPitch(pitch)
        if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, id) != TextToSpeech.SUCCESS) main.post { ended(id) }
    }

    private fun ended(id: String) {
        if (id != utterance) return
        utterance = null
        val done = onDone ?: return
        onDone = null
        done()
    }

    /** Stops without calling onDone. */
    fun stopQuietly() {
        utterance = null
        onDone = null
        tts.stop()
    }

    fun shutdown() {
        stopQuietly()
        tts.shutdown()
    }
}
