/*
 * Maps each upstream Preferences snapshot to a Boolean by wrapping the caller's collector in
 * AppStoreUserExitedFlowCollector, and starts work only when collect runs.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AppStoreUserExitedFlow(
    private val upstream: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(AppStoreUserExitedFlowCollector(collector))
    }
}
