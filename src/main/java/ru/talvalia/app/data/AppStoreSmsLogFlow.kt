/*
 * Turns each upstream Preferences snapshot into an SMS log list by collecting through
 * AppStoreSmsLogFlowCollector, which uses the given AppStore's json instance for decoding.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AppStoreSmsLogFlow(
    private val upstream: Flow<Preferences>,
    private val store: AppStore
) : Flow<List<SmsLogEntry>> {
    override suspend fun collect(collector: FlowCollector<List<SmsLogEntry>>) {
        upstream.collect(AppStoreSmsLogFlowCollector(collector, store))
    }
}
