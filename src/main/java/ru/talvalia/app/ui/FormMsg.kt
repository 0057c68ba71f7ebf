package ru.talvalia.app.ui

import androidx.compose.runtime.MutableState

/** Сообщение формы регистрации: текст и признак ошибки. */
internal fun registerFormSetMsg(msg: MutableState<Pair<String, Boolean>?>, text: String, isError: Boolean) {
    msg.value = text to isError
}

/** Сообщение формы восстановления пароля: текст и признак ошибки. */
internal fun recoverFormSetMsg(msg: MutableState<Pair<String, Boolean>?>, text: String, isError: Boolean) {
    msg.value = text to isError
}

/** Открыть переписку (группа?, номер); null — вернуться к списку. */
internal fun setMessagesOpen(open: MutableState<Pair<Boolean, Int>?>, chat: Pair<Boolean, Int>?) {
    open.value = chat
}
