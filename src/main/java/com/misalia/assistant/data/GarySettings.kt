/*
 * Holds the assistant's settings as one immutable value with a default for each field, covering
 * the AI provider, speech recognition, voice output and conversation memory. The provider id, base
 * URL and model defaults all come from the first entry of PROVIDERS, so they start out matching
 * one another. As a data class, it is edited through copy with only the changed fields, and the
 * other values carry over.
 */
package com.misalia.assistant.data

import com.misalia.assistant.llm.AiConfig
import com.misalia.assistant.llm.ApiFormat
import com.misalia.assistant.tts.Voices

/**
 * The default system prompt tells the model that its replies are read aloud, so they should be
 * short and plain, with no markdown or emoji, and in the user's language.
 */
data class GarySettings(
    val providerId: String = PROVIDERS[0].id,
    val baseUrl: String = PROVIDERS[0].baseUrl,
    val apiKey: String = "",
    val model: String = PROVIDERS[0].model,
    val apiFormat: ApiFormat = ApiFormat.AUTO,
    val systemPrompt: String =
        "Senin adın Gary. Telefonda çalışan, sesle konuşan yardımsever bir asistansın.\n" +
            "Cevapların sesli okunacak: kısa, net ve doğal konuşma dilinde cevap ver; " +
            "çoğu zaman bir-üç cümle yeter.\n" +
            "Markdown, liste, tablo, emoji ya da kod bloğu kullanma; sayıları ve kısaltmaları " +
            "okunacak şekilde yaz.\n" +
            "Kullanıcı hangi dilde konuşursa o dilde cevap ver (varsayılan Türkçe). " +
            "Bilmediğin şeyi uydurma.",
    /** Dil kodu. */
    val language: String = "tr-TR",
    // Konuşma tanıma (STT)
    val sttEngine: SttEngine = SttEngine.ANDROID,
    val preferOfflineStt: Boolean = false,
    val whisperUrl: String = "https://api.groq.com/openai/v1",
    val whisperKey: String = "",
    val whisperModel: String = "whisper-large-v3-turbo",
    val sensitivity: Sensitivity = Sensitivity.NORMAL,
    val listenSeconds: Int = 5,
    val followUp: Boolean = true,
    val chime: Boolean = true,
    // Ses (TTS)
    val voiceId: String = Voices.DEFAULT,
    val speechRate: Float = 1.0f,
    val speechPitch: Float = 1.0f,
    /** Kaç önceki tur hatırlansın (0 = bellek kapalı). */
    val memoryTurns: Int = 6,
    /** Kullanıcı onayı verildi mi. */
    val consentAccepted: Boolean = false,
) {
    /**
     * Only baseUrl, apiKey, model and apiFormat go into the AI connection config; the other fields
     * are left out.
     */
    fun aiConfig() = AiConfig(baseUrl, apiKey, model, apiFormat)
}
