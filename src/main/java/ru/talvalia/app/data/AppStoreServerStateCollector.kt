/*
 * Forwards the SERVER_STATE string from each Preferences snapshot to the wrapped collector, or an
 * empty string when the key is unset.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AppStoreServerStateCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[AppStore.Keys.SERVER_STATE] ?: "")
    }
}
