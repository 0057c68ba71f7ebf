/*
 * Clears the call log by suspending on the container store's clearCallLog call.
 */
package ru.talvalia.app.ui

import ru.talvalia.app.AppContainer

suspend fun clearJournal(container: AppContainer) {
    container.store.clearCallLog()
}
