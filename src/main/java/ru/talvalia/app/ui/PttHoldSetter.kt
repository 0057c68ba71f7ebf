/*
 * Saves the hold setting: index 0 stores true, and any other index stores false.
 */
package ru.talvalia.app.ui

import ru.talvalia.app.AppContainer

internal class PttHoldSetter(
    private val container: AppContainer,
    private val i: Int,
) {
    suspend operator fun invoke() {
        container.store.setPttHold(i == 0)
    }
}
