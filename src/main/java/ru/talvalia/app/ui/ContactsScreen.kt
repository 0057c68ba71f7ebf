/*
 * Shows portal contacts in a lazy list keyed by member id and refreshes members once on entry. A
 * row's message action puts the member id into pendingChat, which the messages screen watches to
 * open that thread. Its private call action sets the radio's private target before calling
 * onPrivateCall.
 */
package ru.talvalia.app.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import ru.talvalia.app.AppContainer
import ru.talvalia.app.portal.Member

/** Контакты: участники портала; «написать» открывает чат (pendingChat), приватный вызов — цель TX и назад в Эфир. */
@Composable
fun ContactsScreen(container: AppContainer, onPrivateCall: () -> Unit) {
    val c = dmr()
    val members by container.portal.contacts.collectAsState(initial = emptyList())
    LaunchedEffect(Unit) { container.refreshMembers() }
    LazyColumn(Modifier.fillMaxSize()) {
        // Keys come from Member::id, and a lazy list needs these keys to be unique.
        items(members.size, ContactsKeyFunction(Member::id, members), ContactsContentTypeFunction(ContactsNoContentType, members)) { i ->
            ContactItem(members, i, c,
                onMessage = { id -> container.pendingChat.value = id },
                onPrivate = { id -> container.radio.setPrivateTarget(id); onPrivateCall() })
        }
    }
}
