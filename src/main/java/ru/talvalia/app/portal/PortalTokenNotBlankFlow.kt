/*
 * Wraps a token flow so collectors receive a Boolean per upstream token instead of the string.
 */
package ru.talvalia.app.portal

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public class PortalTokenNotBlankFlow(
    private val upstream: Flow<String>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call starts a new upstream collection.
        upstream.collect(PortalTokenNotBlankCollector(collector))
    }
}
