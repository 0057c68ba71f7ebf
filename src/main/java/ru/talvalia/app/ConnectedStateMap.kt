/*
 * Adapts a connection-state flow into a flow of booleans that are true only while the state is
 * Connected.
 */
package ru.talvalia.app

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.talvalia.app.protocol.ConnState

/**
 * Flow<ConnState> -> Flow<Boolean>(Connected) — `.map{ it is Connected }`.
 */
class ConnectedStateMap(private val upstream: Flow<ConnState>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collection re-collects upstream, and nothing is cached.
        upstream.collect(ConnectedStateMapCollector(collector))
    }
}
