/*
 * Maps preferences into slot counts, and each collect wraps its collector in a new
 * SlotCountCollector.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SlotCountFlow(
    private val flow: Flow<Preferences>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        flow.collect(SlotCountCollector(collector))
    }
}
