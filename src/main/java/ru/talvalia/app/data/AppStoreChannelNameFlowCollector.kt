/*
 * Emits the stored CHANNEL_NAME for every Preferences snapshot, or the fixed name "Основная" when
 * that key is absent.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AppStoreChannelNameFlowCollector(
    private val downstream: FlowCollector<String>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[AppStore.Keys.CHANNEL_NAME] ?: "Основная")
    }
}
