package ru.talvalia.app.ui

import kotlinx.coroutines.CoroutineScope
import ru.talvalia.app.AppContainer

// --- Профиль ---
/** Смена рабочего режима: сохраняет идентификатор выбранного режима (первый элемент пары). */
internal fun ProfileMode(
    container: AppContainer,
    modes: List<Pair<String, String>>,
    i: Int,
): suspend CoroutineScope.() -> Unit = { container.store.setMode(modes[i].first) }
