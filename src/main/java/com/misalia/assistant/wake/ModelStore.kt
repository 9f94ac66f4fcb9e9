/*
 * Loads the speech model once per process and caches it in loaded, so later calls return at once.
 * Synchronized load stops concurrent first calls from unpacking twice. Volatile loaded lets
 * readers outside the lock see the published model.
 */
package com.misalia.assistant.wake

import android.content.Context
import android.content.res.AssetManager
import java.io.File
import org.vosk.LibVosk
import org.vosk.LogLevel
import org.vosk.Model

/**
 * Unpacks the bundled Turkish model to no-backup storage, copying it again whenever
 * the version marker is missing or differs, and loads it once.
 */
object ModelStore {
    /**
     * Used as both the asset path and the folder name under noBackupFilesDir.
     */
    private const val ASSET_DIR = "model-tr"

    @Volatile
    var loaded: Model? = null
        private set

    @Synchronized
    fun load(context: Context): Model {
        loaded?.let { return it }
        LibVosk.setLogLevel(LogLevel.WARNINGS)
        val target = File(context.noBackupFilesDir, ASSET_DIR)
        val marker = File(target, ".gary-version")
        // This literal must match the one written below, or every process start re-copies.
        if (!marker.exists() || marker.readText() != "1") {
            target.deleteRecursively()
            copyAssets(context.assets, ASSET_DIR, target)
            // The marker is written only after the copy completes, so an interrupted copy is
            // redone next time.
            marker.writeText("1")
        }
        // If construction throws, loaded stays null and the next call retries.
        val model = Model(target.absolutePath)
        loaded = model
        return model
    }

    private fun copyAssets(assets: AssetManager, path: String, target: File) {
        // An empty listing is treated as a single file.
        val children = assets.list(path).orEmpty()
        if (children.isEmpty()) {
            target.parentFile?.mkdirs()
            assets.open(path).use { input ->
                target.outputStream().use { input.copyTo(it) }
            }
        } else {
            target.mkdirs()
            children.forEach { child ->
                copyAssets(assets, "$path/$child", File(target, child))
            }
        }
    }
}
