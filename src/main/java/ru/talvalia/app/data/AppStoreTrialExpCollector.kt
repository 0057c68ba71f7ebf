package ru.talvalia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Stream to translate Preferences to a TRIAL_EXP Long
 */
class AppStoreTrialExpCollector(
    private val collector: FlowCollector<Long>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Unset key yields 0L; each upstream emission produces exactly one value here.
        collector.emit(value[AppStore.Keys.TRIAL_EXP] ?: 0L)
    }
}
