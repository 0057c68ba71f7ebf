/*
 * Stores the PTT hold flag in the preferences being edited, replacing the old value.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.MutablePreferences

private class SetPttHold(private val value: Boolean) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[AppStore.Keys.PTT_HOLD] = value
    }
}
