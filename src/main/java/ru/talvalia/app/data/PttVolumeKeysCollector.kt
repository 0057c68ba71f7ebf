/*
 * Emits PTT_VOLUME_KEYS from each preferences snapshot; unset means false, unlike
 * PttHoldCollector, whose default is true.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class PttVolumeKeysCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[AppStore.Keys.PTT_VOLUME_KEYS] ?: false)
    }
}
