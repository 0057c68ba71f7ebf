/*
 * Forwards the UPD_LATER_CODE Int from each Preferences snapshot to the wrapped collector, or 0
 * when the key is unset.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AppStoreUpdLaterCodeCollector(
    private val collector: FlowCollector<Int>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[AppStore.Keys.UPD_LATER_CODE] ?: 0)
    }
}
