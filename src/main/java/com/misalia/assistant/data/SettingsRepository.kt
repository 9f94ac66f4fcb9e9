/*
 * Keeps the app's settings in a process-wide MutableStateFlow backed by a private
 * SharedPreferences file, so callers can observe changes through flow or read a snapshot through
 * current. init must run first: it opens the file and replaces the default settings with the
 * stored ones, and every later change goes through update, which publishes the new value and then
 * persists it. Keys suffixed with a provider id remember each provider's endpoint, key and model
 * so switchProvider can restore them later. Secret fields pass through SecureStore on the way to
 * and from storage.
 */
package com.misalia.assistant.data

import android.content.Context
import android.content.SharedPreferences
import com.misalia.assistant.llm.ApiFormat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Single source of truth for app settings. Non-secret values live in
 * SharedPreferences (observable via a StateFlow); secrets are encrypted by
 * SecureStore before they reach storage.
 */
object SettingsRepository {

    private lateinit var prefs: SharedPreferences
    private val state = MutableStateFlow(GarySettings())

    val flow: StateFlow<GarySettings> = state
    val current: GarySettings get() = state.value

    fun init(context: Context) {
        // A repeated call returns early, so a second init never reloads from disk over newer
        // in-memory state; using prefs before the first init throws
        // UninitializedPropertyAccessException.
        if (::prefs.isInitialized) return
        prefs = context.getSharedPreferences("gary_settings", Context.MODE_PRIVATE)
        state.value = load()
    }

    fun update(transform: (GarySettings) -> GarySettings) {
        val old = state.value
        val new = transform(old)
        // An equal result emits nothing and writes nothing.
        if (new == old) return
        // The new value is published before the disk write, and save receives old so it can skip
        // re-encrypting secrets that did not change.
        state.value = new
        save(new, old)
    }

    /** Switch to another LLM provider, restoring its remembered endpoint + key + model. */
    fun switchProvider(id: String) {
        // Unknown ids are ignored and the settings stay as they were.
        val preset = PROVIDERS.firstOrNull { it.id == id } ?: return
        // Remembered per-provider values win over the preset's values, and apiFormat is reset to
        // AUTO on every switch; because this goes through update, the restored values are also
        // written back under the new id.
        update {
            it.copy(
                providerId = id,
                baseUrl = prefs.getString("url_$id", null) ?: preset.baseUrl,
                apiKey = SecureStore.decrypt(prefs.getString("key_$id", null)),
                model = prefs.getString("model_$id", null) ?: preset.model,
                apiFormat = ApiFormat.AUTO,
            )
        }
    }

    private fun load(): GarySettings {
        val d = GarySettings()
        // Stored string, or the default when the key is missing or null.
        fun str(key: String, def: String): String = prefs.getString(key, def) ?: def
        return GarySettings(
            providerId = str("providerId", d.providerId),
            baseUrl = str("baseUrl", d.baseUrl),
            apiKey = SecureStore.decrypt(prefs.getString("apiKey", null)),
            model = str("model", d.model),
            apiFormat = enumOr(str("apiFormat", d.apiFormat.name), d.apiFormat),
            systemPrompt = str("systemPrompt", d.systemPrompt),
            language = str("language", d.language),
            sttEngine = enumOr(str("sttEngine", d.sttEngine.name), d.sttEngine),
            preferOfflineStt = prefs.getBoolean("preferOfflineStt", d.preferOfflineStt),
            whisperUrl = str("whisperUrl", d.whisperUrl),
            whisperKey = SecureStore.decrypt(prefs.getString("whisperKey", null)),
            whisperModel = str("whisperModel", d.whisperModel),
            sensitivity = enumOr(str("sensitivity", d.sensitivity.name), d.sensitivity),
            listenSeconds = prefs.getInt("listenSeconds", d.listenSeconds),
            followUp = prefs.getBoolean("followUp", d.followUp),
            chime = prefs.getBoolean("chime", d.chime),
            voiceId = str("voiceId", d.voiceId),
            speechRate = prefs.getFloat("speechRate", d.speechRate),
            speechPitch = prefs.getFloat("speechPitch", d.speechPitch),
            memoryTurns = prefs.getInt("memoryTurns", d.memoryTurns),
            consentAccepted = prefs.getBoolean("consentAccepted", d.consentAccepted),
        )
    }

    private fun save(s: GarySettings, old: GarySettings) {
        prefs.edit().apply {
            putString("providerId", s.providerId)
            putString("baseUrl", s.baseUrl)
            // Mirrors the endpoint under url_<providerId> so switchProvider can restore it later.
            putString("url_${s.providerId}", s.baseUrl)
            // Switching from provider a to b changes providerId, so the key decrypted from key_b
            // is encrypted again and written to both apiKey and key_b, even if the key itself is
            // unchanged.
            if (s.apiKey != old.apiKey || s.providerId != old.providerId) {
                val enc = SecureStore.encrypt(s.apiKey)
                putString("apiKey", enc)
                putString("key_${s.providerId}", enc)
            }
            putString("model", s.model)
            putString("model_${s.providerId}", s.model)
            putString("apiFormat", s.apiFormat.name)
            putString("systemPrompt", s.systemPrompt)
            putString("language", s.language)
            putString("sttEngine", s.sttEngine.name)
            putBoolean("preferOfflineStt", s.preferOfflineStt)
            putString("whisperUrl", s.whisperUrl)
            // whisperKey is encrypted and rewritten only when its value changed.
            if (s.whisperKey != old.whisperKey) putString("whisperKey", SecureStore.encrypt(s.whisperKey))
            putString("whisperModel", s.whisperModel)
            putString("sensitivity", s.sensitivity.name)
            putInt("listenSeconds", s.listenSeconds)
            putBoolean("followUp", s.followUp)
            putBoolean("chime", s.chime)
            putString("voiceId", s.voiceId)
            putFloat("speechRate", s.speechRate)
            putFloat("speechPitch", s.speechPitch)
            putInt("memoryTurns", s.memoryTurns)
            putBoolean("consentAccepted", s.consentAccepted)
        }.apply()
    }

    /** Parses an enum constant by name, falling back to [default] when the name is unknown. */
    private inline fun <reified T : Enum<T>> enumOr(name: String, default: T): T =
        runCatching { enumValueOf<T>(name) }.getOrDefault(default)
}
