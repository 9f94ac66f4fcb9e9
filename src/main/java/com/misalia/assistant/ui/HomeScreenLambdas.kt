/*
 * Home-screen building blocks kept as top-level composable lambda values, so each can be passed
 * directly as a lazy-list item or a button's content slot. The LazyItemScope receivers match list
 * item content, and the RowScope receivers match Material button content, which is laid out in a
 * row. None of them holds state: each shows fixed text or wraps another composable in padding.
 */
package com.misalia.assistant.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Title and subtitle are stacked vertically with no bottom padding, so any space below this item
 * has to come from the list that places it.
 */
val headerItem: @Composable LazyItemScope.() -> Unit = {
    Column(Modifier.padding(start = 20.dp, top = 12.dp, end = 20.dp)) {
        Text("Gary", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineLarge)
        Text("Sesli yapay zekâ asistanın", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
}

val backgroundSectionItem: @Composable LazyItemScope.() -> Unit = {
    Box(Modifier.padding(horizontal = 16.dp)) { BackgroundSection() }
}

val privacySectionItem: @Composable LazyItemScope.() -> Unit = {
    Box(Modifier.padding(horizontal = 16.dp)) { PrivacySection() }
}

val hintItem: @Composable LazyItemScope.() -> Unit = {
    Hint("Gary 1.0.0 · açık kaynak · sunucusuz", Modifier.fillMaxWidth().padding(20.dp))
}

val startButtonText: @Composable RowScope.() -> Unit = {
    Text("Gary'yi başlat")
}

val stopButtonText: @Composable RowScope.() -> Unit = {
    Text("Durdur")
}

val speakNowButtonText: @Composable RowScope.() -> Unit = {
    Text("Şimdi konuş")
}

val clearButtonText: @Composable RowScope.() -> Unit = {
    Text("Temizle")
}
