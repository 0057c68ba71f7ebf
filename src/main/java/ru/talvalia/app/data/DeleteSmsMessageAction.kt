/*
 * Persists an SMS log from which the caller has already removed a message, replacing the stored
 * list as JSON.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.MutablePreferences
import kotlinx.serialization.encodeToString

private class DeleteSmsMessageAction(
    private val store: AppStore,
    private val next: List<SmsLogEntry>,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        // Writes the whole list, so an empty list clears every stored message.
        prefs[AppStore.Keys.SMSLOG] = store.json.encodeToString<List<SmsLogEntry>>(next)
    }
}
