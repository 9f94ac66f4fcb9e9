/*
 * Wraps the platform SpeechRecognizer behind SpeechInput and reports false for usesOwnMic, so
 * audio capture is left to the system recognizer. start creates a recognizer, attaches the
 * listener, posts two timeouts on the main looper and starts listening with a free-form,
 * single-result intent. While listening, non-blank partial hypotheses are published to
 * GaryBus.partial. Listener results, errors and both timeouts all end in finish, which delivers
 * exactly one SttResult per start. cancel does the same teardown without reporting anything.
 */
package com.misalia.assistant.stt

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import com.misalia.assistant.data.GaryBus

class AndroidSpeechInput(
    private val context: Context,
    private val language: String,
    private val preferOffline: Boolean
) : SpeechInput {

    override val usesOwnMic = false

    private var recognizer: SpeechRecognizer? = null
    private var callback: ((SttResult) -> Unit)? = null
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set by onBeginningOfSpeech so the noSpeech timer reports Silence only when no speech has
     * begun.
     */
    private var heardSpeech = false

    /**
     * With silenceTimeoutMs = 5000, noSpeech runs at 5 s and hardLimit at 35 s. After speech has
     * begun, only hardLimit can still end the session.
     */
    private val noSpeech = Runnable { if (!heardSpeech) finish(SttResult.Silence) }
    private val hardLimit = Runnable { finish(SttResult.Silence) }

    private val listener = object : RecognitionListener {
        override fun onBeginningOfSpeech() {
            heardSpeech = true
            main.removeCallbacks(noSpeech)
        }
        override fun onPartialResults(partialResults: Bundle?) {
            val p = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
            if (!p.isNullOrBlank()) GaryBus.partial.value = p
        }
        override fun onResults(results: Bundle?) {
            val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull()?.trim().orEmpty()
            // An empty or whitespace-only top result counts as Silence rather than Text("").
            finish(if (text.isEmpty()) SttResult.Silence else SttResult.Text(text))
        }
        override fun onError(error: Int) = finish(mapError(error))
        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onEvent(eventType: Int, params: Bundle?) {}
    }

    /**
     * The callback is stored before any check, so the early failures below can still be delivered
     * through finish.
     */
    override fun start(silenceTimeoutMs: Long, onResult: (SttResult) -> Unit) {
        callback = onResult
        heardSpeech = false

        // Every failure this class produces sets fallbackToOffline = true.
        if (!SpeechRecognizer.isRecognitionAvailable(context)) {
            finish(SttResult.Failed("Telefonda ses tanıma servisi bulunamadı.", fallbackToOffline = true))
            return
        }
        val rec = try { SpeechRecognizer.createSpeechRecognizer(context) }
        catch (e: Exception) {
            finish(SttResult.Failed("Ses tanıma servisi açılamadı.", fallbackToOffline = true)); return
        }
        recognizer = rec
        rec.setRecognitionListener(listener)

        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, language)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, language)
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
            putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, preferOffline)
            putExtra("calling_package", context.packageName)
            // kullanıcı sustuktan sonra kesmek için biraz bekle
            putExtra(
                "android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 1500L
            )
            putExtra(
                "android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 1500L
            )
        }

        // The timers are posted before startListening, so if that call throws, finish still
        // removes them.
        main.postDelayed(noSpeech, silenceTimeoutMs)
        main.postDelayed(hardLimit, silenceTimeoutMs + 30_000L)

        try {
            rec.startListening(intent)
        } catch (e: Exception) {
            finish(SttResult.Failed("Ses tanıma başlatılamadı.", fallbackToOffline = true))
        }
    }

    /**
     * Only no-match and speech-timeout count as Silence. Every other code becomes Failed, and
     * unknown codes carry the numeric code in the message.
     */
    private fun mapError(code: Int): SttResult = when (code) {
        SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT ->
            SttResult.Silence
        SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT ->
            SttResult.Failed("Google ses tanıma internete ulaşamadı.", fallbackToOffline = true)
        SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED, SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE ->
            SttResult.Failed("Ses tanıyıcının bu dil için paketi yok.", fallbackToOffline = true)
        SpeechRecognizer.ERROR_RECOGNIZER_BUSY ->
            SttResult.Failed("Sistem ses tanıyıcısı meşgul.", fallbackToOffline = true)
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ->
            SttResult.Failed("Sistem ses tanıyıcısı arka planda mikrofona erişemedi.", fallbackToOffline = true)
        else -> SttResult.Failed("Sistem ses tanıma hatası (kod $code).", fallbackToOffline = true)
    }

    private fun finish(result: SttResult) {
        main.removeCallbacks(noSpeech)
        main.removeCallbacks(hardLimit)
        // Taking and nulling the callback makes finish run once. A later error, result or timeout,
        // or a call after cancel, only clears the timers.
        val cb = callback ?: return
        callback = null
        release()
        GaryBus.partial.value = ""
        cb(result)
    }

    /**
     * Drops the callback without invoking it, so no result is reported for a cancelled session.
     */
    override fun cancel() {
        main.removeCallbacks(noSpeech)
        main.removeCallbacks(hardLimit)
        callback = null
        release()
    }

    private fun release() {
        // Nulling the field first makes repeated release calls no-ops. The recognizer is cancelled
        // immediately, but destroy runs on a later main-looper turn.
        val rec = recognizer ?: return
        recognizer = null
        try { rec.cancel() } catch (_: Throwable) {}
        // destroy işlemini bir sonraki döngüye ertele
        main.post { try { rec.destroy() } catch (_: Throwable) {} }
    }
}
