/*
 * Builds the voice choices and display labels for ids that carry a prefix. Voices.EDGE marks
 * online natural voices and Voices.SYSTEM marks the phone engine. Natural voices come from a
 * per-language table, matched by the language's base code, plus a multilingual list offered for
 * every language. defaultFor keeps a chosen voice when it still fits a new language, and otherwise
 * picks the first native voice for that language.
 */
package com.misalia.assistant.tts

/**
 * Ses motoru ayrımı: doğal ——— Microsoft Edge sesleri (çevrimiçi, doğal konuşma);
 * robotik ——— telefonun kendi entegre motoru (çevrimdışı yedek).
 *
 * Kimlikler: "edge:xx-YY-AdNeural" = doğal ses · "system:" = telefonun varsayılan
 * sesi · "system:xx-..." = telefonun motorunun o dildeki özel sesi.
 */
object Voices {

    const val EDGE = "edge:"
    const val SYSTEM = "system:"

    const val DEFAULT = "${EDGE}tr-TR-EmelNeural"

    /** Her dilin en az bir erkek ve bir kadın doğal sesi. */
    private val nativeVoices: Map<String, List<Pair<String, String>>> = mapOf(
        "tr" to listOf("tr-TR-EmelNeural" to "Emel · Türkçe kadın", "tr-TR-AhmetNeural" to "Ahmet · Türkçe erkek"),
        "en" to listOf(
            "en-US-AriaNeural" to "Aria · İngilizce kadın",
            "en-US-GuyNeural" to "Guy · İngilizce erkek",
            "en-GB-SoniaNeural" to "Sonia · İngiliz kadın",
            "en-GB-RyanNeural" to "Ryan · İngiliz erkek",
        ),
        "de" to listOf("de-DE-KatjaNeural" to "Katja · Almanca kadın", "de-DE-ConradNeural" to "Conrad · Almanca erkek"),
        "fr" to listOf("fr-FR-DeniseNeural" to "Denise · Fransızca kadın", "fr-FR-HenriNeural" to "Henri · Fransızca erkek"),
        "es" to listOf("es-ES-ElviraNeural" to "Elvira · İspanyolca kadın", "es-ES-AlvaroNeural" to "Álvaro · İspanyolca erkek"),
        "ru" to listOf("ru-RU-SvetlanaNeural" to "Svetlana · Rusça kadın", "ru-RU-DmitryNeural" to "Dmitry · Rusça erkek"),
        "ar" to listOf("ar-SA-ZariyahNeural" to "Zariyah · Arapça kadın", "ar-SA-HamedNeural" to "Hamed · Arapça erkek"),
        "az" to listOf("az-AZ-BanuNeural" to "Banu · Azerice kadın", "az-AZ-BabekNeural" to "Babək · Azerice erkek"),
    )

    /** Çok dilli sesler — tek ses, her dili konuşur; her dilde çalışır. */
    private val multilingual = listOf(
        "en-US-EmmaMultilingualNeural" to "Emma · çok dilli kadın",
        "en-US-AvaMultilingualNeural" to "Ava · çok dilli kadın",
        "fr-FR-VivienneMultilingualNeural" to "Vivienne · çok dilli kadın",
        "pt-BR-ThalitaMultilingualNeural" to "Thalita · çok dilli kadın",
        "en-US-BrianMultilingualNeural" to "Brian · çok dilli erkek",
        "en-AU-WilliamMultilingualNeural" to "William · çok dilli erkek",
        "fr-FR-RemyMultilingualNeural" to "Rémy · çok dilli erkek",
        "ko-KR-HyunsuMultilingualNeural" to "Hyunsu · çok dilli erkek",
        "it-IT-GiuseppeMultilingualNeural" to "Giuseppe · çok dilli erkek",
    )

    fun edgeOptions(language: String): List<VoiceOption> {
        // Keeps only the base code, so "tr-TR" becomes "tr". A code with no dash is used whole.
        val lang = language.substringBefore('-')
        // For a language missing from the table, only the multilingual voices are offered.
        val own = nativeVoices[lang] ?: emptyList()
        // Native voices come first. For "de" this gives 2 + 9 = 11 options, each id prefixed with
        // EDGE.
        return (own + multilingual).map { (id, label) ->
            VoiceOption("${EDGE}$id", "$label (doğal)")
        }
    }

    /** Dil değişince geçerli ses hâlâ uygun değilse doğru dildeki varsayılan. */
    fun defaultFor(language: String, current: String): String {
        val lang = language.substringBefore('-')
        // System voices are never replaced here.
        if (!current.startsWith(EDGE)) return current
        val id = current.removePrefix(EDGE)
        if (multilingual.any { it.first == id }) return current
        // With language "en", the current voice "edge:en-GB-RyanNeural" is kept. With language
        // "de", it is replaced by the default below.
        if (id.startsWith("$lang-")) return current
        // This takes the first native entry, such as "de-DE-KatjaNeural". For a language without
        // native voices it falls back to the first multilingual voice.
        val own = nativeVoices[lang]?.first()?.first ?: multilingual.first().first
        return "$EDGE$own"
    }

    /**
     * An EDGE id missing from both lists is shown as its bare id. A system id is looked up in
     * systemVoices, and if absent is shown without its prefix.
     */
    fun label(id: String, systemVoices: List<VoiceOption>): String = when {
        id.startsWith(EDGE) -> {
            val voiceId = id.removePrefix(EDGE)
            (nativeVoices.values.flatten() + multilingual)
                .firstOrNull { it.first == voiceId }
                ?.second?.let { "$it (doğal)" } ?: voiceId
        }
        // Only the bare prefix, with no voice name after it, gets the default-voice label.
        id == SYSTEM -> "Telefonun varsayılan sesi"
        else -> systemVoices.find { it.id == id }?.label ?: id.removePrefix(SYSTEM)
    }
}
