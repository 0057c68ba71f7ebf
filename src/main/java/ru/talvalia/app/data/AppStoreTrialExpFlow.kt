/*
 * Exposes TRIAL_EXP as a Flow<Long>; each Preferences snapshot passes through
 * AppStoreTrialExpCollector, so an unset key arrives as 0.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AppStoreTrialExpFlow(
    private val source: Flow<Preferences>,
) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        source.collect(AppStoreTrialExpCollector(collector))
    }
}
