package ru.talvalia.app

import kotlinx.coroutines.flow.FlowCollector

/** Сохраняет полученный флаг в store как autoReconnect. */
class AutoReconnectCollector(private val container: AppContainer) : FlowCollector<Boolean> {
    /**
     * Every emitted value is written, including repeats of the same flag.
     */
    override suspend fun emit(value: Boolean) { container.store.setAutoReconnect(value) }
}
