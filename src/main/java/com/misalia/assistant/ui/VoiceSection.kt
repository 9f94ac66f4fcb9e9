package com.misalia.assistant.ui

import androidx.compose.runtime.Composable
import com.misalia.assistant.data.GarySettings

@Composable fun VoiceSection(settings: GarySettings) {}
