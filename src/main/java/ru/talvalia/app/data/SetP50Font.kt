/*
 * Stores a float under the P50_FONT key without clamping or validating it.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.MutablePreferences

private class SetP50Font(private val value: Float) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[AppStore.Keys.P50_FONT] = value
    }
}
