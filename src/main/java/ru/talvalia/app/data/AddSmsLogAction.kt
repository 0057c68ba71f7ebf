/*
 * Writes the given already-capped SMS log to the SMS log key as JSON, replacing the stored list.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.MutablePreferences
import kotlinx.serialization.encodeToString

private class AddSmsLogAction(
    private val store: AppStore,
    private val capped: List<SmsLogEntry>,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        // Stores the capped list unchanged; a later read decodes it with the same store's
        // serializer.
        prefs[AppStore.Keys.SMSLOG] = store.json.encodeToString<List<SmsLogEntry>>(capped)
    }
}
