/*
 * Tests three SpeechInput implementations, each of which reports one SttResult through a callback
 * into the result field. AndroidSpeechInput runs against Robolectric's shadow recognizer and main
 * looper. VoskSpeechInput and WhisperSpeechInput read from a MicStream while FakeMic plays speech
 * and silence. The Whisper cases cover an unreachable address, which falls back to offline
 * recognition, a working loopback AiServer, and the loudness rules that start and end an upload.
 */
package com.misalia.assistant.stt

import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper.getMainLooper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer.*
import androidx.test.core.app.ApplicationProvider.getApplicationContext
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.misalia.assistant.FakeMic
import com.misalia.assistant.audio.MicStream
import com.misalia.assistant.data.GaryBus
import com.misalia.assistant.stt.SttResult.Silence
import com.misalia.assistant.waitFor
import com.misalia.assistant.wake.ModelStore
import com.misalia.standin.AiServer
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.Executor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(AndroidJUnit4::class)
class SpeechInputTest {
    private val context = getApplicationContext<android.app.Application>()
    private val mic = MicStream()
    private var result: SttResult? = null
    private val text = SttResult.Text("bugün hava nasıl")
    /**
     * ServerSocket(0).use takes a free port and closes it again, so nothing listens at this
     * address and every Whisper request here fails to connect.
     */
    private val whisper = WhisperConfig("http://127.0.0.1:${ServerSocket(0).use { it.localPort }}", "", "w", "tr")

    /**
     * Runs the tasks posted to the main looper, where the Android recognizer delivers its
     * callbacks.
     */
    private fun idle() = shadowOf(getMainLooper()).idle()

    /** The result when the phone's recognizer does [answer]. */
    private fun android(answer: (ShadowSpeechRecognizer) -> Unit): SttResult? {
        // Registers a component with the RecognitionService intent filter so the phone recognizer
        // counts as available.
        val s = ComponentName("g", "R")
        shadowOf(context.packageManager).run {
            addServiceIfNotPresent(s)
            addIntentFilterForService(s, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        }
        // Starts with a 5000 ms limit. The first idle lets the recognizer be created, and the
        // second delivers what answer triggered.
        AndroidSpeechInput(context, "tr", false).start(5000) { result = it }
        idle()
        answer(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()))
        idle()
        return result
    }

    @Test fun androidTextAndSilence() {
        assertEquals(text, android { it.triggerOnResults(Bundle().apply { putStringArrayList(RESULTS_RECOGNITION, arrayListOf(text.text)) }) })
        // Idling 5 s of looper time reaches the 5000 ms limit without any recognizer callback, and
        // the result is Silence.
        assertEquals(Silence, android { shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5)) })
    }

    @Test fun androidErrorCodes() {
        // NO_MATCH and SPEECH_TIMEOUT count as Silence. A network error is Failed with
        // fallbackToOffline = true.
        val results = listOf(ERROR_NO_MATCH, ERROR_SPEECH_TIMEOUT, ERROR_NETWORK).map { e -> android { it.triggerOnError(e) } }
        assertEquals(listOf(Silence, Silence, true), results.take(2) + (results[2] as SttResult.Failed).fallbackToOffline)
    }

    /**
     * Two inputs built by [input] run in turn on the same started mic. The first hears the
     * sentence and then [silence] seconds of quiet. The second hears only 3.5 s of silence, beyond
     * its 3000 ms limit, so it must report Silence.
     */
    private fun viaMic(input: () -> SpeechInput, silence: Double): List<SttResult> {
        mic.start()
        input().start(3000) { result = it }
        FakeMic().speak(text.text, 1.0).silence(silence).await()
        val said = waitFor { result }
        // Cleared so that the second run's result cannot be confused with the first.
        result = null
        input().start(3000) { result = it }
        FakeMic().silence(3.5).await()
        mic.stop()
        return listOf(said, result!!)
    }

    @Test fun voskTextAndSilence() {
        assertEquals(listOf(text, Silence), viaMic({ VoskSpeechInput(ModelStore.load(context), mic) }, 2.0))
    }

    /**
     * The Whisper address is unreachable, yet text still comes back because recognition falls back
     * to the Vosk model. The notice must then mention working offline ("çevrimdışı").
     */
    @Test fun whisperUnreachableFallsBackOffline() {
        val scope = CoroutineScope(Dispatchers.Default)
        assertEquals(listOf(text, Silence), viaMic({ WhisperSpeechInput(mic, scope, whisper, ModelStore.load(context)) }, 1.3))
        assertEquals(true, GaryBus.notice.value!!.contains("çevrimdışı"))
    }

    /**
     * The server answers with "N saniyelik konuşma" for audio above its silence threshold, so only
     * the ending is checked.
     */
    @Test fun whisperTranscribes() = AiServer("k", listOf("w")).use {
        val cfg = WhisperConfig(it.start(), "k", "w", "tr")
        val said = viaMic({ WhisperSpeechInput(mic, CoroutineScope(Dispatchers.Default), cfg, null) }, 1.3)[0]
        assertTrue("$said", (said as SttResult.Text).text.endsWith("saniyelik konuşma"))
    }

    /**
     * The executor only collects uploads without running them, so their count shows whether an
     * upload was started. Trace with 1600-sample chunks: 1 loud then 1 quiet starts nothing and
     * partial stays "". 2 loud in a row start the utterance and partial becomes "…". 11 quiet
     * chunks are not enough to end it. The 12th queues exactly one upload.
     */
    @Test fun whisperStartsOn2LoudEndsAfter1200ms() {
        val uploads = ArrayList<Runnable>()
        val w = WhisperSpeechInput(mic, CoroutineScope(Executor { uploads += it }.asCoroutineDispatcher()), whisper, null)
        w.start(5000) {}
        fun feed(b: ShortArray, n: Int) = repeat(n) { w.onAudio(b, 1600) }.also { idle() }
        feed(FakeMic.LOUD, 1); feed(FakeMic.QUIET, 1)
        assertEquals("", GaryBus.partial.value)
        feed(FakeMic.LOUD, 2)
        assertEquals("…", GaryBus.partial.value)
        feed(FakeMic.QUIET, 11)
        assertEquals(0, uploads.size)
        feed(FakeMic.QUIET, 1)
        assertEquals(1, uploads.size)
    }
}
