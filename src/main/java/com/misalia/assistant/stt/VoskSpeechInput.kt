/*
 * Runs Vosk recognition on audio chunks pushed by MicStream and decides silence and end of speech
 * itself. start creates a 16 kHz Recognizer, records the start time and registers as the mic
 * consumer. Each onAudio call feeds the chunk, keeps finished segments, publishes the running text
 * to GaryBus.partial, then checks the stop rules. The @Volatile done flag guards complete and
 * cancel so teardown happens once. The result is handed to the callback on the main looper.
 */
package com.misalia.assistant.stt

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.misalia.assistant.audio.MicStream
import com.misalia.assistant.data.GaryBus
import org.json.JSONObject
import org.vosk.Model
import org.vosk.Recognizer

/** Vosk ile mikrofon akışından tanıma yapar; sessizliği ve konuşmanın sonunu kendisi belirler. */
class VoskSpeechInput(
    private val model: Model,
    private val mic: MicStream
) : SpeechInput, MicStream.Consumer {

    override val usesOwnMic = true

    private val main = Handler(Looper.getMainLooper())
    private var recognizer: Recognizer? = null
    private var callback: ((SttResult) -> Unit)? = null
    @Volatile private var done = false
    private val segments = mutableListOf<String>()
    private var lastPartial = ""
    private var startedAt = 0L
    private var lastActivity = 0L
    private var silenceTimeoutMs = 5000L

    override fun start(silenceTimeoutMs: Long, onResult: (SttResult) -> Unit) {
        this.silenceTimeoutMs = silenceTimeoutMs
        callback = onResult
        recognizer = Recognizer(model, 16000f)
        startedAt = SystemClock.elapsedRealtime()
        lastActivity = startedAt
        mic.setConsumer(this)
    }

    override fun onAudio(buffer: ShortArray, length: Int) {
        if (done) return
        val rec = recognizer ?: return
        val now = SystemClock.elapsedRealtime()

        // A true return marks a finished segment. Its text is kept and the partial is reset, so
        // the next partial starts fresh.
        if (rec.acceptWaveForm(buffer, length)) {
            val text = JSONObject(rec.result).optString("text").trim()
            if (text.isNotEmpty()) {
                segments += text
                lastActivity = now
            }
            lastPartial = ""
        } else {
            val partial = JSONObject(rec.partialResult).optString("partial").trim()
            // Only a changed partial refreshes lastActivity, so a repeated identical partial does
            // not extend the utterance.
            if (partial != lastPartial) {
                lastPartial = partial
                if (partial.isNotEmpty()) {
                    lastActivity = now
                    GaryBus.partial.value = (segments + partial).joinToString(" ")
                }
            }
        }

        val heardAnything = segments.isNotEmpty() || lastPartial.isNotEmpty()
        // With a 5000 ms timeout: no words within 5 s gives Silence; once words are heard, 1300 ms
        // without new text ends the utterance; 30 s from start is a hard cap.
        when {
            !heardAnything && now - startedAt > silenceTimeoutMs ->
                complete(SttResult.Silence)
            heardAnything && now - lastActivity > END_OF_SPEECH_MS ->
                complete(collect(rec))
            now - startedAt > MAX_UTTERANCE_MS ->
                complete(collect(rec))
        }
    }

    private fun collect(rec: Recognizer): SttResult {
        val tail = JSONObject(rec.finalResult).optString("text").trim()
        // The final tail is appended to the stored segments and blanks are dropped, so "hello" +
        // "" yields "hello".
        val full = (segments + tail).filter { it.isNotEmpty() }.joinToString(" ")
        return if (full.isBlank()) SttResult.Silence else SttResult.Text(full)
    }

    private fun complete(result: SttResult) {
        if (done) return
        done = true
        mic.setConsumer(null)
        recognizer?.close()
        recognizer = null

        // The callback is delivered on the main looper, after the mic is detached and the
        // recognizer is closed.
        main.post {
            GaryBus.partial.value = ""
            val cb = callback
            callback = null
            cb?.invoke(result)
        }
    }

    override fun cancel() {
        // The callback is cleared before the done check, so a result already posted by complete
        // finds it null and reports nothing.
        callback = null
        if (done) return
        done = true
        mic.setConsumer(null)
        recognizer?.close()
        recognizer = null
    }

    private companion object {
        const val END_OF_SPEECH_MS = 1300L
        const val MAX_UTTERANCE_MS = 30_000L
    }
}
