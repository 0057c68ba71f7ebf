/*
 * Maps each upstream Preferences snapshot to an Int by wrapping the caller's collector in
 * AppStoreChannelTgFlowCollector, and starts work only when collect runs.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AppStoreChannelTgFlow(
    private val upstream: Flow<Preferences>
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(AppStoreChannelTgFlowCollector(collector))
    }
}
