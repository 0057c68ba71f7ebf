/*
 * Wraps a Preferences flow so collectors receive the SELECTED_SERVER string. Each collect call
 * runs upstream through a fresh SelectedServerCollector.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SelectedServerFlow(private val upstream: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(SelectedServerCollector(collector))
    }
}
