// Stands in for the speaker the Vosk stand-in (Recognizer.kt) hears: com.alphacephei:vosk has
// native code for x86-64 Linux only and no Vosk model is served, so nothing here can recognize
// speech. The host (a run or a test) queues what the next loud utterances say, words with their
// confidences, the way Robolectric's ShadowSpeechRecognizer lets a test say what the phone heard.
package org.vosk

object SpokenPhrases {
    private val queued = ArrayDeque<List<Pair<String, Double>>>()

    /**
     * Queues [phrase] as what the next utterance says; [conf] gives the confidence of each word in
     * order (1.0 for words without one).
     */
    @Synchronized
    fun queue(phrase: String, vararg conf: Double) {
        val words = phrase.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        queued.addLast(words.mapIndexed { i, w -> w to conf.getOrElse(i) { 1.0 } })
    }

    @Synchronized
    fun clear() = queued.clear()

    /** The next queued phrase as words with confidences; null when nothing is queued. */
    @Synchronized
    internal fun next(): List<Pair<String, Double>>? = queued.removeFirstOrNull()
}
