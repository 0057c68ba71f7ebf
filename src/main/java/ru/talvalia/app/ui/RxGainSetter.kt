/*
 * Suspending action that passes the captured gain to the store's setRxGain when invoked.
 */
package ru.talvalia.app.ui

import ru.talvalia.app.AppContainer

internal class RxGainSetter(
    private val container: AppContainer,
    private val gain: Float,
) {
    suspend operator fun invoke() {
        container.store.setRxGain(gain)
    }
}
