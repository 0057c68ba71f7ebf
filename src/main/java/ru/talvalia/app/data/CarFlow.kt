/*
 * Adapts a mode-string flow into a boolean flow by collecting it through CarCollector.
 */
package ru.talvalia.app.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CarFlow(private val flow: Flow<String?>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(CarCollector(collector))
    }
}
