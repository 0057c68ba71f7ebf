/*
 * Maps each upstream Preferences snapshot to a String by wrapping the caller's collector in
 * AppStoreTrialTokenFlowCollector, and starts work only when collect runs.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AppStoreTrialTokenFlow(
    private val upstream: Flow<Preferences>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(AppStoreTrialTokenFlowCollector(collector))
    }
}
