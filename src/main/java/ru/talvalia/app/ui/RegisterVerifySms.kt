/*
 * Checks the SMS code against the trimmed phone number. Success marks phoneOk and resets msg to an
 * empty non-error message, and failure shows the error text.
 */
package ru.talvalia.app.ui

import androidx.compose.runtime.MutableState
import ru.talvalia.app.AppContainer

internal suspend fun registerVerifySms(
    container: AppContainer,
    phone: MutableState<String>,
    code: MutableState<String>,
    phoneOk: MutableState<Boolean>,
    msg: MutableState<Pair<String, Boolean>?>,
) {
    try {
        container.portal.smsVerify(phone.value.trim(), code.value.trim())
        phoneOk.value = true
        registerFormSetMsg(msg, "", false)
    } catch (e: Exception) {
        registerFormSetMsg(msg, e.message ?: "Неверный код", true)
    }
}
