/*
 * Stores a palette string as given, replacing any previously saved palette value.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.MutablePreferences

private class SetPalette(private val value: String) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[AppStore.Keys.PALETTE] = value
    }
}
