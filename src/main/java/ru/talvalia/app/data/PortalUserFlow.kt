/*
 * Exposes PORTAL_USER as a String flow; each collect call wraps the caller's collector in
 * PortalUserCollector and collects upstream.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PortalUserFlow(
    private val upstream: Flow<Preferences>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(PortalUserCollector(collector))
    }
}
