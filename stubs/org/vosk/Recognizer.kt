// Stands in for org.vosk.Recognizer of com.alphacephei:vosk (native code for x86-64 Linux only, and
// no Vosk model is served): splits the audio it is fed into utterances by loudness and hears each
// utterance as the next phrase queued on SpokenPhrases, answering in Vosk's JSON.
package org.vosk

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.sqrt

/**
 * An utterance starts with a buffer louder than [SPEECH_RMS] and ends after the model's trailing
 * silence of quieter audio. Its words are the next queued phrase, or [UNK] when nothing is queued;
 * with a [grammar] (JSON array of phrases) a word outside it is heard as [UNK].
 */
class Recognizer(model: Model, sampleRate: Float, grammar: String? = null) : AutoCloseable {
    private val allowed: Set<String>? = grammar?.let { g ->
        val phrases = JSONArray(g)
        (0 until phrases.length()).flatMap { phrases.getString(it).split(" ") }.toSet()
    }
    private val endSamples = (model.trailingSilence * sampleRate).toLong()
    private val wordSamples = (WORD_SECONDS * sampleRate).toLong()
    private var words = false

    /** The words of the utterance going on, with their confidences; null between utterances. */
    private var heard: List<Pair<String, Double>>? = null
    private var loudSamples = 0L
    private var quietSamples = 0L

    /** With true, results carry each word with its confidence ("result"). */
    fun setWords(words: Boolean) { this.words = words }

    /** True when this audio ends an utterance; [result] then gives it. */
    fun acceptWaveForm(data: ShortArray, length: Int): Boolean {
        var sum = 0.0
        for (i in 0 until length) sum += data[i].toDouble() * data[i]
        if (length > 0 && sqrt(sum / length) > SPEECH_RMS) {
            if (heard == null) heard = hear()
            loudSamples += length
            quietSamples = 0
            return false
        }
        if (heard == null) return false
        val before = quietSamples
        quietSamples += length
        return before < endSamples && quietSamples >= endSamples
    }

    private fun hear(): List<Pair<String, Double>> =
        SpokenPhrases.next()?.map { (w, c) -> if (allowed == null || w in allowed) w to c else UNK to c }
            ?: listOf(UNK to 1.0)

    /**
     * The utterance so far: while loud audio goes on, one more word shows per [WORD_SECONDS] of it
     * (all but the last); the last word shows once quiet follows.
     */
    val partialResult: String
        get() {
            val all = heard.orEmpty()
            val shown = if (quietSamples > 0) all.size
            else minOf(all.size - 1, (loudSamples / wordSamples).toInt()).coerceAtLeast(0)
            return JSONObject().put("partial", all.take(shown).joinToString(" ") { it.first }).toString()
        }

    /** The utterance that just ended (or the one going on); the next audio starts a new one. */
    val result: String get() = take()

    /** Flushes the utterance going on at the end of the audio. */
    val finalResult: String get() = take()

    private fun take(): String {
        val all = heard.orEmpty()
        reset()
        val json = JSONObject()
        if (words && all.isNotEmpty()) {
            json.put("result", JSONArray(all.map { (w, c) -> JSONObject().put("word", w).put("conf", c) }))
        }
        return json.put("text", all.joinToString(" ") { it.first }).toString()
    }

    /** Drops the utterance going on. */
    fun reset() {
        heard = null
        loudSamples = 0
        quietSamples = 0
    }

    override fun close() = reset()

    private companion object {
        const val UNK = "[unk]"
        const val SPEECH_RMS = 200.0
        const val WORD_SECONDS = 0.3
    }
}
