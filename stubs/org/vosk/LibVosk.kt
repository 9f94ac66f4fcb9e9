// Stands in for org.vosk.LibVosk and LogLevel of com.alphacephei:vosk: the served jar carries
// native code for x86-64 Linux only and no Vosk model is served, so the stand-ins of this package
// (Model, Recognizer, SpokenPhrases) take Vosk's place.
package org.vosk

enum class LogLevel { WARNINGS }

object LibVosk {
    /** The stand-in writes no log, so there is nothing for the level to filter. */
    fun setLogLevel(level: LogLevel) {}
}
