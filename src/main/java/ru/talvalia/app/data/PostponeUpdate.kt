/*
 * Writes a millisecond deadline and a code into the preferences being edited, overwriting the
 * values already under both keys.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.MutablePreferences

private class PostponeUpdate(private val untilMs: Long, private val code: Int) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[AppStore.Keys.UPD_LATER_UNTIL] = untilMs
        preferences[AppStore.Keys.UPD_LATER_CODE] = code
    }
}
