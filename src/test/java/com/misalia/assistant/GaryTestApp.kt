package com.misalia.assistant

import android.app.Application
import android.content.Context
import com.misalia.assistant.data.GaryBus
import com.misalia.assistant.data.Phase
import com.misalia.assistant.data.SettingsRepository
import com.misalia.standin.AndroidKeyStoreStandIn

/**
 * Robolectric's application for every test and the start run (robolectric.properties): each test
 * begins with the settings of its own fresh preferences and an empty bus.
 */
class GaryTestApp : Application() {
    override fun onCreate() {
        super.onCreate()
        AndroidKeyStoreStandIn.register()
        restartSettings(this)
        GaryBus.phase.value = Phase.STOPPED
        GaryBus.notice.value = null
        GaryBus.partial.value = ""
        GaryBus.clearLines()
    }
}

/** Loads SettingsRepository again from the preferences, as a new start of the app would. */
fun restartSettings(context: Context) {
    SettingsRepository::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(SettingsRepository, null)
    SettingsRepository.init(context)
}
