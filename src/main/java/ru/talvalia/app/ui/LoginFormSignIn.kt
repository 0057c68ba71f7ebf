/*
 * Signs in with the current login and password. On failure it sets msg and clears busy; on success
 * it changes neither.
 */
package ru.talvalia.app.ui

import androidx.compose.runtime.MutableState
import ru.talvalia.app.AppContainer
import ru.talvalia.app.portal.PortalError

/**
 * Выполняет вход через портал; при ошибке выставляет сообщение
 * и снимает флаг занятости.
 */
internal suspend fun signInAndReport(
    container: AppContainer,
    login: MutableState<String>,
    pass: MutableState<String>,
    msg: MutableState<Pair<String, Boolean>?>,
    busy: MutableState<Boolean>,
) {
    try {
        container.portal.signIn(login.value, pass.value)
    } catch (e: PortalError) {
        // A PortalError marked pending gives its message with the flag false rather than true.
        msg.value = (e.message ?: "Ошибка входа") to !e.pending
        busy.value = false
    } catch (_: Exception) {
        msg.value = "Нет связи с сервером" to true
        busy.value = false
    }
}
