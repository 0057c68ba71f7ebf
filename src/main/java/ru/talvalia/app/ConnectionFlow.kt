package ru.talvalia.app

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.talvalia.app.protocol.ConnState

/**
 * Поток, передающий значения исходного потока через [KeeperConnectedCollector].
 */
class ConnectionFlow(private val source: Flow<ConnState>) : Flow<Boolean> {
    /**
     * Every collect re-collects source, so each value reaches the collector only through
     * KeeperConnectedCollector.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(KeeperConnectedCollector(collector))
    }
}
