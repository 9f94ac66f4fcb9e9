package com.misalia.assistant.wake

import androidx.test.core.app.ApplicationProvider.getApplicationContext
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.misalia.assistant.FakeMic
import com.misalia.assistant.audio.MicStream
import com.misalia.assistant.audio.NoiseFloor
import com.misalia.assistant.data.Sensitivity
import com.misalia.assistant.data.SettingsRepository
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class WakeWordDetectorTest {
    private val mic = MicStream()
    @Volatile private var wakes = 0

    private fun detector(s: Sensitivity) =
        WakeWordDetector(ModelStore.load(getApplicationContext()), s) { wakes++ }.also { mic.setConsumer(it); mic.start() }

    @Test fun heyGariWakesOtherSpeechDoesNot() {
        detector(SettingsRepository.current.sensitivity)
        FakeMic().silence(0.5).speak("merhaba", 1.0).silence(1.0).await()
        assertEquals(0, wakes)
        FakeMic().speak("hey gari", 1.0).silence(1.0).await()
        mic.stop()
        assertEquals(1, wakes)
    }

    @Test fun confidenceNeededPerSensitivity() {
        // "gari" at 0.7 passes NORMAL (0.60) but not LOW (0.75); at 0.5 only HIGH (0.45).
        for ((s, conf, woke) in listOf(
            Triple(Sensitivity.LOW, 0.7, 0), Triple(Sensitivity.NORMAL, 0.7, 1),
            Triple(Sensitivity.NORMAL, 0.5, 0), Triple(Sensitivity.HIGH, 0.5, 1),
        )) {
            wakes = 0
            detector(s)
            FakeMic().silence(0.5).speak("hey gari", 1.0, 0.9, conf).silence(1.0).await()
            mic.stop()
            assertEquals("$s $conf", woke, wakes)
        }
    }

    @Test fun cooldownThenDisarmedUntilReset() {
        val d = detector(Sensitivity.NORMAL)
        val fake = FakeMic().silence(0.5).speak("hey gari", 0.5).silence(0.5).await()
        d.reset()
        // 1 s after the wake: still cooling down, which does not disarm it.
        fake.speak("hey gari", 0.5).silence(0.5).await()
        assertEquals(1, wakes)
        fake.speak("hey gari", 0.5).silence(0.5).await()
        assertEquals(2, wakes)
        fake.speak("hey gari", 0.5).silence(0.5).await()
        mic.stop()
        assertEquals(2, wakes)
    }

    @Test fun noiseFloorThreshold() {
        val f = NoiseFloor()
        assertEquals(220.0, f.threshold(2.2, 60.0), 0.01)
        assertEquals(60.0, f.threshold(0.5, 60.0), 0.01)
        f.update(1000.0)
        assertEquals(true, f.threshold(1.0, 0.0) in 101.0..200.0)
        repeat(10) { f.update(10.0) }
        assertEquals(true, f.threshold(1.0, 0.0) < 20.0)
    }
}
