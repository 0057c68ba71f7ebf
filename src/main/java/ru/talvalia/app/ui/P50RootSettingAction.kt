/*
 * Applies the settings row at index i through the store. Indices other than 0, 1 and 2 do nothing.
 */
package ru.talvalia.app.ui

import androidx.compose.runtime.State
import ru.talvalia.app.AppContainer

private suspend fun p50RootSettingAction(
    i: Int,
    container: AppContainer,
    modeState: State<String>,
    normState: State<Boolean>,
    fontKState: State<Float>,
) {
    when (i) {
        // Only "light" becomes "dark". Any other mode becomes "light".
        0 -> container.store.setMode(
            if (p50RootMode(modeState) == "light") "dark" else "light"
        )
        1 -> container.store.setRxNormalize(!p50RootNorm(normState))
        2 -> container.store.setP50Font(
            when {
                // The font steps 1.0 → 1.2 → 1.4 → 1.0. The thresholds fall between the steps, so
                // values off that grid also land on a step.
                p50RootFontK(fontKState) >= 1.35f -> 1.0f
                p50RootFontK(fontKState) >= 1.15f -> 1.4f
                else -> 1.2f
            }
        )
    }
}
