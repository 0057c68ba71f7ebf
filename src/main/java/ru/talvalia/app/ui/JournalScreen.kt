/*
 * Shows the call log newest first, with a clear action. Entries are re-sorted only when the stored
 * log changes. Talkgroup names and heard callsigns load once from the portal into state holders. A
 * remembered row builder reads members, heard names and group names when drawing each entry.
 * Clearing asks for confirmation in an AlertDialog and runs on the app scope.
 */
package ru.talvalia.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.talvalia.app.AppContainer
import ru.talvalia.app.data.CallLogEntry

/** Журнал вызовов: новые сверху, имена участников и услышанных позывных, названия групп; очистка с подтверждением. */
@Composable
fun JournalScreen(container: AppContainer) {
    val c = dmr()
    val log by container.store.callLog.collectAsState(initial = emptyList())
    // Keyed on log, so sorting runs again only when the store emits a new list.
    val entries = remember(log) { log.sortedWith(CallLogTimeDescComparator()) }
    val members = container.membersByDmr.collectAsState()
    // Passed to the rows as State holders rather than values, so rows pick up names once the
    // portal load below fills them, without the row builder being rebuilt.
    val heard = remember { mutableStateOf(emptyMap<String, String>()) }
    val tgNames = remember { mutableStateOf(emptyMap<Int, String>()) }
    var confirm by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        tgNames.value = container.portal.channels().associate { it.number to it.name }
        // Heard entries without a callsign are dropped, and keys are source IDs as strings. A
        // repeated ID keeps its last callsign, because toMap keeps the last pair for a key.
        heard.value = container.portal.recents().mapNotNull { h -> h.callsign?.let { h.src_id.toString() to it } }.toMap()
    }
    // Rebuilt only when the entries or colours change, while names arrive through the State
    // holders.
    val row = remember(entries, c) { JournalItemContent(entries, members, heard, tgNames, c) }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            T("Журнал", Type.title, c.tx, Modifier.weight(1f))
            // The trash button appears only when there are entries to clear.
            if (entries.isNotEmpty()) ContactAction(Ic.TRASH, c.tx2, "Очистить журнал") { confirm = true }
        }
        if (entries.isEmpty()) T("Журнал пуст", Type.small, c.tx2, Modifier.padding(16.dp))
        LazyColumn(Modifier.fillMaxSize()) {
            // No key is given, so items are identified by their position.
            items(entries.size, contentType = JournalContentTypeAt(JournalNoContentType, entries)) { i ->
                with(row) { JournalItem(i) }
            }
        }
    }
    if (confirm) AlertDialog(
        onDismissRequest = { confirm = false },
        containerColor = c.panel,
        title = { T("Очистить журнал?", Type.h2, c.tx) },
        text = { T("Все записи о вызовах будут удалены.", Type.body, c.tx2) },
        confirmButton = {
            BtnPrimary("Очистить", {
                confirm = false
                // The dialog closes first. The clear then runs on appScope, so it does not depend
                // on this composition staying alive.
                container.appScope.launch { clearJournal(container) }
            })
        },
        dismissButton = { BtnSecondary("Отмена", { confirm = false }) },
    )
}
