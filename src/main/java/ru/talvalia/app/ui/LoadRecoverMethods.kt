/*
 * Fetches the recovery methods for the entered login and moves to step 2 only when at least one
 * exists. An empty list leaves the step unchanged and shows a support notice with the flag true.
 * Any exception shows its message, or a generic one, with the flag true.
 */
package ru.talvalia.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ru.talvalia.app.AppContainer
import ru.talvalia.app.portal.RecoverMethod

/**
 * Загружает способы восстановления по введённому логину и переводит
 * на шаг выбора.
 */
internal suspend fun loadRecoverMethods(
    container: AppContainer,
    login: MutableState<String>,
    methods: MutableState<List<RecoverMethod>>,
    msg: MutableState<Pair<String, Boolean>?>,
    step: MutableIntState,
) {
    try {
        // The result is stored before the emptiness check, so methods holds the list even when it
        // is empty.
        methods.value = container.portal.recoverOptions(login.value)
        if (methods.value.isEmpty()) {
            msg.value = "Для этого аккаунта нет подтверждённого телефона или e-mail. Обратитесь в поддержку." to true
        } else {
            msg.value = "" to false
            step.intValue = 2
        }
    } catch (e: Exception) { msg.value = (e.message ?: "Ошибка") to true }
}
