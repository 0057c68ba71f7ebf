/*
 * Reads PORTAL_TOKEN from each preferences snapshot and emits it, or an empty string when the key
 * is unset.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class PortalTokenCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[AppStore.Keys.PORTAL_TOKEN] ?: "")
    }
}
