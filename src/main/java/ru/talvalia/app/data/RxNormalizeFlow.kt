/*
 * Exposes RX_NORMALIZE as a Boolean flow through RxNormalizeCollector; each collect call starts
 * its own collection of the upstream preferences.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RxNormalizeFlow(
    private val upstream: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(RxNormalizeCollector(collector))
    }
}
