/*
 * Exposes SERVER_STATE as a Flow<String> that collects the Preferences source through
 * AppStoreServerStateCollector, giving one string per snapshot.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AppStoreServerStateFlow(
    private val source: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(AppStoreServerStateCollector(collector))
    }
}
