/*
 * Runs an update check, writes the result message to msg, then clears the checking flag.
 */
package ru.talvalia.app.ui

import androidx.compose.runtime.MutableState
import ru.talvalia.app.AppContainer

internal suspend fun checkUpdateAndReport(container: AppContainer, msg: MutableState<String>, checking: MutableState<Boolean>) {
    val url = container.checkUpdateNow()
    // A non-null URL means an update is available.
    msg.value = if (url != null) "Доступно обновление" else "Установлена последняя версия"
    checking.value = false
}
