/*
 * Lists the speech-to-text engines the user can choose, each with a Turkish label and description;
 * settings store the constant's name.
 */
package com.misalia.assistant.data

/** Which speech-to-text engine transcribes speech. */
enum class SttEngine(val label: String, val description: String) {
    ANDROID("Telefonun ses tanıması", "Google'ın ses tanıması. Türkçede en iyi doğruluk, ücretsiz ve sınırsız."),
    WHISPER("Whisper API", "Sesi Groq/OpenAI Whisper'a gönderir. Çok iyi doğruluk, API anahtarı ister (Groq'ta ücretsiz)."),
    VOSK("Tamamen çevrimdışı (Vosk)", "İnternet gerekmez, ses telefondan hiç çıkmaz. Doğruluk diğerlerinden düşüktür."),
}
