/*
 * Turns each preferences snapshot into a slot count and forwards it downstream.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class SlotCountCollector(
    private val collector: FlowCollector<Int>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key gives 1, a stored 5 becomes 2, and 0 becomes 1.
        collector.emit((value[AppStore.Keys.SLOT_COUNT] ?: 1).coerceIn(1, 2))
    }
}
