package com.misalia.assistant.wake

import android.os.SystemClock
import com.misalia.assistant.audio.AudioMath
import com.misalia.assistant.audio.MicStream
import com.misalia.assistant.audio.NoiseFloor
import com.misalia.assistant.data.Sensitivity
import org.json.JSONArray
import org.json.JSONObject
import org.vosk.Model
import org.vosk.Recognizer

/**
 * Spots "Hey Gari" from the shared microphone frames on-device.
 *
 * Strategy:
 *  1. A noise-floor gate decides whether a chunk contains speech at all.
 *  2. Speech opens a Vosk decode session; the chunks right before the level jump are
 *     replayed into it so the wake word's beginning is not clipped.
 *  3. The grammar is closed: the wake phrases, a pool of ordinary Turkish words, the
 *     single-word alias and [unk].
 *  4. A wake fires once until [reset], and not again within a short cooldown.
 *
 * Audio is processed on the thread calling [onAudio]; [armed] is volatile.
 */
class WakeWordDetector(
    model: Model,
    sensitivity: Sensitivity,
    private val onWake: () -> Unit,
) : MicStream.Consumer {

    /**
     * The recognizer expects 16 kHz audio, limited to the words in GRAMMAR.
     */
    private val recognizer = Recognizer(model, 16000f, GRAMMAR)

    private val floor = NoiseFloor()
    private val preRoll = ArrayDeque<ShortArray>()
    private var gateOpen = false
    private var quietChunks = 0
    private var lastFire = 0L
    private var lastPartial = ""
    private var samePartial = 0

    /** Minimum word confidence for a wake taken from a final result. */
    private val minConfidence = when (sensitivity) {
        Sensitivity.LOW -> 0.75
        Sensitivity.NORMAL -> 0.60
        Sensitivity.HIGH -> 0.45
    }

    /** Chunks a partial must stay unchanged before it can fire; Low never uses partials. */
    private val stableChunks = when (sensitivity) {
        Sensitivity.LOW -> 0
        Sensitivity.NORMAL -> 3
        Sensitivity.HIGH -> 2
    }

    init {
        // Per-word confidences are needed by checkFinal.
        recognizer.setWords(true)
    }

    @Volatile
    private var armed = true

    /** Clears the decoder state and re-arms the detector. */
    fun reset() {
        recognizer.reset()
        preRoll.clear()
        gateOpen = false
        quietChunks = 0
        lastPartial = ""
        samePartial = 0
        armed = true
    }

    override fun onAudio(buffer: ShortArray, length: Int) {
        val level = AudioMath.rms(buffer, length)
        // The threshold is taken before update, so the current chunk does not raise the bar it is
        // judged against.
        val isSpeech = level > floor.threshold(2.2, 60.0)
        floor.update(level)

        // Copies exactly length samples, so the pre-roll keeps its own arrays rather than the
        // caller's buffer.
        val chunk = buffer.copyOf(length)
        if (!gateOpen) {
            preRoll.addLast(chunk)
            // Keeps the last PRE_ROLL_CHUNKS chunks, the current one included.
            while (preRoll.size > PRE_ROLL_CHUNKS) preRoll.removeFirst()
            if (isSpeech) {
                gateOpen = true
                quietChunks = 0
                // Every buffered chunk, including the one that opened the gate, is fed with quiet
                // = false, so replayed audio can never fire from a partial.
                while (preRoll.isNotEmpty()) feed(preRoll.removeFirst(), quiet = false)
            }
        } else {
            quietChunks = if (isSpeech) 0 else quietChunks + 1
            feed(chunk, quiet = !isSpeech)
            // After a run of quiet chunks, check the final result and close the session.
            if (gateOpen && quietChunks >= CLOSE_AFTER_QUIET_CHUNKS) {
                checkFinal(JSONObject(recognizer.finalResult))
                resetDecoder()
                gateOpen = false
            }
        }
    }

    private fun feed(chunk: ShortArray, quiet: Boolean) {
        if (recognizer.acceptWaveForm(chunk, chunk.size)) {
            lastPartial = ""
            samePartial = 0
            checkFinal(JSONObject(recognizer.result))
        } else if (stableChunks > 0) {
            val partial = JSONObject(recognizer.partialResult).optString("partial").trim()
            // With NORMAL (3), a partial must appear on 4 consecutive chunks: the first sets the
            // count to 0, and three repeats bring it to 3.
            if (partial == lastPartial) samePartial++ else {
                lastPartial = partial
                samePartial = 0
            }
            // Fire on a wake-shaped partial that has stayed unchanged for a few chunks
            // while the audio is quiet.
            if (quiet && samePartial >= stableChunks && isWakeUtterance(partial)) {
                fire()
            }
        }
    }

    private fun checkFinal(result: JSONObject) {
        val text = result.optString("text").trim()
        if (text.isEmpty()) return
        // Without per-word results there is nothing to score, so nothing fires.
        val words = result.optJSONArray("result") ?: return
        // The alias is scored on its last word, a wake utterance on its last two words
        // (the wake phrase); the lowest of those confidences decides.
        val confidence = when {
            text == ALIAS -> {
                if (words.length() < 1) return
                minOf(1.0, words.getJSONObject(words.length() - 1).optDouble("conf", 0.0))
            }
            isWakeUtterance(text) -> {
                if (words.length() < 2) return
                // Example: "hey" 0.9 and "gari" 0.55 give 0.55. That fires on HIGH (0.45) but not
                // on NORMAL (0.60).
                minOf(1.0, (words.length() - 2 until words.length()).minOf {
                    words.getJSONObject(it).optDouble("conf", 0.0)
                })
            }
            else -> return
        }
        if (confidence >= minConfidence) {
            fire()
        }
    }

    private fun fire() {
        // The decoder is reset and the gate closed even when disarmed or cooling down, so the same
        // utterance is not scored again.
        resetDecoder()
        gateOpen = false
        val now = SystemClock.elapsedRealtime()
        // Fires only while armed and at least 1500 ms after the last wake. Once disarmed, only
        // reset() re-arms it.
        if (armed && now - lastFire >= 1500L) {
            lastFire = now
            armed = false
            onWake()
        }
    }

    private fun resetDecoder() {
        recognizer.reset()
        lastPartial = ""
        samePartial = 0
    }

    fun close() = recognizer.close()

    companion object {
        /** Single-word wake alternative in the grammar. */
        const val ALIAS = "heykel"

        /** The wake phrases as the model transcribes them. */
        val PHRASES = listOf("hey geri", "hey gari")

        private const val PRE_ROLL_CHUNKS = 5

        private const val CLOSE_AFTER_QUIET_CHUNKS = 15

        // Ordinary words for non-wake speech to match instead of a wake phrase. They include
        // "hey", "geri" and "gari" on their own.
        private val DISTRACTORS = listOf(
            "abi", "abla", "ali", "allah", "ama", "anne", "aynen", "baba", "ben", "beni",
            "bey", "bile", "bir", "bu", "bugün", "çok", "da", "daha", "de",
            "dostum", "dön", "döndü", "dün", "efendim", "eri", "evet", "ey",
            "gari", "geçti", "gece", "gel", "geldi", "gelen", "gelir",
            "gerçek", "gerçekten", "gerek", "gerekir", "geri", "gibi", "gidi",
            "gidiyor", "git", "gitti", "günler", "hacı", "hadi", "hay", "haydi", "hayır",
            "hayri", "hemen", "hep", "hepsi", "her", "herkes", "hey", "heyecan",
            "heyet", "hocam", "için", "ile", "ileri", "işte", "iyi", "kadar",
            "kanka", "kardeşim", "kedi", "kendi", "kere", "kerem", "kerim",
            "kez", "merhaba", "mi", "nasıl", "ne", "neden", "nerede", "o",
            "olsun", "oldu", "olur", "önce", "peki", "selam", "sen",
            "seni", "sesi", "sonra", "şey", "şimdi", "şu", "tabi", "tamam",
            "var", "ve", "yani", "yarın", "yok",
        )

        /** Closed grammar: the wake phrases, a pool of ordinary Turkish words, the alias and [unk]. */
        val GRAMMAR: String = JSONArray().apply {
            PHRASES.forEach { put(it) }
            DISTRACTORS.forEach { put(it) }
            put(ALIAS)
            put("[unk]")
        }.toString()

        /** True when the trimmed text equals or ends with a wake phrase. */
        fun endsWithWake(text: String): Boolean {
            val t = text.trim()
            // The phrase must follow a space, so "ahey gari" does not count.
            return PHRASES.any { t == it || t.endsWith(" $it") }
        }

        /** A wake-shaped utterance: two or three words ending with a wake phrase. */
        fun isWakeUtterance(text: String): Boolean {
            // "hey gari" and "selam hey gari" pass. A bare "gari", a blank string (which splits
            // into one word) and anything over three words fail.
            val words = text.trim().split(Regex("\\s+")).size
            return words in 2..3 && endsWithWake(text)
        }
    }
}
