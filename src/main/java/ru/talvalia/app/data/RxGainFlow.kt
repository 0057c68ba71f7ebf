/*
 * Exposes the clamped RX_GAIN as a Float flow by routing upstream preferences through a new
 * RxGainCollector per collect.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RxGainFlow(
    private val upstream: Flow<Preferences>
) : Flow<Float> {
    override suspend fun collect(collector: FlowCollector<Float>) {
        upstream.collect(RxGainCollector(collector))
    }
}
