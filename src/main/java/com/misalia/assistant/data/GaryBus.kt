package com.misalia.assistant.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/** Uygulama genelinde paylaşılan durum: aşama, bildirim, ara metin ve son 40 sohbet satırı. */
object GaryBus {
    val phase = MutableStateFlow(Phase.STOPPED)
    val notice = MutableStateFlow<String?>(null)
    val partial = MutableStateFlow("")
    val lines = MutableStateFlow<List<ChatLine>>(emptyList())

    fun add(line: ChatLine) {
        // update retries if another writer races, so no line is lost. Only the newest 40 lines are
        // kept.
        lines.update { (it + line).takeLast(40) }
    }

    fun clearLines() = lines.update { emptyList() }
}
