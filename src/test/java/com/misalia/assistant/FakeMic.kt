package com.misalia.assistant

import android.os.Looper.getMainLooper
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSystemClock
import org.vosk.SpokenPhrases

/**
 * The microphone: AudioRecord reads the scripted 100 ms buffers, the clock moving 100 ms with each;
 * speak queues its phrase on the Vosk stand-in. `FakeMic().speak("hey gari", 1.0).silence(1.0).await()`
 */
class FakeMic : ShadowAudioRecord.AudioRecordSource {
    private val script = LinkedBlockingQueue<ShortArray>()
    private var total = 0
    private var served = 0
    @Volatile private var handled = 0

    init {
        SpokenPhrases.clear()
        ShadowAudioRecord.setSourceProvider { this }
    }

    /** Loud audio heard as [phrase], [conf] per word. */
    fun speak(phrase: String, seconds: Double, vararg conf: Double) =
        SpokenPhrases.queue(phrase, *conf).let { add(LOUD, seconds) }

    fun silence(seconds: Double) = add(QUIET, seconds)

    private fun add(b: ShortArray, seconds: Double) = apply { repeat((seconds * 10 + 0.5).toInt()) { total++; script.add(b) } }

    /** Waits until the consumer has had every buffer, then runs the main looper's due tasks. */
    fun await() = apply {
        repeat(4000) { if (handled < total) Thread.sleep(5) }
        check(handled == total)
        shadowOf(getMainLooper()).idle()
    }

    override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
        handled = served // earlier buffers are handled
        val b = script.poll() ?: return 0.also { Thread.sleep(5) }
        served++
        ShadowSystemClock.advanceBy(Duration.ofMillis(100))
        b.copyInto(data, offset, 0, size)
        return size
    }

    companion object {
        /** 1600 samples of speech (RMS 3000) and of silence (RMS 10). */
        val LOUD = ShortArray(1600) { if (it % 2 == 0) 3000 else -3000 }
        val QUIET = ShortArray(1600) { if (it % 2 == 0) 10 else -10 }
    }
}

/** Idles the main looper until [get] gives a value. */
fun <T : Any> waitFor(get: () -> T?): T {
    repeat(1000) { shadowOf(getMainLooper()).idle(); get()?.let { return it }; Thread.sleep(10) }
    error("no result")
}
