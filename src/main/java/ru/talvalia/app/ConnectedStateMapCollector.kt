/*
 * Wraps a downstream boolean collector and forwards one flag for each connection state it
 * receives.
 */
package ru.talvalia.app

import kotlinx.coroutines.flow.FlowCollector
import ru.talvalia.app.protocol.ConnState

/** Отображает ConnState->Boolean(Connected) и передаёт дальше. */
class ConnectedStateMapCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<ConnState> {
    override suspend fun emit(value: ConnState) {
        // Repeated states are not deduplicated.
        downstream.emit(value is ConnState.Connected)
    }
}
