/*
 * Captures the login form's state so a two-argument callback can forward it, with the typed login
 * and password, to onSignInSubmit.
 */
package ru.talvalia.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.talvalia.app.AppContainer

/**
 * One holder may fill both msg and errorState, as LoginForm does.
 */
class SignInSubmitAction(
    val scope: CoroutineScope,
    val login: MutableState<String>,
    val pass: MutableState<String>,
    val msg: MutableState<Pair<String, Boolean>?>,
    val busy: MutableState<Boolean>,
    val container: AppContainer,
    val errorState: MutableState<Pair<String, Boolean>?>,
) : Function2<String, String, Unit> {
    /**
     * loginText and passText arrive at call time and go after the captured state.
     */
    override fun invoke(loginText: String, passText: String) { onSignInSubmit(scope, login, pass, msg, busy, container, errorState, loginText, passText) }
}
