// Stands in for the AI services Gary talks to (OpenAI-compatible chat and Whisper transcription,
// Anthropic Messages, Gemini generateContent): none can be reached from here, so this server on
// loopback (the JDK's HttpServer) answers the calls LlmClient makes, computing every answer from
// the request.
package com.misalia.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import kotlin.math.sqrt
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/** Accepts only [apiKey] and serves only [models]. */
class AiServer(private val apiKey: String, private val models: List<String>) : Closeable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)

    /** An answer: status code, content type and body. */
    private class Reply(val code: Int, val type: String, val body: String)

    /** Starts on a free loopback port and returns the base URL, http://127.0.0.1:PORT/v1. */
    fun start(): String {
        server.createContext("/") { ex ->
            ex.use {
                val reply = answer(ex)
                val bytes = reply.body.toByteArray()
                ex.responseHeaders.set("Content-Type", reply.type)
                ex.sendResponseHeaders(reply.code, bytes.size.toLong())
                ex.responseBody.write(bytes)
            }
        }
        server.start()
        return "http://127.0.0.1:${server.address.port}/v1"
    }

    override fun close() = server.stop(0)

    private fun answer(ex: HttpExchange): Reply {
        val path = ex.requestURI.rawPath.removePrefix("/v1")
        fun header(name: String): String? = ex.requestHeaders.getFirst(name)
        // Anthropic and Gemini send the key in their own headers, the others as a bearer token.
        val key = header("x-api-key") ?: header("x-goog-api-key") ?: header("Authorization")?.removePrefix("Bearer ")
        if (key != apiKey) return error(401, if (key.isNullOrBlank()) "API anahtarı gelmedi." else "Bu API anahtarı tanınmıyor.")
        val gemini = path.startsWith("/models/") && path.endsWith(":generateContent")
        return when {
            ex.requestMethod == "GET" && path == "/models" ->
                json(JSONObject().put("object", "list").put("data", JSONArray(models.map { JSONObject().put("id", it) })))
            ex.requestMethod != "POST" -> error(405, "${ex.requestMethod} $path desteklenmiyor.")
            path == "/audio/transcriptions" -> transcription(header("Content-Type"), ex.requestBody.readBytes())
            path == "/chat/completions" || path == "/messages" || gemini ->
                chat(path, gemini, JSONObject(ex.requestBody.readBytes().decodeToString()))
            else -> error(404, "$path diye bir yol yok.")
        }
    }

    /** The reply names the last user message, the number of earlier turns and the system prompt. */
    private fun chat(path: String, gemini: Boolean, body: JSONObject): Reply {
        val model = if (gemini) path.removePrefix("/models/").removeSuffix(":generateContent") else body.optString("model")
        if (model !in models) return error(404, "'$model' adında bir model yok.")
        val turns = body.getJSONArray(if (gemini) "contents" else "messages")
        val all = (0 until turns.length()).map { turns.getJSONObject(it) }
        val users = all.filter { it.optString("role") == "user" }.map {
            if (gemini) it.getJSONArray("parts").getJSONObject(0).getString("text") else it.getString("content")
        }
        val system = when {
            gemini -> body.has("systemInstruction")
            path == "/messages" -> body.has("system")
            else -> all.any { it.optString("role") == "system" }
        }
        val reply = "“${users.lastOrNull().orEmpty()}” mesajını aldım; öncesinde ${users.size - 1} tur vardı, " +
            "sistem komutu ${if (system) "geldi" else "gelmedi"}."
        val text = JSONObject().put("text", reply)
        return json(
            when {
                gemini -> JSONObject().put("candidates", JSONArray().put(JSONObject().put("content",
                    JSONObject().put("role", "model").put("parts", JSONArray().put(text)))))
                path == "/messages" -> JSONObject().put("type", "message").put("model", model)
                    .put("content", JSONArray().put(text.put("type", "text")))
                else -> JSONObject().put("object", "chat.completion").put("model", model).put("choices", JSONArray()
                    .put(JSONObject().put("index", 0).put("message", JSONObject().put("role", "assistant").put("content", reply))))
            },
        )
    }

    /** Describes the length of the speech, or says what Whisper makes up on near silence. */
    private fun transcription(contentType: String?, body: ByteArray): Reply {
        val boundary = contentType?.toMediaTypeOrNull()?.parameter("boundary")
            ?: return error(400, "İstek çok parçalı (multipart) değil.")
        val fields = HashMap<String, ByteArray>()
        MultipartReader(Buffer().write(body), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val name = Regex("name=\"([^\"]*)\"").find(part.headers["Content-Disposition"].orEmpty())?.groupValues?.get(1)
                val bytes = part.body.readByteArray()
                if (name != null) fields[name] = bytes
            }
        }
        val model = fields["model"]?.decodeToString()
        if (model !in models) return error(404, "'$model' adında bir model yok.")
        val (samples, rate) = pcm16Mono(fields["file"] ?: ByteArray(0))
            ?: return error(400, "Ses dosyası 16 bit tek kanallı PCM WAV değil.")
        val rms = sqrt(samples.sumOf { it.toDouble() * it } / maxOf(1, samples.size))
        val text = if (rms < SILENCE_RMS) silence(fields["language"]?.decodeToString().orEmpty())
        else String.format(Locale.forLanguageTag("tr"), "%.1f saniyelik konuşma", samples.size.toDouble() / rate)
        return Reply(200, "text/plain; charset=utf-8", text)
    }

    /** The samples and sample rate of a 16-bit mono PCM WAV, or null for any other file. */
    private fun pcm16Mono(wav: ByteArray): Pair<ShortArray, Int>? {
        if (wav.size < 12 || String(wav, 0, 4) != "RIFF" || String(wav, 8, 4) != "WAVE") return null
        val b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        var pos = 12
        var rate = 0
        while (pos + 8 <= wav.size) {
            val id = String(wav, pos, 4)
            val len = b.getInt(pos + 4)
            val start = pos + 8
            if (len < 0) return null
            if (id == "fmt ") {
                // Format 1 is PCM; then channels, sample rate, and bits per sample at byte 14.
                if (len < 16 || b.getShort(start).toInt() != 1 || b.getShort(start + 2).toInt() != 1 ||
                    b.getShort(start + 14).toInt() != 16
                ) return null
                rate = b.getInt(start + 4)
            } else if (id == "data") {
                if (rate <= 0) return null
                return ShortArray(minOf(len, wav.size - start) / 2) { b.getShort(start + 2 * it) } to rate
            }
            pos = start + len + (len and 1)
        }
        return null
    }

    /** What Whisper tends to write for silence in the requested language (English when none). */
    private fun silence(language: String): String = when (language.substringBefore('-')) {
        "tr" -> "Altyazı M.K."
        "de" -> "Untertitel im Auftrag des ZDF, 2020"
        "fr" -> "Sous-titres réalisés par la communauté d'Amara.org"
        "es" -> "Subtítulos realizados por la comunidad de Amara.org"
        "ru" -> "Субтитры сделал DimaTorzok"
        "ar" -> "شكرا للمشاهدة"
        "az" -> "İzlədiyiniz üçün təşəkkür edirəm!"
        else -> "Thanks for watching!"
    }

    private fun json(body: JSONObject, code: Int = 200) = Reply(code, "application/json", body.toString())

    private fun error(code: Int, message: String) =
        json(JSONObject().put("error", JSONObject().put("code", code).put("message", message)), code)

    private companion object {
        /** Below this RMS (of 32768) the audio counts as silence, about -50 dBFS. */
        const val SILENCE_RMS = 100.0
    }
}
