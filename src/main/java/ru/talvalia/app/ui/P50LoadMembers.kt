package ru.talvalia.app.ui

import androidx.compose.runtime.ProduceStateScope
import ru.talvalia.app.AppContainer
import ru.talvalia.app.portal.Member

/** Контакты портала (только с ID), сначала те, кто в сети. */
internal suspend fun ProduceStateScope<List<Member>>.loadMembers(container: AppContainer) {
    // A failed fetch yields an empty list.
    val all = runCatching { container.portal.contacts() }.getOrElse { emptyList() }
    // Online first; null callsigns sort as empty, ahead of named ones.
    value = all.filter { it.dmr_ids.isNotEmpty() }.sortedWith(compareByDescending<Member> { it.online }.thenBy { it.callsign ?: "" })
}
