package ru.talvalia.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.talvalia.app.data.CallLogEntry
import ru.talvalia.app.portal.Member

internal class JournalItemContent(
    private val items: List<CallLogEntry>,
    private val membersState: State<Map<Long, Member>>,
    private val heard: MutableState<Map<String, String>>,
    private val tgNames: MutableState<Map<Int, String>>,
    private val c: DmrColors
) {
    /**
     * Renders row i of items, so i must be a valid index into that list.
     */
    @Composable
    fun LazyItemScope.JournalItem(i: Int) {
        val entry = items[i]
        // Outgoing entries always read "Вы" and skip the member and heard lookups.
        val who = if (entry.outgoing) "Вы" else journalNameOf(membersState, heard, entry.who)
        val dst = if (entry.group) {
            // A missing or blank talkgroup name is dropped, so the line reads just "группа 91".
            val n = journalTgNames(tgNames)[entry.dst]?.takeIf { s -> s.isNotBlank() }
            "группа ${entry.dst}" + (n?.let { x -> " $x" } ?: "")
        } else "приват · ${journalNameOf(membersState, heard, entry.dst.toString())}"
        // An avatar appears only for incoming entries whose who parses as a Long and is found in
        // members. Otherwise it is null.
        val avaUrl = if (entry.outgoing) null
        else entry.who.toLongOrNull()?.let { id ->
            journalMembers(membersState)[id]?.let { m -> avatarUrl(m.id, m.avatar_updated_at) }
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically) {
            DIcon(if (entry.outgoing) Ic.MIC else Ic.AIR,
                if (entry.outgoing) c.accent else c.warn, 18.dp)
            Spacer(Modifier.width(10.dp))
            AvatarImg(avaUrl, if (entry.outgoing) c.accent else c.tx2, 38.dp,
                AvatarKind.USER)
            Spacer(Modifier.width(11.dp))
            Column(Modifier.weight(1f)) {
                T(who, Type.bodyStrong, c.tx)
                // The duration suffix appears only when the duration is positive, e.g. " · 12с".
                T("$dst" + (if (entry.durationSec > 0) " · ${entry.durationSec}с" else ""),
                    Type.small, c.tx2)
                // A negative ber means no quality data. Either value above 5 turns the line
                // warn-coloured, e.g. BER 3, LOS 6.
                if (!entry.outgoing && entry.ber >= 0) T(
                    "BER ${entry.ber}%  ·  LOS ${entry.loss}%", Type.small,
                    if (entry.ber <= 5 && entry.loss <= 5) c.tx3 else c.warn
                )
            }
            T(fmtWhen(entry.timeMillis), Type.mono.copy(fontSize = Type.small.fontSize), c.tx3)
        }
        Divider()
    }
}

internal fun journalMembers(membersState: State<Map<Long, Member>>): Map<Long, Member> = membersState.value

internal fun journalTgNames(tgNames: MutableState<Map<Int, String>>): Map<Int, String> = tgNames.value

/** Имя по DMR ID: позывной участника, иначе услышанный в эфире позывной, иначе «ID …». */
internal fun journalNameOf(membersState: State<Map<Long, Member>>, heard: MutableState<Map<String, String>>, id: String): String =
    id.toLongOrNull()?.let { journalMembers(membersState)[it]?.callsign }?.takeIf { it.isNotBlank() }
        ?: heard.value[id]?.takeIf { it.isNotBlank() }
        ?: "ID $id"
