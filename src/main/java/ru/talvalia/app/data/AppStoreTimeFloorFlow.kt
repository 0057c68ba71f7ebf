/*
 * Exposes TIME_FLOOR as a Flow<Long>; each collect call collects the Preferences source through
 * AppStoreTimeFloorCollector, giving one value per snapshot.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AppStoreTimeFloorFlow(
    private val source: Flow<Preferences>
) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        source.collect(AppStoreTimeFloorCollector(collector))
    }
}
