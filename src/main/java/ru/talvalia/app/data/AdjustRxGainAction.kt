/*
 * Shifts receive gain by a signed delta inside a preferences edit, clamping the result.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal class AdjustRxGainAction(private val d: Float) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        val cur = p[AppStore.Keys.RX_GAIN] ?: 1f
        // Unset starts at 1.0, so delta -0.8 gives 0.2, clamped to 0.5.
        p[AppStore.Keys.RX_GAIN] = (cur + d).coerceIn(0.5f, 4f)
    }
}
