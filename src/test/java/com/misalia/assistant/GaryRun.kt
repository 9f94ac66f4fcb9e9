package com.misalia.assistant

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.misalia.assistant.data.SettingsRepository
import com.misalia.assistant.tts.EdgeTts
import com.misalia.assistant.ui.MainActivity
import com.misalia.standin.AiServer
import com.misalia.standin.EdgeVoiceServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start run (README), not a test: MainActivity under Robolectric with native graphics and the
 * stand-ins of stubs/ on loopback. Writes target/gary-*.png and prints the texts on the screen.
 * Surefire leaves it out unless named: mvn -B test -Dtest=GaryRun
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class GaryRun {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun run() {
        AiServer("run-key", listOf("gary-run")).use { ai ->
            EdgeVoiceServer().use { edge ->
                val base = ai.start()
                EdgeTts.endpoint = edge.start()
                SettingsRepository.update {
                    it.copy(providerId = "custom", baseUrl = base, apiKey = "run-key", model = "gary-run")
                }
                show("onboarding")
                rule.onNodeWithText("Kabul et ve devam et").performScrollTo().performClick()
                show("home")
                rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("sunucusuz", substring = true))
                show("footer")
            }
        }
    }

    private fun show(name: String) {
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/gary-$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("── $name (${file.path})")
        texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
    }

    private fun texts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[${it.text}]") }
        node.children.forEach(::texts)
    }
}
