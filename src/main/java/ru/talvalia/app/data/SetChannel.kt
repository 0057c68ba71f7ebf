/*
 * Writes a channel number and a channel name into two preference keys in the same edit.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.MutablePreferences

private class SetChannel(private val tg: Int, private val name: String) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[AppStore.Keys.CHANNEL_TG] = tg
        preferences[AppStore.Keys.CHANNEL_NAME] = name
    }
}
