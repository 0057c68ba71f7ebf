package ru.talvalia.app

import kotlinx.coroutines.flow.FlowCollector

/** Коллектор флага shareLocation. Обновляет shareOn и обмен гео. */
class ShareLocationCollector(private val container: AppContainer) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        container.shareOn = value
        // Off clears the shared location; update failures are swallowed so collection continues.
        if (!value) container.radio.clearLocation()
        else runCatching { container.updateLocation() }
    }
}
