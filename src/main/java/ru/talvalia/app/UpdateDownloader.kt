/*
 * Runs the update download, then clears downloading and sets failed when no file comes back.
 */
package ru.talvalia.app

import androidx.compose.runtime.MutableState
import java.io.File

internal class UpdateDownloader(
    private val container: AppContainer,
    private val downloading: MutableState<Boolean>,
    private val failed: MutableState<Boolean>,
) {
    suspend fun run() {
        val saved: File? = container.downloadUpdate()
        downloading.value = false
        if (saved == null) failed.value = true
    }
}
