// Stands in for Microsoft Edge's online read-aloud service (the WebSocket at
// speech.platform.bing.com that EdgeTts talks to): on loopback, it answers the same exchange and
// speaks the SSML's text with Debian's espeak-ng in the voice's language. espeak-ng gives WAV,
// not the service's MP3; the frames around it are the service's.
package com.misalia.standin

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString.Companion.toByteString

class EdgeVoiceServer : Closeable {

    private val server = MockWebServer()

    /** Starts on a free loopback port; returns the endpoint for EdgeTts.endpoint. */
    fun start(): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl
                // The service turns away a connection without its client token and id.
                if (url?.queryParameter("TrustedClientToken").isNullOrEmpty() ||
                    url?.queryParameter("ConnectionId").isNullOrEmpty()
                ) return MockResponse().setResponseCode(403)
                return MockResponse().withWebSocketUpgrade(Turn())
            }
        }
        server.start(InetAddress.getLoopbackAddress(), 0)
        return "ws://${server.hostName}:${server.port}/consumer/speech/synthesize/readaloud/edge/v1"
    }

    override fun close() = server.shutdown()

    /** One connection: speech.config, then ssml, answered with turn.start, audio, turn.end. */
    private class Turn : WebSocketListener() {
        private var configured = false

        override fun onMessage(webSocket: WebSocket, text: String) {
            val head = text.substringBefore("\r\n\r\n").split("\r\n")
            val body = text.substringAfter("\r\n\r\n")
            val path = head.firstOrNull { it.startsWith("Path:") }?.removePrefix("Path:")
            val id = head.firstOrNull { it.startsWith("X-RequestId:") }?.removePrefix("X-RequestId:") ?: ""
            when {
                path == "speech.config" && "outputFormat" in body -> configured = true
                path == "ssml" && configured -> answer(webSocket, id, body)
                else -> webSocket.close(1007, "speech.config, then ssml expected")
            }
        }

        private fun answer(ws: WebSocket, id: String, ssml: String) {
            // "Microsoft Server Speech Text to Speech Voice (tr-TR, EmelNeural)" speaks tr-TR.
            val voice = Regex("<voice name='([^']*)'>").find(ssml)?.groupValues?.get(1)
            val lang = voice?.let { Regex("\\(([^,]+),").find(it)?.groupValues?.get(1) }
            val text = Regex("<prosody[^>]*>(.*)</prosody>", RegexOption.DOT_MATCHES_ALL).find(ssml)?.groupValues?.get(1)
            if (lang == null || text == null) {
                ws.close(1007, "no voice or text in the ssml")
                return
            }
            val rate = Regex("rate='([+-]\\d+)%'").find(ssml)?.groupValues?.get(1)?.toInt() ?: 0
            val pitchHz = Regex("pitch='([+-]\\d+)Hz'").find(ssml)?.groupValues?.get(1)?.toInt() ?: 0
            val plain = text.replace("&lt;", "<").replace("&gt;", ">").replace("&apos;", "'")
                .replace("&quot;", "\"").replace("&amp;", "&")
            // espeak-ng's defaults are 175 words a minute and pitch 50 of 0..99.
            val process = ProcessBuilder(
                "espeak-ng", "-v", lang, "--stdout",
                "-s", (175 * (100 + rate) / 100).coerceIn(80, 450).toString(),
                "-p", (50 + pitchHz / 2).coerceIn(0, 99).toString(), plain,
            ).redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val audio = process.inputStream.readBytes()
            process.waitFor(30, TimeUnit.SECONDS)
            if (process.exitValue() != 0 || audio.isEmpty()) {
                ws.close(1011, "espeak-ng failed")
                return
            }

            ws.send("X-RequestId:$id\r\nContent-Type:application/json; charset=utf-8\r\nPath:turn.start\r\n\r\n{}")
            val header = "X-RequestId:$id\r\nContent-Type:audio/mpeg\r\nPath:audio\r\n".toByteArray()
            for (start in audio.indices step 4096) {
                val frame = ByteArrayOutputStream()
                frame.write(header.size shr 8)
                frame.write(header.size and 0xff)
                frame.write(header)
                frame.write(audio, start, minOf(4096, audio.size - start))
                ws.send(frame.toByteArray().toByteString())
            }
            ws.send("X-RequestId:$id\r\nContent-Type:application/json; charset=utf-8\r\nPath:turn.end\r\n\r\n{}")
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }
    }
}
