/*
 * Bundles nineteen values (scope, state holders, container and callbacks) into one object. Its
 * invoke forwards all of them, in constructor order, to onSignInClick. Because it is a
 * Function0<Unit>, an instance can go wherever a no-argument callback, such as a click handler, is
 * expected.
 */
package ru.talvalia.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import ru.talvalia.app.AppContainer
import ru.talvalia.app.portal.RecoverMethod
import ru.talvalia.app.portal.TgStatus

class SignInClickAction(
    val scope: CoroutineScope,
    val login: MutableState<String>,
    val pass: MutableState<String>,
    val msg: MutableState<Pair<String, Boolean>?>,
    val busy: MutableState<Boolean>,
    val status: MutableState<TgStatus?>,
    val tgStatus: MutableState<TgStatus?>,
    val code: MutableState<String>,
    val step: MutableState<Int>,
    val methods: MutableState<List<RecoverMethod>?>,
    val selected: MutableState<RecoverMethod?>,
    val screen: MutableState<Int>,
    val readyState: State<Boolean>,
    val error: MutableState<Pair<String, Boolean>?>,
    val extra: MutableState<Boolean>,
    val token: MutableState<String?>,
    val container: AppContainer,
    val onResult: (String) -> Unit,
    val result: MutableState<Pair<TgStatus, String>?>,
) : Function0<Unit> {
    /**
     * Each call passes the holders themselves rather than their current values, so onSignInClick
     * reads and writes live state.
     */
    override fun invoke() { onSignInClick(scope, login, pass, msg, busy, status, tgStatus, code, step, methods, selected, screen, readyState, error, extra, token, container, onResult, result) }
}
