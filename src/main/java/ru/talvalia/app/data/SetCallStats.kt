/*
 * Encodes the whole call log list as JSON with the store's serializer and saves it under one key.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.MutablePreferences
import kotlinx.serialization.builtins.ListSerializer

private class SetCallStats(private val store: AppStore, private val next: List<CallLogEntry>) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[AppStore.Keys.CALLLOG] =
            store.json.encodeToString(ListSerializer(CallLogEntry.serializer()), next)
    }
}
