/*
 * Emits PTT_KEYCODE from each preferences snapshot, or 0 when the key is absent.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class PttKeycodeCollector(private val collector: FlowCollector<Int>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[AppStore.Keys.PTT_KEYCODE] ?: 0)
    }
}
