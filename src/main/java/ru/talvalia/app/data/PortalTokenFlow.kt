/*
 * Turns a preferences flow into a token string flow; each collect subscribes upstream through
 * PortalTokenCollector.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PortalTokenFlow(private val flow: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(PortalTokenCollector(collector))
    }
}
