/*
 * Saves a microphone gain after clamping it into 0.3 to 6, so 8 is stored as 6.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SetMicGain(private val value: Float) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[AppStore.Keys.MIC_GAIN] = value.coerceIn(0.3f, 6f)
    }
}
