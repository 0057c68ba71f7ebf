/*
 * Draws one contact row for the member at the given index. It shows the avatar, a display
 * callsign, a joined status line and an online dot. Message and private-call actions appear only
 * when the member's first DMR ID is positive, and a divider follows the row.
 */
package ru.talvalia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import ru.talvalia.app.portal.Member

// строка контакта: аватар, позывной, имя · местоположение · когда был онлайн,
// точка статуса и действия — написать / вызвать (только при известном DMR ID).
@Composable internal fun LazyItemScope.ContactItem(items: List<Member>, idx: Int, c: DmrColors, onMessage: (Int) -> Unit, onPrivate: (Int) -> Unit) {
    val o = items[idx]
    // Only the first DMR ID is used; an empty list gives 0, which hides both actions below.
    val dmr = o.dmr_ids.firstOrNull()?.toInt() ?: 0
    // A null or blank callsign falls back to the ID, e.g. "ID 2501234", or "ID 0" when no ID
    // exists.
    val call = o.callsign?.takeIf { it.isNotBlank() } ?: "ID $dmr"
    Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 8.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        AvatarImg(avatarUrl(o.id, o.avatar_updated_at), parseColor(o.avatar_color, c.tx2), 42.dp)
        Spacer(Modifier.width(12.dp))
        // Merging descendants lets accessibility services read the callsign and status line as one
        // node carrying the online-state properties.
        Column(Modifier.weight(1f).semantics(mergeDescendants = true, properties = OnlineStateSemantics(o))) {
            T(call, Type.mono.copy(fontSize = Type.body.fontSize), c.tx)
            // Null or blank name and location, and a null last-seen label, are dropped before
            // joining with " · ".
            val tail = listOfNotNull(o.name?.takeIf { it.isNotBlank() }, o.location?.takeIf { it.isNotBlank() }, lastSeenLabel(o)).joinToString(" · ")
            // When every part was dropped, the row reads "офлайн".
            T(tail.ifBlank { "офлайн" }, Type.small, c.tx2)
        }
        Dot(if (o.online) c.ok else c.tx3, 9.dp)
        if (dmr > 0) {
            ContactAction(Ic.MAIL, c.tx2, "Написать $call", MessageClick(onMessage, dmr))
            ContactAction(Ic.MIC, c.accent, "Приватный вызов $call", PrivateClick(onPrivate, dmr))
        }
    }
    Divider()
}
