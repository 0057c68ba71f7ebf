package ru.talvalia.app

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Поток, передающий значения исходного потока через [MappedCollector].
 */
class ConnectionFlow(private val source: Flow<Boolean>) : Flow<Boolean> {
    /**
     * Every collect re-collects source, so each value reaches the collector only through
     * MappedCollector.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(MappedCollector(collector))
    }
}
