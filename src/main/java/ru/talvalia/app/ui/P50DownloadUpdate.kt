/*
 * Sets busy while the container downloads an update, then sets failed when no file came back.
 */
package ru.talvalia.app.ui

import androidx.compose.runtime.MutableState
import ru.talvalia.app.AppContainer

/** Скачивает обновление и сообщает о провале. */
internal suspend fun downloadUpdateInto(
    container: AppContainer,
    busy: MutableState<Boolean>,
    failed: MutableState<Boolean>,
) {
    busy.value = true
    val file = container.downloadUpdate()
    // A null file counts as failure.
    failed.value = file == null
    busy.value = false
}
