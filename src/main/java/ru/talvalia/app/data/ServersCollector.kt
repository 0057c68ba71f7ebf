/*
 * Decodes the JSON string under the SERVERS key of each Preferences snapshot into a Server list
 * and emits it.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ServersCollector(
    private val collector: FlowCollector<List<Server>>,
    private val store: AppStore
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val raw = value[AppStore.Keys.SERVERS]
        // An absent key and malformed JSON both become an empty list, so one bad write shows up as
        // no servers rather than a failed flow.
        val list = raw?.let { s ->
            runCatching {
                store.json.decodeFromString<List<Server>>(s)
            }.getOrNull() ?: emptyList()
        } ?: emptyList()
        collector.emit(list)
    }
}
