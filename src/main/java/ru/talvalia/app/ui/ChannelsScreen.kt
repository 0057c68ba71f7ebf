/*
 * Lists the portal's talkgroups under a scan section. The group list loads once through
 * produceState, and the scan talkgroup comes from the store as a flow. Tapping the scan row opens
 * a picker whose choice is saved and sent to the radio. Group rows come from a remembered
 * item-content object that gets the active channel state and a callback that clears the private
 * target.
 */
package ru.talvalia.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.talvalia.app.AppContainer
import ru.talvalia.app.portal.Talkgroup

/** Каналы: группы портала (выбор — канал, TX-цель, подписка) и группа сканирования. */
@Composable
fun ChannelsScreen(container: AppContainer) {
    val c = dmr()
    val active = container.channel.collectAsState()
    val scanTg by container.store.scanTg.collectAsState(initial = 0)
    // produceState starts with an empty list and fills it once the portal call returns. It has no
    // keys, so it does not reload while the screen stays composed.
    val tgs by produceState(emptyList<Talkgroup>()) { value = container.portal.channels() }
    var picker by remember { mutableStateOf(false) }
    // Выбор группы снимает приватную цель.
    val row = remember(tgs, c) { ChannelsItemContent(tgs, c, container, { container.radio.clearPrivateTarget() }, active) }
    LazyColumn(Modifier.fillMaxSize()) {
        item {
            Box(Modifier.padding(start = 16.dp, top = 12.dp, bottom = 4.dp)) { Label("Сканирование") }
            // Falls back to "TG n" when the scan number is not among the loaded groups or its name
            // is blank. For example, scanTg 9 before the list loads shows "TG 9".
            val scanName = tgs.firstOrNull { it.number == scanTg }?.name?.ifBlank { null } ?: "TG $scanTg"
            ListRow(
                "Группа сканирования", if (scanTg > 0) scanName else "нет",
                leading = { DIcon(Ic.SCAN, if (scanTg > 0) c.accent else c.tx2) },
                trailing = if (scanTg > 0) { {
                    ContactAction(Ic.CLOSE, c.tx2, "Выключить сканирование") {
                        // The work runs on appScope rather than a composition scope, so it is not
                        // tied to this screen staying composed. The stored scan group is cleared
                        // before scanning is turned off on the radio.
                        container.appScope.launch { clearScanTg(container); container.radio.setScan(false, 0) }
                    }
                } } else null,
            ) { picker = true }
            Divider()
            Box(Modifier.padding(start = 16.dp, top = 12.dp, bottom = 4.dp)) { Label("Группы") }
        }
        // Rows are keyed by talkgroup number, and a lazy list needs its keys to be unique.
        items(tgs.size, ChannelsItemKey({ (it as Talkgroup).number }, tgs), ChannelsItemContentType(ChannelsNoContentType, tgs)) { i ->
            row(this, i)
        }
    }
    // The label mapper returns its first argument unchanged. A pick closes the dialog, stores the
    // group, then turns scanning on for that talkgroup on appScope.
    if (picker) ScanPickerDialog("Группа сканирования", tgs, scanTg, c, { ru, _ -> ru },
        onPick = { tg ->
            picker = false
            container.appScope.launch { applyScanTg(container, tg); container.radio.setScan(true, tg) }
        },
        onDismiss = { picker = false },
    )
}
