/*
 * Suspending action that forwards the captured enabled flag to the store's setPttVolumeKeys when
 * invoked.
 */
package ru.talvalia.app.ui

import ru.talvalia.app.AppContainer

internal class PttVolumeKeysSetter(
    private val container: AppContainer,
    private val enabled: Boolean,
) {
    suspend operator fun invoke() {
        container.store.setPttVolumeKeys(enabled)
    }
}
