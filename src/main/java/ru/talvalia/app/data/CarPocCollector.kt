package ru.talvalia.app.data

import kotlinx.coroutines.flow.FlowCollector

class CarPocCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<String?> {
    override suspend fun emit(v: String?) {
        // True for "poc" or "car"; null and any other string give false.
        collector.emit(v == "poc" || v == "car")
    }
}
