/*
 * Maps each Preferences snapshot it receives to the AUTORECONNECT flag and passes it downstream,
 * reading a missing key as false.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AutoReconnectCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[AppStore.Keys.AUTORECONNECT] ?: false)
    }
}
