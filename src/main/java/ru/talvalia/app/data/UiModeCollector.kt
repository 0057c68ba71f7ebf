package ru.talvalia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class UiModeCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Without a stored mode, derive one from the GU_AUTO and POC_MODE flags.
        collector.emit(
            value[AppStore.Keys.UI_MODE] ?: when {
                // GU_AUTO is checked first, so it wins when both flags are set. Flags that are
                // unset count as false, which gives phone.
                value[AppStore.Keys.GU_AUTO] == true -> UiMode.CAR
                value[AppStore.Keys.POC_MODE] == true -> UiMode.POC
                else -> UiMode.NORMAL
            },
        )
    }
}
