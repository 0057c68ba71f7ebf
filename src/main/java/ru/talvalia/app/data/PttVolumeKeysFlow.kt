/*
 * Turns a preferences flow into a boolean flow of the volume-key setting, collecting through
 * PttVolumeKeysCollector.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PttVolumeKeysFlow(private val flow: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(PttVolumeKeysCollector(collector))
    }
}
