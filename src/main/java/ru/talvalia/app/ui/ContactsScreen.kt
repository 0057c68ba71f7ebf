package ru.talvalia.app.ui

import androidx.compose.runtime.Composable
import ru.talvalia.app.AppContainer

/** SKELETON: Контакты tab (issue 6). "Write" sets container.pendingChat (the frame then opens Сообщения);
 *  a private call calls [onPrivateCall] (the frame goes back to Эфир). */
@Composable
fun ContactsScreen(container: AppContainer, onPrivateCall: () -> Unit) {
    T("ContactsScreen")
}
