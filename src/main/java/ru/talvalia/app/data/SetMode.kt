/*
 * Stores a mode string exactly as given, with no check of its value.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.MutablePreferences

private class SetMode(private val value: String) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[AppStore.Keys.MODE] = value
    }
}
