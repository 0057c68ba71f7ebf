/*
 * Emits the stored CHANNEL_TG integer for every Preferences snapshot, or 6 when that key is
 * absent.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AppStoreChannelTgFlowCollector(
    private val downstream: FlowCollector<Int>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[AppStore.Keys.CHANNEL_TG] ?: 6)
    }
}
