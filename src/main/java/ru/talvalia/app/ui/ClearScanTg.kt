/*
 * Resets the stored scan talkgroup to zero.
 */
package ru.talvalia.app.ui

import ru.talvalia.app.AppContainer

internal suspend fun clearScanTg(container: AppContainer) {
    container.store.setScanTg(0)
}
