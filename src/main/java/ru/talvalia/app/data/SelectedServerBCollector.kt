/*
 * Forwards the SELECTED_SERVER_B value from each Preferences snapshot downstream, emitting null
 * when the key is absent.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SelectedServerBCollector(private val collector: FlowCollector<String?>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[AppStore.Keys.SELECTED_SERVER_B])
    }
}
