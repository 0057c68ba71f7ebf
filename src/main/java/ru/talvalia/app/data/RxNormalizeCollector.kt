/*
 * Maps each Preferences snapshot to the RX_NORMALIZE flag, emitting true whenever the key is
 * absent from the snapshot.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class RxNormalizeCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[AppStore.Keys.RX_NORMALIZE] ?: true)
    }
}
