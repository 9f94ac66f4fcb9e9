package com.misalia.assistant.llm

import java.text.Normalizer

/** Checks on the text that comes back from speech recognition. */
object TextCleaner {

    /**
     * Given silence or noise, Whisper often "hears" lines of the video subtitles it learned from:
     * subtitle credits, "thanks for watching", "subscribe". These are not speech, nor is blank
     * text. Covers the languages the app offers (tr, en, de, fr, es, ru, ar, az).
     */
    fun isWhisperHallucination(text: String): Boolean {
        val t = normalize(text)
        return t.isEmpty() || t in WHOLE || PARTS.any { it in t }
    }

    /** Lines that give the text away wherever they appear in it. */
    private val PARTS = listOf(
        "amara.org", "altyazı m.k.", "izlediğiniz için teşekkür", "abone olmayı unutmayın",
        "thanks for watching", "thank you for watching", "subtitles by", "please subscribe",
        "untertitel im auftrag", "untertitelung", "untertitel von", "danke fürs zuschauen",
        "sous-titres réalisés", "sous-titrage", "merci d'avoir regardé",
        "subtítulos realizados", "subtítulos por", "gracias por ver", "suscríbete",
        "субтитры сделал", "субтитры создавал", "редактор субтитров", "спасибо за просмотр",
        "продолжение следует", "ترجمة نانسي قنقر", "شكرا للمشاهدة", "اشتركوا في القناة",
        "izlədiyiniz üçün təşəkkür", "abunə olun",
    ).map(::normalize)

    /** Short lines that count only when they are the whole text. */
    private val WHOLE = setOf(
        "you", "thank you", "teşekkürler", "altyazı", "danke", "merci", "gracias", "спасибо",
        "شكرا", "təşəkkürlər",
    ).map(::normalize).toSet()

    // Lower case without accents or punctuation, so "ALTYAZI: M.K." and "Altyazı M.K." match.
    private fun normalize(s: String): String =
        Normalizer.normalize(s.lowercase().replace('ı', 'i'), Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
            .trim()
}
