package com.misalia.assistant.ui

import androidx.compose.runtime.Composable
import com.misalia.assistant.data.GarySettings

@Composable fun SpeechSection(settings: GarySettings) {}
@Composable fun WakeSection(settings: GarySettings) {}
@Composable fun PersonaSection(settings: GarySettings) {}
@Composable fun BackgroundSection() {}
@Composable fun PrivacySection() {}
