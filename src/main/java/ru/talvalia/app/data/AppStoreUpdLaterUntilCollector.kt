/*
 * Forwards the UPD_LATER_UNTIL Long from each Preferences snapshot to the wrapped collector, or 0
 * when the key is unset.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AppStoreUpdLaterUntilCollector(
    private val collector: FlowCollector<Long>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[AppStore.Keys.UPD_LATER_UNTIL] ?: 0L)
    }
}
