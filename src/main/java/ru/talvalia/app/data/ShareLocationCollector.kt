/*
 * Maps each Preferences snapshot to the SHARE_LOCATION flag and emits it, treating an unset key as
 * false.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ShareLocationCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[AppStore.Keys.SHARE_LOCATION] ?: false)
    }
}
