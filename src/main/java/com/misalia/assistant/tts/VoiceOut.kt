/*
 * Speaks text through one of two paths chosen by the prefix of the voice id in the settings. An id
 * with the Voices.EDGE prefix is synthesized by EdgeTts inside a coroutine, and the returned bytes
 * are played with MediaPlayer; any other id goes to the Speaker instance. Every speak call first
 * tears down the previous job and player, then stores its onDone callback. Completion, error,
 * failure and stop() all reach finish(), which runs that callback at most once. problem holds the
 * warning for the latest call only.
 */
package com.misalia.assistant.tts

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import com.misalia.assistant.data.GarySettings
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * GARY’nin konuşmasını yönetir: doğal sesi çalar, sistem sesini kullanır,
 * ikisini tutarlı biçimde durdurur.
 */
class VoiceOut(context: Context, private val scope: CoroutineScope) {

    private val appContext = context.applicationContext

    /** Telefonun kendi sentezleyicisi — yedek ses motoru. */
    val system = Speaker(appContext)

    private var job: Job? = null
    private var player: MediaPlayer? = null

    /** Son konuşmadaki uyarı (ör. doğal sese ulaşılamadı). */
    var problem: String? = null
        private set
    /**
     * Callback for the current utterance. It becomes null after it runs or after shutdown, so a
     * later finish() call only releases the player.
     */
    private var pendingDone: (() -> Unit)? = null

    fun speak(text: String, s: GarySettings, onDone: () -> Unit) {
        // stopQuietly does not call finish(), so the previous utterance's onDone is replaced here
        // without being run.
        stopQuietly()
        pendingDone = onDone
        problem = null
        val voice = s.voiceId
        if (voice.startsWith(Voices.EDGE)) {
            val id = voice.removePrefix(Voices.EDGE)
            job = scope.launch {
                val audio = try {
                    // After 20 seconds the synthesis is abandoned and treated as a failure, which
                    // sends the text to the system path.
                    withTimeout(20_000) { EdgeTts.synthesize(text, id, s.speechRate, s.speechPitch) }
                } catch (_: TimeoutCancellationException) {
                    null
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    null
                }
                if (audio == null) {
                    // Sessiz kalmak yerine telefonun sesine düş.
                    problem = "Doğal sese ulaşılamadı (internet bağlantısı?); telefonun sesi kullanıldı."
                    speakSystem(text, s, sysName = "")
                } else {
                    play(audio)
                }
            }
        } else {
            speakSystem(text, s, sysName = voice.removePrefix(Voices.SYSTEM))
        }
    }

    private fun speakSystem(text: String, s: GarySettings, sysName: String) {
        system.language = s.language
        system.voice = sysName
        // When the engine is not ready, finish() runs at once so the caller's onDone still fires.
        if (!system.ready) {
            problem = system.languageWarning ?: "Telefonun metin okuma motoru hazır değil."
            finish()
            return
        }
        system.languageWarning?.let { problem = it }
        system.speak(text, s.speechRate, s.speechPitch) { finish() }
    }

    private suspend fun play(audio: ByteArray) {
        // Every playback overwrites the same cache file.
        val file = File(appContext.cacheDir, "gary-voice.mp3")
        withContext(Dispatchers.IO) { file.writeBytes(audio) }
        val mp = MediaPlayer()
        try {
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            mp.setDataSource(file.absolutePath)
            mp.setOnCompletionListener { finish() }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            mp.setOnErrorListener { _, _, _ -> finish(); true }
            mp.prepare()
            // The player is stored only after prepare succeeds. The catch block releases a player
            // that failed before this point.
            player = mp
            mp.start()
        } catch (e: Exception) {
            mp.release()
            player = null
            problem = "Ses çalınamadı: ${e.message}"
            finish()
        }
    }

    /**
     * Unlike stopQuietly, this runs the pending onDone once.
     */
    fun stop() {
        stopQuietly()
        finish()
    }

    private fun stopQuietly() {
        job?.cancel()
        job = null
        player?.let {
            // Durdurma hatası yok sayılır; oynatıcı yine de bırakılır.
            runCatching { it.stop() }
            it.release()
        }
        player = null
        system.stopQuietly()
    }

    private fun finish() {
        player?.release()
        player = null
        val done = pendingDone ?: return
        pendingDone = null
        done()
    }

    /**
     * The callback is cleared first, so shutting down never calls onDone.
     */
    fun shutdown() {
        pendingDone = null
        stopQuietly()
        system.shutdown()
    }
}
