package ru.talvalia.app.ui

import androidx.compose.runtime.MutableState
import ru.talvalia.app.AppContainer

// Confirms password recovery with the login, the received code and the new password.
internal suspend fun recoverConfirmRequest(
    container: AppContainer,
    recUsername: MutableState<String>,
    recCode: MutableState<String>,
    recNew: MutableState<String>,
    msg: MutableState<Pair<String, Boolean>?>,
) {
    // On success no message is set; only a failure writes one, with a generic text when the
    // exception has none.
    try {
        container.portal.recoverConfirm(
            recUsername.value,
            recCode.value,
            recNew.value,
        )
    } catch (e: Exception) {
        recoverFormSetMsg(msg, e.message ?: "Ошибка", true)
    }
}
