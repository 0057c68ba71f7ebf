/*
 * Maps each Preferences snapshot to the PTT_TONE flag; a missing key yields true rather than
 * false.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PttToneCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[AppStore.Keys.PTT_TONE] ?: true)
    }
}
