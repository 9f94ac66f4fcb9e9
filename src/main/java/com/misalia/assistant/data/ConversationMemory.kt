package com.misalia.assistant.data

/**
 * Kısa konuşma belleği: son birkaç tur (kullanıcı, asistan) çifti arka arkaya
 * sorulan sorularda bağlamı korur.
 * Beş dakika boyunca yeni tur eklenmezse bellek sıfırlanır. Uygulama ölünce sıfırlanır.
 */
class ConversationMemory {
    private val turns = ArrayDeque<Pair<String, String>>()
    private var lastActivity = 0L

    @Synchronized
    fun history(maxTurns: Int, now: Long = System.currentTimeMillis()): List<Pair<String, String>> {
        // The idle reset runs on read. More than five minutes since the last add empties the
        // history before it is returned.
        if (now - lastActivity > IDLE_RESET_MS) turns.clear()
        return turns.toList().takeLast(maxTurns.coerceAtLeast(0))
    }

    @Synchronized
    fun add(user: String, assistant: String) {
        turns.addLast(user to assistant)
        // At most 20 turns are stored, oldest dropped first.
        while (turns.size > 20) turns.removeAt(0)
        lastActivity = System.currentTimeMillis()
    }

    @Synchronized
    fun clear() = turns.clear()

    private companion object {
        const val IDLE_RESET_MS = 5 * 60_000L
    }
}
