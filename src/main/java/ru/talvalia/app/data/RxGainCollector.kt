/*
 * Maps each snapshot to RX_GAIN, defaulting to 1.0 and clamping to 0.5–4.0, so a stored 0.2 emits
 * 0.5.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class RxGainCollector(
    private val downstream: FlowCollector<Float>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit((value[AppStore.Keys.RX_GAIN] ?: 1.0f).coerceIn(0.5f, 4.0f))
    }
}
