/*
 * Persists an SMS log whose thread entries the caller has already flagged as read, replacing the
 * stored list as JSON.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.MutablePreferences
import kotlinx.serialization.encodeToString

private class MarkThreadReadAction(
    private val store: AppStore,
    private val next: List<SmsLogEntry>,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        // Replaces the whole list, so entries outside the thread must be included unchanged.
        prefs[AppStore.Keys.SMSLOG] = store.json.encodeToString<List<SmsLogEntry>>(next)
    }
}
