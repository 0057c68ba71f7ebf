/*
 * Stores the auto-reconnect flag in the preferences being edited, replacing any earlier value.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.MutablePreferences

private class SetAutoReconnect(private val value: Boolean) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[AppStore.Keys.AUTORECONNECT] = value
    }
}
