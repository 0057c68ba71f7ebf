/*
 * Exposes PTT_TONE as a Boolean flow, wrapping each caller's collector in PttToneCollector before
 * collecting upstream preferences.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PttToneFlow(
    private val upstream: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(PttToneCollector(collector))
    }
}
