/*
 * Exposes the clamped MIC_GAIN as a Float flow by collecting upstream preferences through a fresh
 * MicGainCollector per collect call.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MicGainFlow(
    private val upstream: Flow<Preferences>
) : Flow<Float> {
    override suspend fun collect(collector: FlowCollector<Float>) {
        upstream.collect(MicGainCollector(collector))
    }
}
