/*
 * Draws one lazy-list row for the member at an index: an avatar, a 12 dp gap, then a label, with a
 * click reporting the member's first DMR id through onPick. Because the id check returns before
 * drawing, a member without a usable id produces an empty item that cannot be picked.
 */
package ru.talvalia.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.talvalia.app.portal.Member

internal class NewMessageSheetItemContent(
    private val items: List<Member>,
    private val onPick: (Int) -> Unit,
    private val c: DmrColors,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val m = items[i]
        // Only the first DMR id counts. An empty list becomes 0, which the check below rejects.
        // toInt keeps only the low 32 bits of the Long.
        val id = (m.dmr_ids.firstOrNull() ?: 0L).toInt()
        // Members without a positive DMR id get no row
        if (id <= 0) return
        // The lambda is keyed on onPick and id, so it is rebuilt only when either changes. This
        // keeps the clickable handler the same across recompositions.
        val onClick = remember(onPick, id) { { onPick(id) } }
        Row(
            Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            AvatarImg(avatarUrl(m.id, m.avatar_updated_at), parseColor(m.avatar_color, c.tx2), 36.dp)
            Spacer(Modifier.width(12.dp))
            // A null or blank callsign falls back to a label such as "ID 12345".
            T((m.callsign?.takeIf { it.isNotBlank() } ?: "ID $id"), Type.bodyStrong, c.tx)
        }
    }
}
