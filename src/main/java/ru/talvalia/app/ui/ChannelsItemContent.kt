/*
 * Draws one talkgroup row of a lazy channel list, and is called with an item index rather than an
 * item. Each call takes the group at that index and marks it active when its number equals the tg
 * of the current channel. The active state tints the background and the avatar, and adds a
 * caption. Tapping the row passes the container, the group and its display name to
 * ChannelPickAction, together with onPicked. Since active.value is read during composition, the
 * rows recompose when the active channel changes.
 */
package ru.talvalia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import ru.talvalia.app.AppContainer
import ru.talvalia.app.Channel
import ru.talvalia.app.portal.Talkgroup

// Один пункт списка: выделение активной группы фоном и круглая метка.
internal class ChannelsItemContent(
    private val items: List<Talkgroup>,
    private val c: DmrColors,
    private val container: AppContainer,
    private val onPicked: () -> Unit,
    private val active: State<Channel>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, otherwise this lookup throws.
        val t = items[index]
        val isActive = t.number == active.value.tg
        // A blank name falls back to the number, so group 91 named " " shows "TG 91". The same
        // name is also passed to the pick action.
        val baseName = t.name.ifBlank { "TG ${t.number}" }
        Row(
            Modifier
                .fillMaxWidth()
                .background(if (isActive) c.accent.copy(0.10f) else Color.Transparent)
                .clickable(
                    onClickLabel = "переключиться на группу",
                    onClick = ChannelPickAction(container, t, baseName, onPicked)
                )
                .semantics(mergeDescendants = true) {
                    // Merged semantics let screen readers announce the whole row as one radio
                    // button with its selected state.
                    selected = isActive
                    role = Role.RadioButton
                }
                .padding(horizontal = 16.dp, vertical = 11.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            RadioMark(isActive)
            Spacer(Modifier.width(12.dp))
            AvatarImg(tgLogoUrl(t.number), if (isActive) c.accent else c.tx2, 42.dp, AvatarKind.GROUP)
            Spacer(Modifier.width(12.dp))
            // Weight 1 gives the text column the leftover width, so the trailing TG number stays
            // on screen.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                T(text = baseName, type = Type.bodyStrong, color = c.tx, maxLines = 1)
                // A null or blank description falls back to a generic label.
                T(text = t.description?.takeIf { !it.isBlank() } ?: "Группа", type = Type.small, color = c.tx2, maxLines = 2)
                if (isActive) {
                    T("Слушаю эту группу", type = Type.label, color = c.accent2)
                }
            }
            Spacer(Modifier.width(10.dp))
            T("TG ${t.number}", type = Type.mono, color = c.tx3)
        }
        Divider()
    }
}
