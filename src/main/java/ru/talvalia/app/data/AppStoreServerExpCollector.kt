package ru.talvalia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Stream to translate Preferences to a SERVER_EXP Long
 */
class AppStoreServerExpCollector(
    private val collector: FlowCollector<Long>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Unset key yields 0L; every upstream emission is forwarded, even unchanged ones.
        collector.emit(value[AppStore.Keys.SERVER_EXP] ?: 0L)
    }
}
