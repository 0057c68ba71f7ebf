/*
 * Sends the registration form to the portal as a RegisterReq and reports failures back to the
 * form. Portal errors clear busy and go either to onPending or to msg, while any other exception
 * is shown as a lost connection.
 */
package ru.talvalia.app.ui

import androidx.compose.runtime.MutableState
import ru.talvalia.app.AppContainer
import ru.talvalia.app.portal.PortalError
import ru.talvalia.app.portal.RegisterReq

// A pending PortalError means the account awaits admin approval;
// any other PortalError is a real failure.
internal suspend fun registerRequest(
    container: AppContainer,
    cs: String,
    cityVal: String,
    onPending: (String) -> Unit,
    username: MutableState<String>,
    pw: MutableState<String>,
    countryCode: MutableState<String>,
    name: MutableState<String>,
    email: MutableState<String>,
    phone: MutableState<String>,
    tgToken: MutableState<String>,
    busy: MutableState<Boolean>,
    msg: MutableState<Pair<String, Boolean>?>,
) {
    try {
        // The password and tgToken are passed as entered, and the other typed fields are trimmed.
        container.portal.register(
            RegisterReq(
                username.value.trim(), pw.value,
                cs, countryCode.value,
                cityVal,
                name.value.trim(), email.value.trim(),
                phone.value.trim(),
                tgToken.value,
            ),
        )
    } catch (e: PortalError) {
        busy.value = false
        // A pending registration leaves msg untouched and hands control to the caller.
        if (e.pending) {
            onPending(
                e.message
                    ?: "Аккаунт создан и ждёт одобрения администратора. Войти можно будет после одобрения.",
            )
        } else {
            registerFormSetMsg(
                msg,
                e.message ?: "Ошибка регистрации",
                true,
            )
        }
    } catch (e: Exception) {
        // Reached only for failures that are not PortalError, so the message assumes the server
        // was unreachable.
        registerFormSetMsg(msg, "Нет связи с сервером", true)
        busy.value = false
    }
}
