/*
 * Exposes a Boolean flow by collecting upstream preferences through a PttHoldCollector that wraps
 * each caller's collector.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PttHoldFlow(
    private val upstream: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(PttHoldCollector(collector))
    }
}
