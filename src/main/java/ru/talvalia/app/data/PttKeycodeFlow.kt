/*
 * Turns a preferences flow into an Int flow of the stored keycode, going through
 * PttKeycodeCollector on every collect.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PttKeycodeFlow(private val flow: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        flow.collect(PttKeycodeCollector(collector))
    }
}
