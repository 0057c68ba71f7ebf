package ru.talvalia.app

import kotlinx.coroutines.flow.FlowCollector

/** Коллектор сигналов синхронизации гарнитуры. Вызывает syncHeadset(). */
class HeadsetSyncCollector(private val container: AppContainer) : FlowCollector<Unit> {
    /**
     * Payload is Unit, so every emission triggers a full syncHeadset call.
     */
    override suspend fun emit(value: Unit) { container.syncHeadset() }
}
