/*
 * Exposes UPD_LATER_CODE as a Flow<Int>; nothing is read until collect runs, and then the source
 * passes through AppStoreUpdLaterCodeCollector.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AppStoreUpdLaterCodeFlow(
    private val source: Flow<Preferences>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(AppStoreUpdLaterCodeCollector(collector))
    }
}
