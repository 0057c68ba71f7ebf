/*
 * Forwards the TIME_FLOOR Long from each Preferences snapshot to the wrapped collector, or 0 when
 * the key is unset.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AppStoreTimeFloorCollector(
    private val collector: FlowCollector<Long>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[AppStore.Keys.TIME_FLOOR] ?: 0L)
    }
}
