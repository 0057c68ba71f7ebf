/*
 * Submits the sign-in form. The click handler takes the current login and password from their
 * state holders and passes them to onSignInSubmit. That function writes them back, clears both
 * message states, sets busy and launches signInAndReport on the given scope.
 */
package ru.talvalia.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.talvalia.app.AppContainer
import ru.talvalia.app.portal.RecoverMethod
import ru.talvalia.app.portal.TgStatus

/** Отправка формы входа: логин и пароль из полей, занятость, вход в фоне. */
internal fun onSignInSubmit(
    scope: CoroutineScope,
    login: MutableState<String>,
    pass: MutableState<String>,
    msg: MutableState<Pair<String, Boolean>?>,
    busy: MutableState<Boolean>,
    container: AppContainer,
    errorState: MutableState<Pair<String, Boolean>?>,
    loginText: String,
    passText: String,
) {
    login.value = loginText
    pass.value = passText
    // Both message holders are cleared before the launch, so an earlier message is not shown while
    // the new attempt runs.
    msg.value = null
    errorState.value = null
    // Busy is raised before launching, so the form shows the pending attempt at once.
    busy.value = true
    // signInAndReport receives msg and busy as holders, so the coroutine reports its outcome
    // through them.
    scope.launch { signInAndReport(container, login, pass, msg, busy) }
}

/** Кнопка «Войти» экрана входа: отправляет введённые логин и пароль. */
@Suppress("UNUSED_PARAMETER")
internal fun onSignInClick(
    scope: CoroutineScope,
    login: MutableState<String>,
    pass: MutableState<String>,
    msg: MutableState<Pair<String, Boolean>?>,
    busy: MutableState<Boolean>,
    status: MutableState<TgStatus?>,
    tgStatus: MutableState<TgStatus?>,
    code: MutableState<String>,
    step: MutableState<Int>,
    methods: MutableState<List<RecoverMethod>?>,
    selected: MutableState<RecoverMethod?>,
    screen: MutableState<Int>,
    readyState: State<Boolean>,
    error: MutableState<Pair<String, Boolean>?>,
    extra: MutableState<Boolean>,
    token: MutableState<String?>,
    container: AppContainer,
    onResult: (String) -> Unit,
    result: MutableState<Pair<TgStatus, String>?>,
) = onSignInSubmit(scope, login, pass, msg, busy, container, error, login.value, pass.value)
