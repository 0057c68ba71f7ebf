package ru.talvalia.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.talvalia.app.AppContainer

class LoginScreenLambda31(
    val scope: CoroutineScope,
    val login: MutableState<String>,
    val pass: MutableState<String>,
    val msg: MutableState<Pair<String, Boolean>?>,
    val busy: MutableState<Boolean>,
    val container: AppContainer,
    val errorState: MutableState<Pair<String, Boolean>?>,
) : Function2<String, String, Unit> {
    /**
     * p1 and p2 arrive at call time and go after the captured state.
     */
    override fun invoke(p1: String, p2: String) { onSignInSubmit(scope, login, pass, msg, busy, container, errorState, p1, p2) }
}
