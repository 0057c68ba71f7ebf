/*
 * Saves the given talkgroup number as the scan talkgroup in the store.
 */
package ru.talvalia.app.ui

import ru.talvalia.app.AppContainer

internal suspend fun applyScanTg(container: AppContainer, tg: Int) {
    container.store.setScanTg(tg)
}
