/*
 * Emits true when the mode string equals UiMode.POC or UiMode.CAR, and false otherwise, including
 * for null.
 */
package ru.talvalia.app.data

import kotlinx.coroutines.flow.FlowCollector

class CarPocCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        collector.emit(value == UiMode.POC || value == UiMode.CAR)
    }
}
