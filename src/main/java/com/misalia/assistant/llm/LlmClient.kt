/*
 * Sends chat requests to language model servers in three wire formats (OpenAI chat completions,
 * Anthropic Messages and Gemini generateContent), and calls OpenAI-style model listing and speech
 * transcription endpoints. chat picks a format through resolveFormat, moves to the IO dispatcher
 * and hands off to one protocol builder. That builder turns the system prompt, the (user,
 * assistant) history pairs and the new user text into that format's JSON, derives the endpoint
 * from a base URL helper and sends it through execute. execute awaits the shared OkHttp client
 * through a cancellable coroutine bridge, and parse then reads and closes the response. Failures
 * reach callers as LlmException: httpError covers HTTP status errors and networkError covers I/O
 * errors.
 */
package com.misalia.assistant.llm

import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Yapay zekâ istemcisi.
 *
 * [AiConfig.format] seçimine göre üç farklı REST protokolünden birini kullanır:
 *
 *  - **OpenAI chat completions** — `/chat/completions` yolu.
 *  - **Anthropic Messages** — `/messages` yolu.
 *  - **Gemini generateContent** — Google'ın özgün yolu.
 *
 * Yol eki kullanıcı tarafından yazılmışsa **aynen korunur**; yoksa sunucu
 * adına göre bir yol eki eklenir.
 *
 * Cevap gövdesi okunup ayrıştırılırken yanıt aynı `use` bloğunda kapatılır.
 * Sıfır ek bağımlılık: yalnızca `org.json`.
 */
object LlmClient {

    /**
     * One client serves every request in this object. The 120 second call timeout caps the whole
     * exchange, so a slow stream of bytes cannot outlast it even though each read may wait up to
     * 90 seconds.
     */
    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .callTimeout(120, TimeUnit.SECONDS)
        .build()

    /**
     * Media type attached to every JSON request body built by the three protocol methods.
     */
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /** `anthropic-version` başlığının değeri. */
    private const val ANTHROPIC_VERSION = ""

    // ────────────────────────────────────────────────────────────────── biçim

    /**
     * Gerçekte kullanılacak protokol. [ApiFormat.AUTO] seçiliyse adrese bakarak
     * tahmin edilir.
     */
    fun resolveFormat(cfg: AiConfig): ApiFormat {
        // An explicit choice always wins; only AUTO falls through to guessing from the address.
        if (cfg.format != ApiFormat.AUTO) return cfg.format
        val host = cfg.baseUrl.lowercase()
        return when {
            "anthropic.com" in host && "/chat/completions" !in host ->
                ApiFormat.ANTHROPIC
            "generativelanguage.googleapis.com" in host && "/openai" !in host ->
                ApiFormat.GEMINI
            else -> ApiFormat.OPENAI
        }
    }

    // ─────────────────────────────────────────────────────── konuşma + model

    /**
     * Son kullanıcı mesajına cevap üretir. Ağ çağrısı her zaman [Dispatchers.IO]
     * üzerinde yapılır.
     */
    suspend fun chat(
        cfg: AiConfig,
        system: String,
        history: List<Pair<String, String>>,
        user: String,
    ): String = withContext(Dispatchers.IO) {
        // The else branch handles OPENAI and any other value, so an unrecognised format still gets
        // an OpenAI-style request.
        when (resolveFormat(cfg)) {
            ApiFormat.ANTHROPIC -> anthropic(cfg, system, history, user)
            ApiFormat.GEMINI -> gemini(cfg, system, history, user)
            else -> openAi(cfg, system, history, user)
        }
    }

    /**
     * Ağa çıkmadan önce ayarları denetler; adres bozuksa, model adı ya da
     * gereken anahtar boşsa [LlmException] fırlatır.
     */
    internal fun validate(cfg: AiConfig, needModel: Boolean = true) {
        // The trimmed address must parse as an http or https URL, otherwise nothing else is
        // checked.
        val url = cfg.baseUrl.trim().toHttpUrlOrNull()
            ?: throw LlmException("Yapay zekâ adresi (URL) geçersiz. http:// ya da https:// ile başlamalı.")
        // Passing needModel = false skips only this check. The key check below still applies.
        if (needModel && cfg.model.isBlank())
            throw LlmException("Model adı boş. Ayarlardan bir model yaz ya da seç.")

        // Listede olmayan OpenAI uyumlu sunucular anahtarsız da çalışabilir.
        if (resolveFormat(cfg) == ApiFormat.OPENAI &&
            "openai.com" !in url.host && "" !in url.host &&
            "openrouter.ai" !in url.host && "" !in url.host
        ) return
        // An API key made only of whitespace counts as missing.
        if (cfg.apiKey.isBlank())
            throw LlmException("API anahtarı boş. Ayarlardan anahtarını gir.")
    }

    /** `GET {base}/models` — yalnızca OpenAI uyumlu uçlar. */
    suspend fun listModels(cfg: AiConfig): List<String> = withContext(Dispatchers.IO) {
        // The parsed URL serves only as a validity gate: an unparseable address yields an empty
        // list instead of an exception.
        val base = cfg.baseUrl.trim().toHttpUrlOrNull() ?: return@withContext emptyList()
        // HTTP and network errors still surface as LlmException from execute. Only a missing
        // "data" array yields an empty list. Entries that are not objects or have blank ids are
        // dropped, and the rest are sorted alphabetically.
        val data = execute(
            Request.Builder()
                .url("${openAiBase(cfg.baseUrl)}/models")
                .header("accept", "application/json")
                .bearer(cfg.apiKey)
                .get()
                .build(),
        ).optJSONArray("data") ?: return@withContext emptyList()
        (0 until data.length())
            .mapNotNull { data.optJSONObject(it)?.optString("id")?.takeIf(String::isNotBlank) }
            .sorted()
    }

    /**
     * Konuşmayı sesten metne çevirir (`POST /audio/transcriptions`).
     *
     * İstek OpenAI uyumlu çok parçalı (multipart) biçimde gönderilir.
     */
    suspend fun transcribe(
        baseUrl: String,
        apiKey: String,
        model: String,
        language: String,
        wav: ByteArray,
    ): String = withContext(Dispatchers.IO) {
        // The response_format "text" field makes the server return plain text rather than JSON,
        // which is why the body is only trimmed below. When language is "auto" no language field
        // is sent.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("model", model)
            .addFormDataPart("response_format", "text")
            .addFormDataPart(
                "file", "speech.wav",
                wav.toRequestBody("audio/wav".toMediaType()),
            )
            .apply { if (language != "auto") addFormDataPart("language", language) }
            .build()

        // openAiBase strips a pasted "/audio/transcriptions" suffix, so the path is never doubled.
        val request = Request.Builder()
            .url("${openAiBase(baseUrl)}/audio/transcriptions")
            .bearer(apiKey)
            .post(body)
            .build()

        try {
            // use closes the response on every path, including when httpError is thrown.
            http.newCall(request).await().use { resp ->
                val text = resp.body?.string() ?: ""
                // The error body is read before the status check so httpError can extract the
                // provider's own message.
                if (!resp.isSuccessful) throw httpError(resp.code, text)
                text.trim()
            }
        } catch (e: IOException) {
            // Failures of the call itself, or of reading the body, are turned into user-facing
            // messages.
            throw networkError(e)
        }
    }

    // ──────────────────────────────────────────────────────────── protokoller

    internal suspend fun openAi(
        cfg: AiConfig, system: String, history: List<Pair<String, String>>, user: String,
    ): String {
        // Messages are ordered as the system prompt (only if non-blank), then each history pair as
        // user then assistant, then the new user text. For example, history [(q1, a1)] gives
        // system, user q1, assistant a1, user.
        val messages = JSONArray()
        if (system.isNotBlank()) messages.put(message("system", system))
        for ((q, a) in history) {
            messages.put(message("user", q)).put(message("assistant", a))
        }
        messages.put(message("user", user))

        // With stream set to false the server returns one JSON document, which execute can parse
        // whole.
        val payload = JSONObject()
            .put("model", cfg.model.trim())
            .put("messages", messages)
            .put("stream", false)

        // X-Title is added only when the host ends with openrouter.ai. Authorization is added only
        // for a non-blank key.
        val request = Request.Builder()
            .url("${openAiBase(cfg.baseUrl)}/chat/completions")
            .bearer(cfg.apiKey)
            // OpenRouter için uygulama adı başlığı
            .apply { if (host(cfg.baseUrl).endsWith("openrouter.ai")) header("X-Title", "Gary") }
            .post(payload.toString().toRequestBody(JSON))
            .build()

        // Throws LlmException for network failures, non-2xx statuses and bodies that are not a
        // JSON object.
        val json = execute(request)
        // The first 300 characters of the body are kept as detail for diagnosing unexpected
        // shapes.
        val choices = json.optJSONArray("choices")
            // `choices` yoksa gövdenin başı ayrıntı olarak verilir.
            ?: throw LlmException(
                "Sunucudan beklenmeyen bir cevap geldi.",
                json.toString().take(300),
            )
        // An empty choices array is an error, while a missing message or content below quietly
        // yields "".
        if (choices.length() == 0) throw LlmException("Yapay zekâ cevap üretmedi.")

        // Only the first choice is read.
        val content = choices.getJSONObject(0).optJSONObject("message")
            ?.opt("content") ?: return ""
        // A JSON null content, or any type other than string or array, gives "". Array objects
        // without "text" add nothing, because optString returns "" for them.
        return when (content) {
            // İçerik düz metin…
            is String -> content
            // …ya da parça dizisi olabilir.
            is JSONArray -> buildString {
                for (i in 0 until content.length()) {
                    val part = content.opt(i)
                    when (part) {
                        is JSONObject -> append(part.optString("text"))
                        is String -> append(part)
                    }
                }
            }
            else -> ""
        }
    }

    /**
     * Builds a Messages request where the system prompt travels in its own field and the key goes
     * in the x-api-key header instead of a bearer header.
     */
    internal suspend fun anthropic(
        cfg: AiConfig, system: String, history: List<Pair<String, String>>, user: String,
    ): String {
        // Anthropic'te "system" konuşmanın parçası değil; ayrı bir alandır.
        val messages = JSONArray()
        // History pairs alternate user and assistant, just as in openAi, with no system entry in
        // the array.
        for ((q, a) in history) {
            messages.put(message("user", q)).put(message("assistant", a))
        }
        messages.put(message("user", user))

        // max_tokens is fixed at 1024, so longer replies are cut off by the server.
        val payload = JSONObject()
            .put("model", cfg.model.trim())
            .put("max_tokens", 1024)
            .put("messages", messages)
        // The system field is left out entirely when the prompt is blank.
        if (system.isNotBlank()) payload.put("system", system)

        val request = Request.Builder()
            .url("${anthropicBase(cfg.baseUrl)}/messages")
            .header("x-api-key", cfg.apiKey.trim())
            .header("anthropic-version", ANTHROPIC_VERSION)
            .post(payload.toString().toRequestBody(JSON))
            .build()

        // Errors follow the same execute rules as openAi.
        val json = execute(request)
        // İçerik bir parça dizisidir; yalnızca "text" türündeki bloklar alınır.
        val blocks = json.optJSONArray("content")
            ?: throw LlmException("Sunucudan beklenmeyen bir cevap geldi.", json.toString().take(300))

        // Blocks that are not objects or not of type "text" are skipped. An empty content array
        // yields "".
        return buildString {
            for (i in 0 until blocks.length()) {
                val block = blocks.optJSONObject(i) ?: continue
                if (block.optString("type") == "text") append(block.optString("text"))
            }
        }
    }

    /**
     * Builds a generateContent request. History answers use the role "model", and the system
     * prompt goes into systemInstruction.
     */
    internal suspend fun gemini(
        cfg: AiConfig, system: String, history: List<Pair<String, String>>, user: String,
    ): String {
        // Gemini asistanı "model" olarak anar; "assistant" değil.
        fun turn(role: String, text: String) = JSONObject()
            .put("role", role)
            .put("parts", JSONArray().put(JSONObject().put("text", text)))

        // Each history pair becomes a user turn followed by a model turn, and the new user text
        // comes last.
        val contents = JSONArray()
        for ((q, a) in history) contents.put(turn("user", q)).put(turn("model", a))
        contents.put(turn("user", user))

        val payload = JSONObject().put("contents", contents)
        if (system.isNotBlank()) {
            payload.put(
                "systemInstruction",
                JSONObject().put("parts", JSONArray().put(JSONObject().put("text", system))),
            )
        }

        // Removing a leading "models/" keeps the URL from repeating it. For example,
        // "models/gemini-pro" becomes "gemini-pro", giving
        // "{base}/models/gemini-pro:generateContent".
        val model = cfg.model.trim().removePrefix("models/")
        val request = Request.Builder()
            .url("${geminiBase(cfg.baseUrl)}/models/$model:generateContent")
            .header("x-goog-api-key", cfg.apiKey.trim())
            .post(payload.toString().toRequestBody(JSON))
            .build()

        // The key travels in the x-goog-api-key header, not in the URL.
        val json = execute(request)
        val candidates = json.optJSONArray("candidates")
        // A missing or empty candidates array is an error. The blockReason from promptFeedback is
        // shown when present.
        if (candidates == null || candidates.length() == 0) {
            // Aday yoksa varsa engelleme sebebi gösterilir.
            val reason = json.optJSONObject("promptFeedback")?.optString("blockReason").orEmpty()
            throw LlmException(
                if (reason.isNotBlank()) "Gemini bu isteği engelledi ($reason)."
                else "Gemini cevap üretmedi.",
            )
        }
        // Only the first candidate is used. Missing content or parts yields "".
        val parts = candidates.getJSONObject(0).optJSONObject("content")
            ?.optJSONArray("parts") ?: return ""

        // Parts with thought set to true are skipped, and parts without text add nothing.
        return buildString {
            for (i in 0 until parts.length()) {
                val part = parts.optJSONObject(i) ?: continue
                // Düşünce parçaları cevaba katılmaz.
                if (!part.optBoolean("thought")) append(part.optString("text"))
            }
        }
    }

    // ─────────────────────────────────────────────────────────── adres kestirimi

    /**
     * OpenAI uyumlu uçlar için yol tabanı.
     *
     * Kullanıcı yola bir şey yazmışsa o yol olduğu gibi kullanılır. Yazmamışsa
     * sunucu adına göre bir yol eki eklenir.
     */
    fun openAiBase(raw: String): String {
        // A pasted full endpoint is cut back to its base, so the callers can append their own path
        // without doubling it.
        val url = raw.trim().trimEnd(*charArrayOf())
            .removeSuffix("/chat/completions")
            .removeSuffix("/audio/transcriptions")
        // A base that already has a path is used unchanged, with no host-based suffix.
        if (hasPath(url)) return url

        val host = host(url)
        return url + when {
            host.endsWith("") -> "/openai/v1"
            // OpenRouter API'si `/api/v1` altında.
            host.endsWith("openrouter.ai") -> "/api/v1"
            host == "generativelanguage.googleapis.com" -> ""
            else -> ""
        }
    }

    /** Anthropic için taban: sondaki `/messages` atılır. */
    fun anthropicBase(raw: String): String {
        // A trailing "/messages" is removed, so anthropic can append it exactly once.
        val url = raw.trim().trimEnd(*charArrayOf()).removeSuffix("/messages")
        return if (url.endsWith("")) url else url + ""
    }

    /** Gemini için taban: `/models` ve sonrası atılır. */
    fun geminiBase(raw: String): String {
        val url = raw.trim().trimEnd(*charArrayOf())
        val idx = url.indexOf("/models")
        // The idx > 0 test leaves the URL whole when "/models" is absent, or when it sits at the
        // very start and cutting would leave nothing.
        val root = if (idx > 0) url.substring(0, idx) else url
        return if (hasPath(root)) root else root + ""
    }

    /**
     * An unparseable URL gives an empty host, so the endsWith host tests above simply fail.
     */
    fun host(url: String): String = url.trim().toHttpUrlOrNull()?.host.orEmpty()

    /**
     * Uzak ama **şifrelenmemiş** (`http`) bir adres mi? Yerel ağ adresleri
     * sayılmaz.
     */
    fun isInsecureRemote(url: String): Boolean {
        // An address that cannot be parsed is not reported as insecure.
        val parsed = url.trim().toHttpUrlOrNull() ?: return false
        // https is never insecure, whatever the host.
        if (parsed.isHttps) return false
        val h = parsed.host
        val loopback = h == "localhost" ||
            h.endsWith(".local") || h.endsWith("") ||
            h.startsWith("10.") || h.startsWith("") || h.startsWith("127.") ||
            Regex("").matches(h)
        // The result is true only when none of the local-host tests match.
        return !loopback
    }

    /** Kullanıcı adrese bir yol yazmış mı? */
    private fun hasPath(url: String): Boolean =
        url.toHttpUrlOrNull()?.encodedPath?.trim(*charArrayOf())?.isNotEmpty() == true

    // ───────────────────────────────────────────────────────────── altyapı

    private fun message(role: String, content: String) =
        JSONObject().put("role", role).put("content", content)

    /**
     * A blank key adds no Authorization header at all, and a present key is trimmed.
     */
    internal fun Request.Builder.bearer(apiKey: String): Request.Builder =
        if (apiKey.isBlank()) this else header("Authorization", "Bearer ${apiKey.trim()}")

    /**
     * Only the await sits in this try, because parse maps its own read errors.
     */
    internal suspend fun execute(request: Request): JSONObject {
        val response = try {
            http.newCall(request).await()
        } catch (e: IOException) {
            // Ağ hataları kullanıcıya anlaşılır bir mesajla iletilir.
            throw networkError(e)
        }
        // parse owns the response from here on and always closes it.
        return parse(response)
    }

    /**
     * The body must be read inside use, because after closing it can no longer be read.
     */
    private fun parse(response: Response): JSONObject = response.use { resp ->
        // Gövde, yanıt kapanmadan burada okunup ayrıştırılır.
        val body = try { resp.body?.string() ?: "" } catch (e: IOException) { throw networkError(e) }
        // Non-2xx statuses are reported before any JSON parsing, so a non-JSON error page still
        // gives a status-based message.
        if (!resp.isSuccessful) throw httpError(resp.code, body)
        try {
            // The body must be a JSON object. A top-level array or an empty body raises
            // JSONException and becomes the error below, with up to 300 characters of body as
            // detail.
            JSONObject(body)
        } catch (e: JSONException) {
            throw LlmException(
                "Sunucudan anlaşılmayan bir cevap geldi.", body.take(300),
            )
        }
    }

    /**
     * OkHttp çağrısını askıya alınabilir hale getirir; korutin iptal edilirse
     * çağrı da iptal edilir.
     */
    private suspend fun Call.await(): Response = suspendCancellableCoroutine { cont ->
        enqueue(
            object : Callback {
                // The callback runs on OkHttp's dispatcher threads, not in the coroutine.
                override fun onResponse(call: Call, response: Response) {
                    // If the coroutine was already cancelled, the response is closed instead of
                    // delivered, so its connection is released.
                    cont.resume(response) { _, r, _ -> r.close() }
                }
                override fun onFailure(call: Call, e: IOException) {
                    // The IOException is passed on unchanged, and callers map it with
                    // networkError.
                    cont.resumeWithException(e)
                }
            },
        )
        // Cancelling the coroutine cancels the in-flight OkHttp call.
        cont.invokeOnCancellation { cancel() }
    }

    /**
     * Maps exception types to messages. InterruptedIOException includes socket timeouts and OkHttp
     * call timeouts, so those get the timeout message. Other types keep their class name in the
     * detail.
     */
    private fun networkError(e: IOException): LlmException =
        when (e) {
            is UnknownHostException -> LlmException(
                "Sunucu bulunamadı. İnternet bağlantını ve adresi kontrol et.", detail = e.message,
            )
            is ConnectException -> LlmException(
                "Sunucuya bağlanılamadı. Yerel yapay zekâ kullanıyorsan bilgisayar " +
                    "açık ve aynı ağda mı?", detail = e.message,
            )
            is InterruptedIOException -> LlmException(
                "Yapay zekâ zamanında cevap vermedi.", detail = e.message,
            )
            is SSLException -> LlmException(
                "Güvenli bağlantı kurulamadı.", detail = e.message,
            )
            else -> LlmException("Bağlantı hatası oluştu.", detail = "${e.javaClass.simpleName}: ${e.message}")
        }

    /**
     * The provider message is taken from error.message, or from a string error, or from a
     * top-level message. If the body is not JSON or that text is blank, the first 200 characters
     * of the body are used. For example, a 401 with body {"error":{"message":"bad key"}} gives
     * detail "HTTP 401: bad key".
     */
    private fun httpError(code: Int, body: String): LlmException {
        // Sağlayıcının kendi hata mesajı varsa o, yoksa gövdenin başı ayrıntıya konur.
        val providerMessage = runCatching {
            val root = JSONObject(body)
            when (val err = root.opt("error")) {
                is JSONObject -> err.optString("message")
                is String -> err
                else -> root.optString("message")
            }
        }.getOrNull().orEmpty().ifBlank { body.take(200) }

        // The first matching branch wins, so 504 gets the timeout text before the 500..599 range
        // is reached.
        val message = when (code) {
            400 -> "İstek reddedildi. Model adını ve ayarları kontrol et."
            401 -> "API anahtarı geçersiz."
            402 -> "Hesabında yeterli bakiye ya da kredi yok."
            403 -> "Bu anahtarın bu modele erişim izni yok."
            404 -> "Adres ya da model bulunamadı. URL'yi ve model adını kontrol et."
            408, 504 -> "Yapay zekâ zamanında cevap vermedi."
            413 -> ""
            429 -> "Kota ya da hız sınırı doldu. Biraz sonra tekrar dene."
            in 500..599 -> "Yapay zekâ sunucusunda geçici bir sorun var."
            else -> "Yapay zekâ hata verdi, kod $code."
        }
        // The user-facing text depends only on the status code, while the provider's wording stays
        // in detail.
        return LlmException(message, detail = "HTTP $code: $providerMessage")
    }
}
