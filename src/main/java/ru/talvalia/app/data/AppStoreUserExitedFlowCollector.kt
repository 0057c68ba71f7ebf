/*
 * Emits the stored USER_EXITED flag for every Preferences snapshot, treating a missing key as
 * false.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AppStoreUserExitedFlowCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[AppStore.Keys.USER_EXITED] ?: false)
    }
}
