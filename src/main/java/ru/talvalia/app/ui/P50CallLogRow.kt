/*
 * Shows one call-log entry as a P50Row, titled from the caller's member record, which is looked up
 * in the shared members map.
 */
package ru.talvalia.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import ru.talvalia.app.data.CallLogEntry
import ru.talvalia.app.portal.Member

internal class P50CallLogRow(
    private val items: List<CallLogEntry>,
    private val membersState: State<Map<Long, Member>>,
) {
    @Composable
    fun invoke(i: Int, selected: Boolean) {
        val t = items[i]
        // A `who` that is not numeric falls back to key 0.
        val m = p50RootMembers(membersState)[t.who.toLongOrNull() ?: 0L]
        // Outgoing calls get a fixed title. Incoming calls show the member's non-blank callsign,
        // or else "ID " plus the raw `who`.
        P50Row(
            icon = if (t.outgoing) Ic.MIC else Ic.VOLUME,
            title = if (t.outgoing) "\u0412\u044b"
            else m?.callsign?.takeIf { it.isNotBlank() } ?: "ID ${t.who}",
            line2 = "${if (t.group) "TG ${t.dst}" else "\u043f\u0440\u0438\u0432\u0430\u0442"}, ${p50Time(t.timeMillis)}",
            selected = selected,
        )
    }
}
