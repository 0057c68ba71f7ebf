/*
 * Replaces the stored call log with the caller's prepared list, serialized as JSON, when passed to
 * a preferences edit.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.MutablePreferences
import kotlinx.serialization.encodeToString

private class AddCallLogAction(
    private val store: AppStore,
    private val next: List<CallLogEntry>,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        // Overwrites the whole key; appending and trimming happen before construction.
        prefs[AppStore.Keys.CALLLOG] = store.json.encodeToString<List<CallLogEntry>>(next)
    }
}
