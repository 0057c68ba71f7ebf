package ru.talvalia.app.ui

import kotlinx.coroutines.CoroutineScope
import ru.talvalia.app.AppContainer

// Выход из портала (запускается в корутине экрана профиля).
internal fun ProfileSignOut(container: AppContainer): suspend CoroutineScope.() -> Unit = { container.portal.signOut() }
