/*
 * Captures one spoken utterance from the shared microphone and turns it into text, sending it to
 * Whisper first and falling back to an offline Vosk model if that request fails. Each buffer from
 * the mic goes through onAudio on the stream's thread. Before speech starts, each buffer updates
 * the noise floor and a short pre-roll. After speech starts, buffers are collected until a long
 * enough quiet stretch or the hard time cap is reached. finishRecording detaches the mic and hands
 * off to the main thread, which either reports silence or launches transcribe. deliver hands the
 * result to the callback once.
 */
package com.misalia.assistant.stt

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import com.misalia.assistant.audio.AudioMath
import com.misalia.assistant.audio.MicStream
import com.misalia.assistant.audio.NoiseFloor
import com.misalia.assistant.data.GaryBus
import com.misalia.assistant.llm.LlmClient
import com.misalia.assistant.llm.LlmException
import com.misalia.assistant.llm.TextCleaner

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject
import org.vosk.Model
import org.vosk.Recognizer

/**
 * Bulut STT (Whisper): VAD ile tek bir konuşma yakalar ve WAV olarak Whisper'a yollar.
 * Yakalama için MicStream'in tüketicisi olur.
 *
 * VAD: NoiseFloor eşiğini kullanır. Konuşma tetiklenmeden önce gelen kısa bir
 * ön-tampon korunur ve konuşmanın başına eklenir.
 *
 * Whisper'a ulaşılamazsa konuşma çevrimdışı Vosk'la çözülür (varsa) ve bunu söyleyen
 * bir bildirim yüzeye çıkar.
 */
class WhisperSpeechInput(
    private val mic: MicStream,
    private val scope: CoroutineScope,
    private val config: WhisperConfig,
    private val offlineModel: Model?,
) : SpeechInput, MicStream.Consumer {

    private companion object {
        /** Bu kadar süren sessizlik konuşmayı bitirir. */
        const val END_OF_SPEECH_MS = 1_200
        /** Sonsuz kaydı önlemek için sert üst sınır. */
        const val MAX_UTTERANCE_MS = 30_000L
    }

    override val usesOwnMic: Boolean = true

    private val main = Handler(Looper.getMainLooper())
    private var callback: ((SttResult) -> Unit)? = null
    private var upload: Job? = null
    /**
     * Read on the audio thread and set by finishRecording or cancel, so once true every later
     * buffer is ignored and finishing happens at most once.
     */
    @Volatile
    private var done = false

    private var startedAt = 0L
    private var silenceTimeoutMs = 5_000L
    private val floor = NoiseFloor(150.0)

    /**
     * Holds at most the last four pre-speech buffers, which are prepended when speech triggers.
     */
    private val preRoll = ArrayDeque<ShortArray>()
    private val speech = ArrayList<ShortArray>()
    private var speaking = false
    private var loudRun = 0
    private var quietMs = 0
    private var speechStartedAt = 0L

    override fun start(silenceTimeoutMs: Long, onResult: (SttResult) -> Unit) {
        this.silenceTimeoutMs = silenceTimeoutMs
        this.callback = onResult
        startedAt = SystemClock.elapsedRealtime()
        mic.setConsumer(this)
    }

    override fun onAudio(buffer: ShortArray, length: Int) {
        if (done) return
        val now = SystemClock.elapsedRealtime()
        // Copies only the valid samples, so stored chunks do not share the caller's array.
        val data = buffer.copyOf(length)
        val rms = AudioMath.rms(data, length)
        // The floor is updated only while not speaking, so speech itself never raises the
        // threshold.
        val threshold = floor.threshold(3.0, 180.0)
        if (!speaking) {
            floor.update(rms)
            preRoll.addLast(data)
            while (preRoll.size > 4) preRoll.removeFirst()
            // Two loud buffers in a row trigger speech. A sequence of loud, quiet, loud resets the
            // count and does not trigger.
            if (rms > threshold) loudRun++ else loudRun = 0
            if (loudRun >= 2) {
                speaking = true
                speechStartedAt = now
                speech.addAll(preRoll) // ön-tampon ilk heceleri taşır
                preRoll.clear()
                main.post { GaryBus.partial.value = "…" }
            } else if (now - startedAt > silenceTimeoutMs) {
                finishRecording(null)
            }
        } else {
            speech.add(data)
            // The quiet test uses 70% of the trigger threshold. Each quiet buffer counts as 100
            // ms, so twelve in a row reach END_OF_SPEECH_MS and any louder buffer resets the
            // count.
            val hangover = rms < threshold * 0.7
            quietMs = if (hangover) quietMs + 100 else 0
            if (quietMs >= END_OF_SPEECH_MS || now - speechStartedAt > MAX_UTTERANCE_MS) {
                // Passes a snapshot of the collected chunks to finishRecording.
                finishRecording(speech.toList())
            }
        }
    }

    /** Ses akışından çağrılır; sonuç işlemesi ana iş parçacığına aktarılır. */
    private fun finishRecording(audio: List<ShortArray>?) {
        if (done) return
        done = true
        mic.setConsumer(null)
        // Results and the upload job are created on the main thread.
        main.post {
            if (audio == null) deliver(SttResult.Silence)
            else upload = scope.launch { deliver(transcribe(audio)) }
        }
    }

    private suspend fun transcribe(audio: List<ShortArray>): SttResult {
        val wav = AudioMath.wav(audio)
        return try {
            val text = LlmClient.transcribe(config.baseUrl, config.apiKey, config.model, config.language, wav)
            // Whisper'ın halüsinasyon sayılan çıktısı konuşma değildir.
            if (TextCleaner.isWhisperHallucination(text)) SttResult.Silence else SttResult.Text(text)
        } catch (e: LlmException) {
            // The offline decode runs only when a model exists, and it runs on
            // Dispatchers.Default.
            val offline = offlineModel?.let { model ->
                withContext(Dispatchers.Default) { decodeOffline(model, audio) }
            }
            // A blank or missing offline result becomes a failure carrying Whisper's error
            // message.
            if (!offline.isNullOrBlank()) {
                GaryBus.notice.value = "Whisper'a ulaşılamadı (${e.userMessage}); konuşma çevrimdışı çözüldü."
                SttResult.Text(offline)
            } else SttResult.Failed("Whisper hatası: ${e.userMessage}")
        }
    }

    /**
     * Feeds each chunk to a 16 kHz recognizer and keeps the text of each finished segment, then
     * adds the final result. Blank pieces are dropped and the rest are joined with spaces. `use`
     * closes the recognizer.
     */
    private fun decodeOffline(model: Model, audio: List<ShortArray>): String =
        Recognizer(model, 16000.0f).use { rec ->
            val parts = ArrayList<String>()
            for (chunk in audio) {
                if (rec.acceptWaveForm(chunk, chunk.size)) {
                    parts += JSONObject(rec.result).optString("text")
                }
            }
            parts += JSONObject(rec.finalResult).optString("text")
            parts.filter { it.isNotBlank() }.joinToString(" ")
        }

    private fun deliver(result: SttResult) {
        GaryBus.partial.value = ""
        // Clearing the callback before invoking it ensures a single delivery.
        val cb = callback
        callback = null
        cb?.invoke(result)
    }

    override fun cancel() {
        // Clearing the callback first means an upload that is still running delivers nothing.
        callback = null
        upload?.cancel()
        if (done) return
        done = true
        mic.setConsumer(null)
    }
}
