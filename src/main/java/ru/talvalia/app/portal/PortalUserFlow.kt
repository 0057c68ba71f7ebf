/*
 * Adapts a flow of stored user strings into decoded PortalUser values, null for blank or
 * unreadable entries.
 */
package ru.talvalia.app.portal

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public class PortalUserFlow(
    private val upstream: Flow<String>,
    private val manager: PortalManager,
) : Flow<PortalUser?> {
    override suspend fun collect(collector: FlowCollector<PortalUser?>) {
        // The manager is passed through so decoding uses its Json settings.
        upstream.collect(PortalUserCollector(collector, manager))
    }
}
