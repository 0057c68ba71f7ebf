/*
 * Asks the portal to send a recovery code through the chosen method for the current login. On
 * success it clears msg and moves to step 3.
 */
package ru.talvalia.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ru.talvalia.app.AppContainer
import ru.talvalia.app.portal.RecoverMethod

/**
 * Запрашивает код выбранным каналом и переводит на шаг ввода кода.
 */
internal suspend fun sendRecoverCode(
    container: AppContainer,
    recoverMethod: RecoverMethod,
    login: MutableState<String>,
    msg: MutableState<Pair<String, Boolean>?>,
    step: MutableIntState,
) {
    try {
        // If this call throws, step stays where it was and msg holds the error with the flag true.
        container.portal.recoverSend(login.value, recoverMethod.method)
        msg.value = "" to false
        step.intValue = 3
    } catch (e: Exception) { msg.value = (e.message ?: "Ошибка") to true }
}
