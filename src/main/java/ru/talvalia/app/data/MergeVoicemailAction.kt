/*
 * Persists an SMS log into which the caller has already merged voicemail entries, replacing the
 * stored list as JSON.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.MutablePreferences
import kotlinx.serialization.encodeToString

private class MergeVoicemailAction(
    private val store: AppStore,
    private val merged: List<SmsLogEntry>,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        // Ordering and duplicate handling of the merged list are left to the caller.
        prefs[AppStore.Keys.SMSLOG] = store.json.encodeToString<List<SmsLogEntry>>(merged)
    }
}
