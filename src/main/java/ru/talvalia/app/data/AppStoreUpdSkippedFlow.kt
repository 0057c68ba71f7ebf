package ru.talvalia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Stream of the skipped update code stored in preferences, 0 when unset.
 */
class AppStoreUpdSkippedFlow(
    private val source: Flow<Preferences>,
) : Flow<Int> {
    /**
     * Each collect subscribes to source anew; nothing is shared or cached between collectors.
     */
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(AppStoreUpdSkippedCollector(collector))
    }
}
