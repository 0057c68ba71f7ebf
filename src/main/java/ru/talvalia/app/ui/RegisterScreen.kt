/*
 * Builds the registration form: every field lives in remembered state that is handed to the
 * register helpers, which read and update it from coroutines in the form's scope. On first display
 * it loads the portal's public config and the country list, picking the first country if none is
 * set, and each change of country reloads the city list. The phone part depends on the config:
 * when phone verification is required and SMS is available the number must be confirmed with a
 * code, otherwise it is a plain field. Once a Telegram token is present, the phone and linking
 * controls give way to a linked label.
 */
package ru.talvalia.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import kotlinx.coroutines.launch
import ru.talvalia.app.AppContainer
import ru.talvalia.app.portal.Country
import ru.talvalia.app.portal.PubConfig

/**
 * Регистрация: логин, пароль, позывной, страна и город, имя, e-mail, телефон с кодом из СМС
 * (если портал его требует) или привязка Telegram. Заявка, ждущая одобрения, уходит в [onPending].
 */
@Composable
internal fun RegisterForm(container: AppContainer, tgToken: MutableState<String>, onPending: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    val username = remember { mutableStateOf("") }
    val pw = remember { mutableStateOf("") }
    val cs = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val countryCode = remember { mutableStateOf("") }
    val city = remember { mutableStateOf("") }
    val cfg = remember { mutableStateOf(PubConfig()) }
    val countries = remember { mutableStateOf<List<Country>>(emptyList()) }
    val cities = remember { mutableStateOf<List<String>>(emptyList()) }
    val smsSent = remember { mutableStateOf(false) }
    val phoneOk = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val msg = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    var linking by remember { mutableStateOf(false) }
    // Runs once; until it returns, the config flags keep the defaults of PubConfig() and the
    // country list is empty.
    LaunchedEffect(Unit) {
        cfg.value = container.portal.pubConfig()
        countries.value = container.portal.countries()
        // With no countries returned the code stays blank, so no city list is loaded.
        if (countryCode.value.isBlank()) countryCode.value = countries.value.firstOrNull()?.code.orEmpty()
    }
    // Keyed on the country code, so picking another country restarts the load; a blank code skips
    // it.
    LaunchedEffect(countryCode.value) {
        if (countryCode.value.isNotBlank()) registerLoadCities(container, countryCode.value, cities)
    }
    T("Регистрация", Type.h1)
    Field(username.value, { username.value = it }, placeholder = "Логин")
    Field(
        pw.value, { pw.value = it }, placeholder = "Пароль",
        keyboard = KeyboardOptions(keyboardType = KeyboardType.Password), visualTransformation = PasswordVisualTransformation(),
    )
    Field(cs.value, { cs.value = it }, placeholder = "Позывной")
    Field(name.value, { name.value = it }, placeholder = "Имя")
    Field(email.value, { email.value = it }, placeholder = "E-mail", keyboard = KeyboardOptions(keyboardType = KeyboardType.Email))
    Picker("Страна", countries.value.map { it.name }, countries.value.indexOfFirst { it.code == countryCode.value }) {
        // The city is cleared because the old city need not appear in the new country's list.
        countryCode.value = countries.value[it].code
        city.value = ""
    }
    // indexOf gives -1 for a blank or unknown city, so the picker shows its placeholder.
    Picker("Город", cities.value, cities.value.indexOf(city.value)) { city.value = cities.value[it] }
    if (tgToken.value.isNotBlank()) {
        T("Telegram привязан", Type.bodyStrong, dmr().ok)
    } else {
        if (cfg.value.reg_phone_verify && cfg.value.sms_available) {
            // Editing the number drops its confirmed status, so a changed phone must be verified
            // again.
            Field(phone.value, { phone.value = it; phoneOk.value = false }, placeholder = "Телефон", keyboard = KeyboardOptions(keyboardType = KeyboardType.Phone))
            if (phoneOk.value) {
                T("Телефон подтверждён", Type.bodyStrong, dmr().ok)
            } else {
                // The code can be requested again at any time until confirmation; the code field
                // appears only once smsSent is set.
                BtnSecondary("Отправить код", { scope.launch { registerSendSms(container, phone, smsSent, msg) } }, Modifier.fillMaxWidth())
                if (smsSent.value) {
                    Field(code.value, { code.value = it }, placeholder = "Код из СМС", keyboard = KeyboardOptions(keyboardType = KeyboardType.Number))
                    BtnSecondary("Подтвердить", { scope.launch { registerVerifySms(container, phone, code, phoneOk, msg) } }, Modifier.fillMaxWidth())
                }
            }
        } else {
            Field(phone.value, { phone.value = it }, placeholder = "Телефон", keyboard = KeyboardOptions(keyboardType = KeyboardType.Phone))
        }
        if (linking) {
            // Telegram уже с аккаунтом — просто входим; без аккаунта — его токен идёт в заявку.
            TelegramLink(container, { registerTgReady(container, it) }) { tgToken.value = it; linking = false }
        } else {
            BtnSecondary("Привязать Telegram", { linking = true }, Modifier.fillMaxWidth())
        }
    }
    FormMessage(msg.value)
    BtnPrimary(
        "Зарегистрироваться",
        {
            // The button is disabled and the old message cleared before launching; registerRequest
            // gets busy and msg so it can report back and release the button.
            busy.value = true
            msg.value = null
            scope.launch {
                registerRequest(
                    container, cs.value.trim(), city.value, onPending, username, pw, countryCode, name, email, phone, tgToken, busy, msg,
                )
            }
        },
        Modifier.fillMaxWidth(), enabled = !busy.value,
    )
}

/** Выбор из списка: кнопка с текущим значением раскрывает варианты. */
@Composable
private fun Picker(title: String, options: List<String>, selected: Int, onPick: (Int) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Label(title)
    // An index of -1 or past the list shows the placeholder label; the button opens and closes the
    // option list.
    BtnSecondary(options.getOrNull(selected) ?: "Выбрать", { open = !open }, Modifier.fillMaxWidth())
    if (open) {
        Column {
            // Picking an option reports its index and closes the list; the mark shows on the
            // option at the selected index.
            options.forEachIndexed { i, o -> ListRow(o, null, { RadioMark(i == selected) }) { onPick(i); open = false } }
        }
    }
}
