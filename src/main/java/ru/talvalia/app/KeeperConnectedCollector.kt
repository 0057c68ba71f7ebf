/*
 * Maps connection states to a Connected flag for a downstream boolean collector.
 */
package ru.talvalia.app

import kotlinx.coroutines.flow.FlowCollector
import ru.talvalia.app.protocol.ConnState

/** Отображает ConnState->Boolean(Connected) для хранителя соединения. */
class KeeperConnectedCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<ConnState> {
    /**
     * Errors and transitional states all yield false.
     */
    override suspend fun emit(value: ConnState) { downstream.emit(value is ConnState.Connected) }
}
