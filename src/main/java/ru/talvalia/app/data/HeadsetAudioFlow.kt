/*
 * Turns a Preferences flow into a Boolean flow via HeadsetAudioCollector; every upstream snapshot
 * emits, even when HEADSET_AUDIO is unchanged.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class HeadsetAudioFlow(
    private val upstream: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(HeadsetAudioCollector(collector))
    }
}
