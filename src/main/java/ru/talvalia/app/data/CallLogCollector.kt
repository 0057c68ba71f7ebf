/*
 * Turns each Preferences snapshot into a list of CallLogEntry by decoding the JSON string stored
 * under CALLLOG with the store's json instance.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class CallLogCollector(
    private val collector: FlowCollector<List<CallLogEntry>>,
    private val store: AppStore
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val raw = value[AppStore.Keys.CALLLOG]
        // A missing key and a string that fails to decode both give an empty list, so decode
        // errors never reach the collector.
        val list = raw?.let { s ->
            runCatching {
                store.json.decodeFromString<List<CallLogEntry>>(s)
            }.getOrNull() ?: emptyList()
        } ?: emptyList()
        collector.emit(list)
    }
}
