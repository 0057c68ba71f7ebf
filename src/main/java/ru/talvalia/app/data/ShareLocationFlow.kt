/*
 * Exposes a Preferences flow as a Boolean flow. Each collection subscribes upstream once through a
 * new ShareLocationCollector that wraps the caller's collector.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ShareLocationFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(ShareLocationCollector(collector))
    }
}
