package ru.talvalia.app.ui

import androidx.compose.runtime.MutableState
import ru.talvalia.app.AppContainer

/** Проверка обновлений; ошибки игнорируются, флаг проверки затем снимается. */
internal suspend fun p50RootCheckUpdate(
    container: AppContainer,
    checking: MutableState<Boolean>,
) {
    runCatching { container.checkUpdateNow() }
    // Runs even when the check throws, because runCatching catches every Throwable.
    p50RootSetChecking(checking, false)
}
