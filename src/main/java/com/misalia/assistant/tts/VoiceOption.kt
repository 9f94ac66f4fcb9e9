package com.misalia.assistant.tts

/** A voice the user can choose: its id ("edge:…" or "system:…") and the label shown. */
data class VoiceOption(val id: String, val label: String)
