package com.misalia.assistant

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSystemClock
import org.vosk.SpokenPhrases
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue

/**
 * The microphone of a test: every AudioRecord (MicStream's) reads the scripted 100 ms buffers in
 * order, and the clock moves 100 ms with each. speak also queues the phrase on the Vosk stand-in.
 * Example: `FakeMic().silence(0.5).speak("hey gari", 1.0).silence(1.0).await()`.
 */
class FakeMic : ShadowAudioRecord.AudioRecordSource {
    private val script = LinkedBlockingQueue<ShortArray>()
    private var total = 0
    @Volatile private var served = 0
    @Volatile private var handled = 0

    init {
        SpokenPhrases.clear()
        ShadowAudioRecord.setSourceProvider { this }
    }

    /** [seconds] of loud audio heard as [phrase], with optional per-word confidences. */
    fun speak(phrase: String, seconds: Double, vararg conf: Double) = apply {
        SpokenPhrases.queue(phrase, *conf)
        add(LOUD, seconds)
    }

    fun silence(seconds: Double) = apply { add(QUIET, seconds) }

    private fun add(buffer: ShortArray, seconds: Double) =
        repeat(Math.round(seconds * 10).toInt()) { total++; script.add(buffer) }

    /** Waits until the consumer has had every scripted buffer, then runs the main looper's tasks. */
    fun await() = apply {
        val end = System.nanoTime() + 20_000_000_000
        while (handled < total) {
            check(System.nanoTime() < end) { "the microphone is not being read" }
            Thread.sleep(5)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
        // A new read means the consumer is done with every buffer served before it.
        handled = served
        val buffer = script.poll() ?: return 0.also { Thread.sleep(5) }
        served++
        ShadowSystemClock.advanceBy(Duration.ofMillis(100))
        buffer.copyInto(data, offset, 0, minOf(size, buffer.size))
        return minOf(size, buffer.size)
    }

    companion object {
        /** A 100 ms buffer of speech (RMS 3000) and one of silence (RMS 10). */
        val LOUD = ShortArray(1600) { if (it % 2 == 0) 3000 else -3000 }
        val QUIET = ShortArray(1600) { if (it % 2 == 0) 10 else -10 }
    }
}

/** Runs the main looper until [get] gives a value (for results that come from other threads). */
fun <T : Any> waitFor(get: () -> T?): T {
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idle()
        get()?.let { return it }
        Thread.sleep(10)
    }
    error("no result")
}
