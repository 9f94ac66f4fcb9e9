package org.vosk

enum class LogLevel { WARNINGS }

object LibVosk {
    fun setLogLevel(level: LogLevel) {}
}
