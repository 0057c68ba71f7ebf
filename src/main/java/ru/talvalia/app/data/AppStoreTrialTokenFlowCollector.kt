/*
 * Emits the stored TRIAL_TOKEN for every Preferences snapshot, or an empty string when that key is
 * absent.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AppStoreTrialTokenFlowCollector(
    private val downstream: FlowCollector<String>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[AppStore.Keys.TRIAL_TOKEN] ?: "")
    }
}
