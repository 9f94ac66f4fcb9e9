// Stands in for org.vosk.Model of com.alphacephei:vosk (native code for x86-64 Linux only, and no
// Vosk model is served): opens a model folder by its conf/model.conf, which holds Kaldi-style
// "--name=value" options; the stand-in reads the endpoint's trailing silence from it.
package org.vosk

import java.io.File
import java.io.IOException

class Model(path: String) {
    /** Seconds of quiet after speech that end an utterance (Kaldi's endpoint rule 2). */
    internal val trailingSilence: Double

    init {
        val conf = File(path, "conf/model.conf")
        // Vosk fails the same way on a folder without a model.
        if (!conf.isFile) throw IOException("Failed to create a model")
        val options = conf.readLines().map { it.trim() }.filter { it.startsWith("--") && '=' in it }
            .associate { it.substring(2).substringBefore('=') to it.substringAfter('=') }
        trailingSilence = options["endpoint.rule2.min-trailing-silence"]?.toDouble() ?: 0.5
    }
}
