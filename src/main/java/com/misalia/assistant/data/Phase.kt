/*
 * Stages of the assistant's cycle, each carrying a Turkish status label.
 */
package com.misalia.assistant.data

enum class Phase(val label: String) {
    STOPPED("Kapalı"),
    LOADING("Hazırlanıyor…"),
    WAITING("“Hey Gary” bekleniyor"),
    LISTENING("Dinliyorum…"),
    THINKING("Düşünüyorum…"),
    SPEAKING("Konuşuyorum…"),
}
