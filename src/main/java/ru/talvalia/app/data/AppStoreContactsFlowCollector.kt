/*
 * Decodes the CONTACTS JSON text in each Preferences snapshot into a List<Contact> and emits
 * exactly one list downstream per snapshot.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.decodeFromString

class AppStoreContactsFlowCollector(
    private val downstream: FlowCollector<List<Contact>>,
    private val store: AppStore
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val raw = value[AppStore.Keys.CONTACTS]
        val list = if (raw != null)
            // Any decode failure gives an empty list, as a missing key does, so malformed stored
            // text does not throw out of collection.
            runCatching { store.json.decodeFromString<List<Contact>>(raw) }.getOrDefault(emptyList())
        else emptyList()
        downstream.emit(list)
    }
}
