/*
 * Maps each emitted Preferences snapshot to the HEADSET_AUDIO flag, sending false downstream when
 * the key is absent.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class HeadsetAudioCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[AppStore.Keys.HEADSET_AUDIO] ?: false)
    }
}
