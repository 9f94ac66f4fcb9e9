/*
 * Builds the assistant's main screen as one scrolling list whose state comes from flows on
 * GaryBus, gathered in HomeScreen. HomeScreen passes those values, plus a local flag for a refused
 * microphone permission, down to StatusCard. StatusCard draws the animated Orb, a message for the
 * current phase, warnings and the controls. The buttons call back into HomeScreen, which requests
 * any missing runtime permissions before calling GaryService.start, or sends stop and talk actions
 * to GaryService. ConversationCard shows the most recent chat lines, and the settings sections
 * below it each get the same GarySettings instance.
 */
package com.misalia.assistant.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.misalia.assistant.R
import com.misalia.assistant.data.ChatLine
import com.misalia.assistant.data.GaryBus
import com.misalia.assistant.data.GarySettings
import com.misalia.assistant.data.Phase
import com.misalia.assistant.service.GaryService

@Composable
fun HomeScreen(settings: GarySettings) {
    val context = LocalContext.current
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so the
    // screen recomposes from GaryBus updates while visible and stops collecting in the background.
    val phase by GaryBus.phase.collectAsStateWithLifecycle()
    val notice by GaryBus.notice.collectAsStateWithLifecycle()
    val partial by GaryBus.partial.collectAsStateWithLifecycle()
    val lines by GaryBus.lines.collectAsStateWithLifecycle()
    // Plain remember, not rememberSaveable, so this flag resets to false when the activity is
    // recreated, and the permission warning disappears until the user is refused again.
    var permDenied by remember { mutableStateOf(false) }

    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        val granted = result[Manifest.permission.RECORD_AUDIO] == true || hasMic(context)
        // Only the microphone decides the outcome. A refused notification permission alone still
        // starts the service and shows no warning.
        if (granted) {
            permDenied = false
            GaryService.start(context)
        } else {
            permDenied = true
        }
    }

    // Local function that closes over context and permLauncher. Both start paths, direct and after
    // the permission dialog, end in GaryService.start.
    fun startGary() {
        val needed = buildList {
            add(Manifest.permission.RECORD_AUDIO)
            // POST_NOTIFICATIONS is a runtime permission only from API 33. On older versions it is
            // not requested at all.
            if (Build.VERSION.SDK_INT >= 33) add(Manifest.permission.POST_NOTIFICATIONS)
        }.filter { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }

        // When every needed permission is already held, the dialog is skipped and the service
        // starts at once. Otherwise the launcher callback above decides.
        if (needed.isEmpty()) GaryService.start(context)
        else permLauncher.launch(needed.toTypedArray())
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().imePadding(),
        contentPadding = WindowInsets.safeDrawing.asPaddingValues(),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Items are stacked 14.dp apart, and the whole list is padded by the safe-drawing insets,
        // so the first and last items clear the system bars and display cutouts.
        item(content = headerItem)
        item {
            Box(Modifier.padding(horizontal = 16.dp)) {
                // StatusCard holds no state of its own. Every action is a lambda passed from here,
                // so it only draws what HomeScreen and GaryBus supply.
                StatusCard(
                    phase = phase,
                    partial = partial,
                    notice = notice,
                    // Local providers run without an API key.
                    missingKey = settings.apiKey.isBlank() && settings.providerId !in setOf("ollama","lmstudio","custom"),
                    permissionProblem = permDenied,
                    onStart = { startGary() },
                    onStop = { GaryService.send(context, GaryService.ACTION_STOP) },
                    onTalk = { GaryService.send(context, GaryService.ACTION_TALK) },
                    onDismissNotice = { GaryBus.notice.value = null },
                    onOpenAppSettings = { openAppSettings(context) },
                )
            }
        }
        // The conversation item only exists while there are lines. Clearing them removes the card
        // on the next recomposition.
        if (lines.isNotEmpty()) {
            item { Box(Modifier.padding(horizontal = 16.dp)) { ConversationCard(lines) } }
        }
        item { Box(Modifier.padding(horizontal = 16.dp)) { AiSection(settings) } }
        item { Box(Modifier.padding(horizontal = 16.dp)) { SpeechSection(settings) } }
        item { Box(Modifier.padding(horizontal = 16.dp)) { WakeSection(settings) } }
        item { Box(Modifier.padding(horizontal = 16.dp)) { VoiceSection(settings) } }
        item { Box(Modifier.padding(horizontal = 16.dp)) { PersonaSection(settings) } }
        item(content = backgroundSectionItem)
        item(content = privacySectionItem)
        item { HorizontalDivider(Modifier.padding(horizontal = 16.dp)) }
        item(content = hintItem)
        item { Spacer(Modifier.height(24.dp)) }
    }
}

/**
 * Status panel with the orb, a phase title and hint, stacked warnings, and either a start button
 * when stopped or stop and talk buttons otherwise.
 */
@Composable
private fun StatusCard(
    phase: Phase,
    partial: String,
    notice: String?,
    missingKey: Boolean,
    permissionProblem: Boolean,
    onStart: () -> Unit,
    onStop: () -> Unit,
    onTalk: () -> Unit,
    onDismissNotice: () -> Unit,
    onOpenAppSettings: () -> Unit,
) {
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer)) {
        Column(Modifier.fillMaxWidth().padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Orb(phase)
            Text(phase.label, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)

            // This when is an expression with no else branch, so it must cover every Phase value.
            // Adding a phase means adding its message here.
            val sub = when (phase) {
                Phase.STOPPED -> "Başlattığında ekran kapalıyken bile “Hey Gary” diyerek seslenebilirsin."
                Phase.LOADING -> "Çevrimdışı ses modeli hazırlanıyor (ilk açılışta birkaç saniye sürer)."
                Phase.WAITING -> "“Hey Gary” de, kısa sinyal sesini duyunca sorunu söyle."
                // While listening, the live partial transcript replaces the hint. A blank partial
                // falls back to the fixed prompt.
                Phase.LISTENING -> partial.ifBlank { "Konuş, dinliyorum…" }
                Phase.THINKING -> "Cevap hazırlanıyor…"
                Phase.SPEAKING -> "Cevabı okuyorum. Kesmek için bildirimden “Sustur”a dokun."
            }
            Text(sub, style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant)

            // The three warnings are independent and can show together, in this order. The
            // missing-key warning has no action button.
            if (missingKey) WarningBox("Henüz API anahtarı girilmedi. Aşağıdaki “Yapay zekâ bağlantısı” bölümünden ekle.")
            if (permissionProblem) WarningBox("Mikrofon izni olmadan Gary çalışamaz.", "Uygulama ayarlarını aç", onOpenAppSettings)
            // Dismissing sets GaryBus.notice to null, which clears the collected notice and
            // removes this box on recomposition.
            if (notice != null) WarningBox(notice, "Tamam", onDismissNotice)

            if (phase == Phase.STOPPED) {
                Button(onClick = onStart, modifier = Modifier.fillMaxWidth().height(52.dp)) {
                    Icon(painterResource(R.drawable.ic_mic), null, Modifier.size(20.dp))
                    Spacer(Modifier.width(8.dp))
                    Text("Gary'yi Başlat", fontWeight = FontWeight.SemiBold)
                }
            } else {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    OutlinedButton(onClick = onStop,
                        modifier = Modifier.weight(1f).height(52.dp)) { Text("İzleme Kapat") }
                    Button(onClick = onTalk,
                        modifier = Modifier.weight(1f).height(52.dp),
                        enabled = phase == Phase.WAITING || phase == Phase.SPEAKING) { Text("Konuş") }
                }
            }
        }
    }
}

/**
 * Draws a solid gradient core with a mic icon. In active phases, two expanding rings half a cycle
 * apart pulse around the core, faster in busier phases.
 */
@Composable
private fun Orb(phase: Phase) {
    val color = phaseColor(phase)
    val active = phase != Phase.STOPPED && phase != Phase.LOADING
    val t = rememberInfiniteTransition(label = "orb")
    // Pulse period in milliseconds: 900 for listening, 1300 for thinking, 1100 for speaking, 2400
    // for the rest. In STOPPED and LOADING no rings are drawn.
    val periodMs = when (phase) { Phase.LISTENING -> 900; Phase.THINKING -> 1300; Phase.SPEAKING -> 1100; else -> 2400 }
    val raw by t.animateFloat(0f, 1f, infiniteRepeatable(tween(periodMs, easing = LinearEasing), RepeatMode.Restart), label = "pulse")

    Box(modifier = Modifier.size(150.dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            // Half of the 150.dp canvas's shorter side, which is 75.dp here. All radii are
            // fractions of it.
            val base = size.minDimension / 2f
            if (active) {
                // The ring grows and fades together. At raw = 0 it has radius 0.45 × base and alpha
                // 0.30; at raw = 1 it has radius base and alpha 0. It therefore vanishes at full
                // size before restarting.
                drawCircle(color.copy(alpha = (1f - raw) * 0.30f), radius = base * (0.45f + raw * 0.55f))
                // The second ring runs half a cycle behind the first. Example: raw = 0.2 gives p2
                // = 0.7, so radius = base × (0.45 + 0.385) = 0.835 × base and alpha = 0.3 × 0.22 =
                // 0.066, so one ring is always fading out while the other grows.
                val p2 = (raw + 0.5f) % 1f
                drawCircle(color.copy(alpha = (1f - p2) * 0.22f), radius = base * (0.45f + p2 * 0.55f))
            }
            // The core's radius is 0.42 × base, just inside the 0.45 × base that the rings start
            // from. It fades radially from the full phase color at the center to 55% alpha at the
            // edge.
            val brush = Brush.radialGradient(listOf(color, color.copy(alpha = 0.55f)), center = center, radius = base * 0.42f)
            drawCircle(brush, radius = base * 0.42f)
        }
        Icon(painterResource(R.drawable.ic_mic), null, Modifier.size(40.dp), tint = Color.White)
    }
}

/**
 * Row with a warning icon and text. It also shows a text button when both a label and a callback
 * are given.
 */
@Composable
private fun WarningBox(text: String, action: String? = null, onAction: (() -> Unit)? = null) {
    Row(
        Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.6f), RoundedCornerShape(14.dp)).padding(start = 12.dp, end = 4.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Warning, null, tint = MaterialTheme.colorScheme.error, modifier = Modifier.size(20.dp))
        // weight(1f) lets the text take the space left over, so long messages wrap instead of
        // pushing the action button off the row.
        Text(text, modifier = Modifier.weight(1f).padding(horizontal = 10.dp), style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onErrorContainer)
        // Both arguments must be non-null. A label without a callback, or a callback without a
        // label, shows no button.
        if (action != null && onAction != null) TextButton(onClick = onAction) { Text(action) }
    }
}

@Composable
private fun ConversationCard(lines: List<ChatLine>) {
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Konuşma", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f))
                // The clear action goes straight to GaryBus rather than through a callback, unlike
                // the StatusCard controls.
                TextButton(onClick = { GaryBus.clearLines() }, content = clearButtonText)
            }
            // Only the last 8 lines are drawn, and fewer if the list is shorter. Older lines stay
            // in the list passed in but are not shown.
            lines.takeLast(8).forEach { line ->
                Row(Modifier.fillMaxWidth(),
                    horizontalArrangement = if (line.fromUser) Arrangement.End else Arrangement.Start) {
                    Text(
                        line.text,
                        modifier = Modifier
                            .widthIn(max = 300.dp)
                            .background(
                                if (line.fromUser) MaterialTheme.colorScheme.primaryContainer
                                else MaterialTheme.colorScheme.surfaceContainerHighest,
                                RoundedCornerShape(16.dp),
                            )
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        style = MaterialTheme.typography.bodyMedium,
                        color = if (line.fromUser) MaterialTheme.colorScheme.onPrimaryContainer
                        else MaterialTheme.colorScheme.onSurface,
                    )
                }
            }
            Spacer(Modifier.height(2.dp))
            Hint("Konuşmalar yalnızca bellekte tutulur; uygulama kapanınca silinir.")
        }
    }
}

/**
 * True when RECORD_AUDIO is currently granted. It is used as the fallback in the permission result
 * callback.
 */
private fun hasMic(ctx: Context) =
    ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

/**
 * Opens this app's system details page, built from the "package" scheme and the app's package
 * name, where the user can grant a refused permission by hand.
 */
fun openAppSettings(ctx: Context) {
    ctx.startActivity(
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", ctx.packageName, null))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
}
