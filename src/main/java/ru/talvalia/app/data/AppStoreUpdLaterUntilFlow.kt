/*
 * Exposes UPD_LATER_UNTIL as a Flow<Long> that collects the Preferences source through
 * AppStoreUpdLaterUntilCollector, giving one Long per snapshot.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AppStoreUpdLaterUntilFlow(
    private val source: Flow<Preferences>,
) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        source.collect(AppStoreUpdLaterUntilCollector(collector))
    }
}
