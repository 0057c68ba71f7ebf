package ru.talvalia.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import ru.talvalia.app.portal.Member

/** Строка контакта. */
internal fun p50MemberRow(
    c: DmrColors,
    members: State<List<Member>>,
): @Composable (Int, Boolean) -> Unit = { i, hl ->
    val m = members.value[i]; val id = m.dmr_ids.first()
    P50Row(Ic.PROFILE, m.callsign?.takeIf { it.isNotBlank() } ?: "ID $id",
        (if (m.online) "в сети, " else "") + "ID $id", hl = hl,
        titleColor = if (m.online) c.ok else null)
}
