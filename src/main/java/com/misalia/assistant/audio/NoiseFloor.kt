package com.misalia.assistant.audio

class NoiseFloor(private var level: Double = 100.0) {
    fun update(value: Double) { level = value }
    fun threshold(factor: Double, minimum: Double): Double = maxOf(level * factor, minimum)
}
