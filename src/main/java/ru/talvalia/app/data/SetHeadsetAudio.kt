/*
 * Stores the headset-audio flag in the preferences being edited, overwriting any previous value.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.MutablePreferences

private class SetHeadsetAudio(private val value: Boolean) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[AppStore.Keys.HEADSET_AUDIO] = value
    }
}
