/*
 * Shifts microphone gain by a signed delta inside a preferences edit, clamping the result.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal class AdjustMicGainAction(private val d: Float) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        val cur = p[AppStore.Keys.MIC_GAIN] ?: 1.2f
        // Unset starts at 1.2, so delta 5.0 gives 6.2, clamped to 6.0.
        p[AppStore.Keys.MIC_GAIN] = (cur + d).coerceIn(0.3f, 6.0f)
    }
}
