/*
 * Emits PTT_HOLD from each preferences snapshot, falling back to true when the key has never been
 * stored.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class PttHoldCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[AppStore.Keys.PTT_HOLD] ?: true)
    }
}
