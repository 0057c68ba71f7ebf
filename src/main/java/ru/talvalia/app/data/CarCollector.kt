/*
 * Emits true only for UiMode.CAR; null and any other mode string emit false.
 */
package ru.talvalia.app.data

import kotlinx.coroutines.flow.FlowCollector

class CarCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        collector.emit(value == UiMode.CAR)
    }
}
