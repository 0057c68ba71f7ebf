/*
 * Stores an integer PTT key code as given, with no range check on the value.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.MutablePreferences

private class SetPttKeyCode(private val value: Int) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[AppStore.Keys.PTT_KEYCODE] = value
    }
}
