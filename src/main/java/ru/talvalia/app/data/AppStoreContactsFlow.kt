/*
 * Turns each upstream Preferences snapshot into a contact list by collecting through
 * AppStoreContactsFlowCollector, which uses the given AppStore's json instance for decoding.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AppStoreContactsFlow(
    private val upstream: Flow<Preferences>,
    private val store: AppStore
) : Flow<List<Contact>> {
    override suspend fun collect(collector: FlowCollector<List<Contact>>) {
        upstream.collect(AppStoreContactsFlowCollector(collector, store))
    }
}
