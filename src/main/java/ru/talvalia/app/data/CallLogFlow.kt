/*
 * Adapts a Preferences flow into a flow of call log lists. Each collection gets a CallLogCollector
 * that uses the given AppStore for decoding.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CallLogFlow(
    private val upstream: Flow<Preferences>,
    private val store: AppStore
) : Flow<List<CallLogEntry>> {
    override suspend fun collect(collector: FlowCollector<List<CallLogEntry>>) {
        upstream.collect(CallLogCollector(collector, store))
    }
}
