/*
 * Adapts a mode-string flow to booleans by collecting it through CarPocCollector, once per collect
 * call.
 */
package ru.talvalia.app.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CarPocFlow(private val flow: Flow<String?>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(CarPocCollector(collector))
    }
}
