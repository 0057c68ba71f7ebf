/*
 * Renders the sign-in flow as one scrolling column. A saveable screen index picks the body, and
 * every screen but the first gets a Back button. The login text and the message line are owned
 * here and handed down, so a name typed on the login form carries into password recovery. A notice
 * set by registration appears on the login form. The code and Telegram screens each poll the
 * portal in a LaunchedEffect keyed on an attempt counter, and a Telegram link with no account
 * passes its token to registration through tgToken.
 */
package ru.talvalia.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.talvalia.app.AppContainer
import ru.talvalia.app.portal.DeviceCode
import ru.talvalia.app.portal.RecoverMethod
import ru.talvalia.app.portal.TgStart
import ru.talvalia.app.portal.TgStatus

/**
 * Экраны входа: логин и пароль, код с другого устройства, Telegram, восстановление пароля
 * и регистрация. После входа MainActivity сама переключается на главный экран.
 */
@Composable
fun SignInScreens(container: AppContainer) {
    // 0 — вход, 1 — код с другого устройства, 2 — Telegram, 3 — восстановление, 4 — регистрация.
    val screen = rememberSaveable { mutableIntStateOf(0) }
    // Plain remember, unlike screen: after the activity is recreated the index survives but the
    // typed login starts empty again.
    val login = remember { mutableStateOf("") }
    // Text plus an error flag; true is drawn in the critical colour, so the registration
    // callback's false shows as neutral text.
    val msg = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    // Токен Telegram без аккаунта — уходит в регистрацию.
    val tgToken = remember { mutableStateOf("") }
    // Ссылка принадлежит одной регистрации: она кончилась или её покинули — ссылки нет.
    LaunchedEffect(screen.intValue) { if (screen.intValue == 0) tgToken.value = "" }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(start = 24.dp, top = 48.dp, end = 24.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) { Logo(40.dp); Spacer(Modifier.width(10.dp)); Wordmark() }
        Spacer(Modifier.width(8.dp))
        when (screen.intValue) {
            0 -> LoginForm(container, login, msg, screen)
            1 -> DeviceCodeLogin(container)
            2 -> {
                T("Вход через Telegram", Type.h1)
                // tgReadyQuietly handles a linked account. For an unlinked one the token is stored
                // before switching to 4, and the effect above clears it only on 0, so RegisterForm
                // still sees it.
                TelegramLink(container, { tgReadyQuietly(container, it) }) { tgToken.value = it; screen.intValue = 4 }
            }
            3 -> RecoverForm(container, login)
            else -> RegisterForm(container, tgToken) { pending -> msg.value = pending to false; screen.intValue = 0 }
        }
        if (screen.intValue != 0) BtnSecondary("Назад", { screen.intValue = 0 }, Modifier.fillMaxWidth())
    }
}

/** Сообщение формы: ошибка — красным, остальное (ожидание одобрения, «код отправлен») — вторым цветом. */
@Composable
internal fun FormMessage(m: Pair<String, Boolean>?) {
    // Blank text shows nothing, so an empty message hides the line just as null does.
    if (m != null && m.first.isNotBlank()) T(m.first, Type.body, if (m.second) dmr().crit else dmr().tx2)
}

/**
 * The main button runs SignInClickAction and Enter in the password field runs SignInSubmitAction.
 * Both are remembered once and hold the state objects, not their values, so each call reads the
 * current text. Both get msg in two slots, so anything either writes lands on the one FormMessage
 * line.
 */
@Composable
private fun LoginForm(container: AppContainer, login: MutableState<String>, msg: MutableState<Pair<String, Boolean>?>, screen: MutableIntState) {
    val scope = rememberCoroutineScope()
    val pass = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // Login needs a non-space character but the password only has to be non-empty: login "  "
    // keeps the button off, while password "  " allows it. busy turns it off during a request.
    val ready = remember { derivedStateOf { login.value.isNotBlank() && pass.value.isNotEmpty() && !busy.value } }
    // The extra mutableStateOf holders are created once inside this block and are reachable only
    // through this action; the step holder starts at 1.
    val onClick = remember {
        SignInClickAction(
            scope, login, pass, msg, busy, mutableStateOf(null), mutableStateOf(null), mutableStateOf(""), mutableIntStateOf(1),
            mutableStateOf(null), mutableStateOf(null), screen, ready, msg, mutableStateOf(false), mutableStateOf(null), container, {},
            mutableStateOf(null),
        )
    }
    val onSubmit = remember { SignInSubmitAction(scope, login, pass, msg, busy, container, msg) }
    T("Вход", Type.h1)
    Field(login.value, { login.value = it }, placeholder = "Логин или позывной")
    Field(
        pass.value, { pass.value = it },
        // Enter на клавиатуре — та же отправка формы.
        Modifier.onPreviewKeyEvent { e ->
            (e.key == Key.Enter).also { if (it && e.type == KeyEventType.KeyUp && ready.value) onSubmit(login.value, pass.value) }
        },
        placeholder = "Пароль", keyboard = KeyboardOptions(keyboardType = KeyboardType.Password),
        visualTransformation = PasswordVisualTransformation(),
    )
    FormMessage(msg.value)
    BtnPrimary(if (busy.value) "Вход…" else "Войти", onClick, Modifier.fillMaxWidth(), enabled = ready.value)
    // Each of these switches clears msg first, so an old message is gone when the user comes back
    // with Назад.
    BtnSecondary("Войти по коду", { msg.value = null; screen.intValue = 1 }, Modifier.fillMaxWidth())
    BtnSecondary("Войти через Telegram", { msg.value = null; screen.intValue = 2 }, Modifier.fillMaxWidth())
    BtnSecondary("Забыли пароль?", { msg.value = null; screen.intValue = 3 }, Modifier.fillMaxWidth(), dmr().accent)
    BtnSecondary("Регистрация", { msg.value = null; screen.intValue = 4 }, Modifier.fillMaxWidth(), dmr().accent)
}

/** Код для ввода на другом устройстве; опрос портала раз в interval секунд до входа или истечения кода. */
@Composable
private fun DeviceCodeLogin(container: AppContainer) {
    val code = remember { mutableStateOf<DeviceCode?>(null) }
    val err = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    var attempt by remember { mutableIntStateOf(0) }
    // Keyed on attempt: the first composition and every retry run this block, and a new key
    // cancels the running one. Code and error are cleared first so a stale code never sits beside
    // a new error.
    LaunchedEffect(attempt) {
        err.value = null
        code.value = null
        try {
            val d = container.portal.deviceCode()
            code.value = d
            // Waits the interval before each poll, including the first: with interval 5 the portal
            // is asked at 5 s, 10 s, 15 s and so on. The loop ends only when devicePoll returns
            // true or something throws.
            do delay(d.interval * 1000L) while (!container.portal.devicePoll(d.device_code))
        } catch (e: Exception) {
            err.value = (e.message ?: "Ошибка") to true
        }
    }
    T("Вход кодом", Type.h1)
    T("На устройстве, где вы уже вошли, откройте адрес и введите код:", Type.body, dmr().tx2)
    code.value?.let {
        T(it.verify_url, Type.bodyStrong, dmr().accent)
        T(it.user_code, Type.h1.copy(fontFeatureSettings = "tnum"))
    }
    FormMessage(err.value)
    if (err.value != null) BtnPrimary("Получить новый код", { attempt++ }, Modifier.fillMaxWidth())
}

/**
 * Привязка Telegram: ссылка на бота (открывается, если есть чем), опрос статуса до готовности.
 * ok — [onReady] (вход), new — аккаунта нет, токен уходит в [onNew].
 */
@Composable
internal fun TelegramLink(container: AppContainer, onReady: suspend (TgStatus) -> Unit, onNew: (String) -> Unit) {
    val ctx = LocalContext.current
    val start = remember { mutableStateOf<TgStart?>(null) }
    val err = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    var attempt by remember { mutableIntStateOf(0) }
    // Restarts on attempt the same way as DeviceCodeLogin. The first status check is immediate,
    // then one every 2 s while it stays pending. start is not reset, so on a retry the old link
    // stays visible until tgStart returns.
    LaunchedEffect(attempt) {
        err.value = null
        try {
            val t = container.portal.tgStart()
            start.value = t
            // Opened once per attempt; if nothing can open it, the user still has the link printed
            // below.
            openLink(ctx, t)
            var st = container.portal.tgStatus(t.token)
            while (st.status == "pending") {
                delay(2000)
                st = container.portal.tgStatus(t.token)
            }
            // onReady is a suspend call, so it runs inside this effect and anything it throws
            // lands in the catch. pending_approval is shown in neutral colour but still sets err,
            // so the retry button appears for it too.
            when (st.status) {
                "ok" -> onReady(st)
                "new" -> onNew(t.token)
                "pending_approval" -> err.value = "Аккаунт ожидает одобрения администратора" to false
                else -> err.value = "Ссылка устарела, получите новую" to true
            }
        } catch (e: Exception) {
            err.value = (e.message ?: "Telegram недоступен") to true
        }
    }
    T("Откройте бота в Telegram и нажмите «Старт»:", Type.body, dmr().tx2)
    start.value?.let { T(it.deep_link, Type.bodyStrong, dmr().accent) }
    FormMessage(err.value)
    if (err.value != null) BtnPrimary("Получить новую ссылку", { attempt++ }, Modifier.fillMaxWidth())
}

/** Открыть ссылку на бота: сначала приложение Telegram, иначе веб-ссылку — если есть чем открыть. */
private fun openLink(ctx: Context, t: TgStart) {
    // The app link is tried before the web link and blanks are dropped. Only the first link some
    // installed activity can handle is started; if neither resolves, nothing happens.
    listOf(t.app_link, t.deep_link).filter { it.isNotBlank() }
        .map { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }
        .firstOrNull { it.resolveActivity(ctx.packageManager) != null }
        ?.let { ctx.startActivity(it) }
}

/** Восстановление: логин → способ → код и новый пароль; после успеха — вход. */
@Composable
private fun RecoverForm(container: AppContainer, login: MutableState<String>) {
    // This form never writes step; only loadRecoverMethods and sendRecoverCode receive it. All
    // this state is plain remember and starts over each time screen 3 is entered.
    val scope = rememberCoroutineScope()
    val step = remember { mutableIntStateOf(1) }
    val methods = remember { mutableStateOf<List<RecoverMethod>>(emptyList()) }
    val msg = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    val code = remember { mutableStateOf("") }
    val newPass = remember { mutableStateOf("") }
    T("Восстановление пароля", Type.h1)
    // Step 3 and any other value show the code and new-password fields.
    when (step.intValue) {
        1 -> {
            Field(login.value, { login.value = it }, placeholder = "Логин или позывной")
            BtnPrimary("Далее", { scope.launch { loadRecoverMethods(container, login, methods, msg, step) } }, Modifier.fillMaxWidth())
        }
        2 -> {
            T("Куда отправить код?", Type.body, dmr().tx2)
            Column {
                methods.value.forEach { m ->
                    val (ic, title) = when (m.method) {
                        "telegram" -> Ic.TELEGRAM to "Telegram"
                        "email" -> Ic.MAIL to "E-mail"
                        else -> Ic.TEXT to "СМС"
                    }
                    ListRow(title, m.hint, { DIcon(ic, dmr().accent) }) { scope.launch { sendRecoverCode(container, m, login, msg, step) } }
                }
            }
        }
        else -> {
            T("Введите код и новый пароль", Type.body, dmr().tx2)
            Field(code.value, { code.value = it }, placeholder = "Код", keyboard = KeyboardOptions(keyboardType = KeyboardType.Number))
            Field(
                newPass.value, { newPass.value = it }, placeholder = "Новый пароль",
                keyboard = KeyboardOptions(keyboardType = KeyboardType.Password), visualTransformation = PasswordVisualTransformation(),
            )
            BtnPrimary(
                "Сменить пароль и войти", { scope.launch { recoverConfirmRequest(container, login, code, newPass, msg) } },
                Modifier.fillMaxWidth(),
            )
        }
    }
    FormMessage(msg.value)
}
