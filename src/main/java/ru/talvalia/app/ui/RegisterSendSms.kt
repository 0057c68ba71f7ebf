/*
 * Requests an SMS code for the trimmed phone number. On success it sets smsSent and shows a
 * non-error notice; otherwise it shows the exception text.
 */
package ru.talvalia.app.ui

import androidx.compose.runtime.MutableState
import ru.talvalia.app.AppContainer

internal suspend fun registerSendSms(
    container: AppContainer,
    phone: MutableState<String>,
    smsSent: MutableState<Boolean>,
    msg: MutableState<Pair<String, Boolean>?>,
) {
    try {
        container.portal.smsSend(phone.value.trim())
        smsSent.value = true
        registerFormSetMsg(msg, "Код отправлен", false)
    } catch (e: Exception) {
        registerFormSetMsg(msg, e.message ?: "Ошибка", true)
    }
}
