/*
 * Maps each Preferences snapshot to MIC_GAIN, defaulting to 1.2 and clamping to 0.3–6.0, so a
 * stored 8.0 emits 6.0.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class MicGainCollector(
    private val downstream: FlowCollector<Float>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit((value[AppStore.Keys.MIC_GAIN] ?: 1.2f).coerceIn(0.3f, 6.0f))
    }
}
