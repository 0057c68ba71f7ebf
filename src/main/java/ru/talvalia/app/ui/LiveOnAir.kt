/*
 * Lists three sources in one column: who is on air now, recent calls from the live stream, and
 * last-heard entries from the portal. The stream lists come from flows on container.live. The
 * portal list reloads through produceState each time the recent list changes.
 */
package ru.talvalia.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.Instant
import ru.talvalia.app.AppContainer
import ru.talvalia.app.portal.LastHeard

/** Живой эфир: кто говорит сейчас (стрим портала), недавние вызовы из стрима и последние слышанные. */
@Composable
fun LiveOnAir(container: AppContainer) {
    val c = dmr()
    val onair by container.live.onair.collectAsState()
    val recent by container.live.recent.collectAsState()
    // Последние слышанные с портала; перечитываются, когда кончается вызов.
    val heard by produceState(emptyList<LastHeard>(), recent) { value = container.portal.recents() }
    // Stream entries call this with the default, so they always read as TG. Only portal entries
    // pass a group flag.
    fun to(dst: Long, group: Boolean = true) = if (group) "TG $dst" else "приват $dst"
    Column {
        Column(Modifier.padding(start = 16.dp, top = 12.dp, bottom = 4.dp)) { Label("В эфире") }
        if (onair.isEmpty()) T("Сейчас никто не говорит", Type.small, c.tx3, Modifier.padding(horizontal = 16.dp, vertical = 6.dp))
        onair.forEach { o ->
            ListRow(o.callsign ?: "ID ${o.src}", "${to(o.dst)} · с ${fmtWhen(o.startedAt)}",
                leading = { DIcon(Ic.MIC, c.crit, 22.dp) }) {}
        }
        Column(Modifier.padding(start = 16.dp, top = 12.dp, bottom = 4.dp)) { Label("Недавние") }
        recent.forEach { r ->
            ListRow(r.callsign ?: "ID ${r.src}", "${to(r.dst)} · ${r.durationSec}с · ${fmtWhen(r.endedAt)}",
                leading = { DIcon(Ic.AIR, c.accent, 22.dp) }) {}
        }
        heard.forEach { h ->
            val at = runCatching { fmtWhen(Instant.parse(h.started_at).toEpochMilli()) }.getOrDefault("")
            // A call_type of "group" shows a TG, and any other value shows as private.
            ListRow(h.callsign ?: "ID ${h.src_id}", "${to(h.dst_id, h.call_type == "group")} · ${h.duration_ms / 1000}с · $at",
                leading = { DIcon(Ic.HISTORY, c.tx2, 22.dp) }) {}
        }
    }
}
