package com.misalia.assistant.data

/** How readily "Hey Gary" wakes the assistant. Constant names are persisted. */
enum class Sensitivity(val label: String) {
    LOW("Düşük"),
    NORMAL("Normal"),
    HIGH("Yüksek"),
}
