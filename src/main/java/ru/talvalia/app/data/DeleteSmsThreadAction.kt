/*
 * Persists an SMS log from which the caller has already dropped a thread, replacing the stored
 * list as JSON.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.MutablePreferences
import kotlinx.serialization.encodeToString

private class DeleteSmsThreadAction(
    private val store: AppStore,
    private val next: List<SmsLogEntry>,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        // Any filtering by thread happens before construction; this step only writes.
        prefs[AppStore.Keys.SMSLOG] = store.json.encodeToString<List<SmsLogEntry>>(next)
    }
}
