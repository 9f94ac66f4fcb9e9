/*
 * Feeds WakeWordDetector from a MicStream while FakeMic plays words, with per-word confidence for
 * the recognized phrase. detector(s) builds a detector with the loaded model, attaches it as the
 * stream's consumer and starts the mic, so each test creates it before playing audio. Every wake
 * increments wakes. The last test checks NoiseFloor's threshold rules.
 */
package com.misalia.assistant.wake

import androidx.test.core.app.ApplicationProvider.getApplicationContext
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.misalia.assistant.FakeMic
import com.misalia.assistant.audio.MicStream
import com.misalia.assistant.audio.NoiseFloor
import com.misalia.assistant.data.Sensitivity
import com.misalia.assistant.data.Sensitivity.*
import com.misalia.assistant.data.SettingsRepository
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class WakeWordDetectorTest {
    private val mic = MicStream()
    /**
     * Volatile, because the wake callback may run on a thread other than the test's.
     */
    @Volatile private var wakes = 0

    private fun detector(s: Sensitivity) = WakeWordDetector(ModelStore.load(getApplicationContext()), s) { wakes++ }
        .also { mic.setConsumer(it); mic.start() }

    private fun FakeMic.say(seconds: Double = 0.5, vararg conf: Double) =
        speak("hey gari", seconds, *conf).silence(0.5).await()

    @Test fun heyGariWakesOtherSpeechDoesNot() {
        detector(SettingsRepository.current.sensitivity)
        val fake = FakeMic().speak("merhaba", 1.0).silence(1.0).await()
        assertEquals(0, wakes)
        fake.say(1.0)
        mic.stop()
        // The mic is stopped before the count is read, so no wake can arrive after the check.
        assertEquals(1, wakes)
    }

    @Test fun confidencePerSensitivity() {
        // "gari" 0.7 passes NORMAL (0.60), not LOW (0.75); 0.5 only HIGH (0.45).
        for ((s, conf, woke) in listOf(Triple(LOW, 0.7, 0), Triple(NORMAL, 0.7, 1),
            Triple(NORMAL, 0.5, 0), Triple(HIGH, 0.5, 1))) {
            wakes = 0
            detector(s)
            FakeMic().silence(0.5).say(1.0, 0.9, conf)
            mic.stop()
            assertEquals(woke, wakes)
        }
    }

    /**
     * Each default say is 1 s long. After the first wake, reset() re-arms the detector, but the
     * next phrase comes 1 s later, still inside the cooldown. The third phrase wakes, giving 2.
     * Without another reset() the fourth is ignored.
     */
    @Test fun cooldownThenDisarmedUntilReset() {
        val d = detector(NORMAL)
        val fake = FakeMic().silence(0.5).say()
        d.reset()
        fake.say() // 1 s after the wake: cooling down (not disarmed)
        assertEquals(1, wakes)
        fake.say()
        assertEquals(2, wakes)
        fake.say()
        mic.stop()
        assertEquals(2, wakes)
    }

    @Test fun noiseFloorThreshold() {
        val f = NoiseFloor()
        val t = { f.threshold(2.0, 60.0) }
        // threshold(2.0, 60) starts at 200, so the floor starts at 100. With a factor of 0.5 the
        // result is 50, and the minimum of 60 applies.
        assertEquals(listOf(200.0, 60.0), listOf(t(), f.threshold(0.5, 60.0)))
        f.update(1000.0) // slowly up
        // One loud update moves the floor only part of the way toward 1000, so the threshold rises
        // but stays between 202 and 400.
        assertEquals(true, t() in 202.0..400.0)
        repeat(10) { f.update(10.0) } // quickly down
        // Ten updates at 10 bring the floor down to 30 or less, so twice the floor falls under the
        // minimum and exactly 60 is returned.
        assertEquals(60.0, t(), 0.0)
    }
}
