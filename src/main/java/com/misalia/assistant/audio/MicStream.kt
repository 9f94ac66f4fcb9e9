package com.misalia.assistant.audio

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log

/**
 * The shared microphone: records 16 kHz mono 16-bit PCM with AudioRecord on its own thread and
 * hands each 100 ms buffer (1600 samples) to the current [Consumer], on that thread. [stop]
 * releases the recorder so the phone's recognizer can have the microphone; [start] opens it again.
 */
class MicStream {
    interface Consumer {
        fun onAudio(buffer: ShortArray, length: Int)
    }

    @Volatile private var consumer: Consumer? = null

    /** The recording thread; it keeps recording only while it is still this one. */
    @Volatile private var worker: Thread? = null

    /** The one consumer of the buffers; null detaches. The buffer is reused, so consumers copy it. */
    fun setConsumer(c: Consumer?) { consumer = c }

    @Synchronized
    fun start() {
        if (worker != null) return
        // Set before the thread runs, since the thread records only while it is the worker.
        Thread(::record, "gary-mic").also { worker = it }.start()
    }

    /**
     * Returns once the recorder is released. Called by a consumer on the recording thread, it
     * returns at once and the recorder is released right after the current buffer.
     */
    fun stop() {
        val t = synchronized(this) { worker.also { worker = null } } ?: return
        if (t !== Thread.currentThread()) t.join()
    }

    private fun record() {
        val me = Thread.currentThread()
        val min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val recorder = AudioRecord(
            MediaRecorder.AudioSource.VOICE_RECOGNITION, RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, maxOf(min, CHUNK * 2 * 4),
        )
        try {
            if (recorder.state != AudioRecord.STATE_INITIALIZED) {
                Log.w(TAG, "Mikrofon açılamadı")
                return
            }
            recorder.startRecording()
            val buffer = ShortArray(CHUNK)
            while (worker === me) {
                // A blocking read fills the whole buffer; a negative count means the recorder failed.
                val n = recorder.read(buffer, 0, CHUNK)
                if (n < 0) break
                if (n > 0) consumer?.onAudio(buffer, n)
            }
        } finally {
            recorder.release()
            // A failed recorder leaves the stream stopped, so a later start opens a new one.
            synchronized(this) { if (worker === me) worker = null }
        }
    }

    private companion object {
        const val TAG = "MicStream"
        const val RATE = 16_000
        /** 100 ms at 16 kHz. */
        const val CHUNK = 1_600
    }
}
