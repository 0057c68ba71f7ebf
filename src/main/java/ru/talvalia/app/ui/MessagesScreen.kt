package ru.talvalia.app.ui

import androidx.compose.runtime.Composable
import ru.talvalia.app.AppContainer

/** SKELETON: Сообщения tab (issue 5). */
@Composable
fun MessagesScreen(container: AppContainer) {
    T("MessagesScreen")
}
