/*
 * Maps each Preferences snapshot to the PORTAL_USER string, emitting "" downstream when the key is
 * not set.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PortalUserCollector(
    private val downstream: FlowCollector<String>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[AppStore.Keys.PORTAL_USER] ?: "")
    }
}
