/*
 * Launches MainActivity under Robolectric through a Compose rule and checks what a first start
 * shows. The first test accepts the onboarding warning and expects the home screen's start button,
 * with the consent saved in SettingsRepository. The second test checks that generated R ids of
 * several resource types resolve to the expected names at runtime.
 */
package com.misalia.assistant

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.misalia.assistant.data.SettingsRepository
import com.misalia.assistant.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun onboardingThenHomeScreen() {
        rule.onNodeWithText("Yalnızca “Hey Gary” için dinler").assertExists()
        // The button is scrolled into view before the click.
        rule.onNodeWithText("Kabul et ve devam et").performScrollTo().performClick()
        rule.onNodeWithText("Gary'yi Başlat").assertExists()
        // Checks the repository rather than the screen, so the tap must have saved the consent and
        // not only changed what is displayed.
        assertEquals(true, SettingsRepository.current.consentAccepted)
    }

    /**
     * Covers one id from each of strings, colors, drawables, styles, xml and mipmaps, so each
     * generated resource class must resolve in the packaged resources.
     */
    @Test fun resourcesResolveAtRIds() {
        val res = rule.activity.resources
        assertEquals("Gary", res.getString(R.string.app_name))
        assertEquals("gary_background", res.getResourceEntryName(R.color.gary_background))
        assertEquals("ic_mic", res.getResourceEntryName(R.drawable.ic_mic))
        assertEquals("Theme.Gary", res.getResourceEntryName(R.style.Theme_Gary))
        assertEquals("network_security_config", res.getResourceEntryName(R.xml.network_security_config))
        assertEquals("ic_launcher", res.getResourceEntryName(R.mipmap.ic_launcher))
    }
}
