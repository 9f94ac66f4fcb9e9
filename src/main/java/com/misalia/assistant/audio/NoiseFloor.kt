package com.misalia.assistant.audio

/**
 * The ambient level (RMS of 100 ms buffers): it falls quickly to a quieter level and rises
 * slowly, so a few seconds of speech barely lift it while a lasting noise is learnt.
 */
class NoiseFloor(private var level: Double = 100.0) {
    fun update(value: Double) {
        level += (value - level) * if (value < level) FALL else RISE
    }

    /** The larger of floor x [factor] and [minimum]. */
    fun threshold(factor: Double, minimum: Double): Double = maxOf(level * factor, minimum)

    private companion object {
        /** Share of the gap closed per buffer: quieter within a second, louder over several seconds. */
        const val FALL = 0.3
        const val RISE = 0.02
    }
}
