/*
 * Draws the main screen's bottom tab bar from a fixed list of seven title and icon pairs. The
 * caller owns the selected index and gets the tapped tab's position in TABS through onSelect, so
 * the bar keeps no state of its own.
 */
package ru.talvalia.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import ru.talvalia.app.ui.DIcon
import ru.talvalia.app.ui.Ic
import ru.talvalia.app.ui.T
import ru.talvalia.app.ui.Type
import ru.talvalia.app.ui.a11yButton
import ru.talvalia.app.ui.dmr

/** Вкладка: заголовок и иконка. */
private data class Tab(val title: String, val icon: Ic)

/** Вкладки главного экрана, по порядку номеров. */
private val TABS = listOf(
    Tab("Эфир", Ic.AIR), Tab("Каналы", Ic.CHANNELS), Tab("Сообщения", Ic.GROUPS), Tab("Контакты", Ic.CONTACTS),
    Tab("Журнал", Ic.HISTORY), Tab("Карта", Ic.MAP), Tab("Профиль", Ic.PROFILE),
)

/** Нижняя панель вкладок главного экрана. */
@Composable
internal fun TabBar(selected: Int, onSelect: (Int) -> Unit) {
    val s = dmr()
    Row(Modifier.fillMaxWidth().background(s.surface).padding(vertical = 6.dp)) {
        TABS.forEachIndexed { i, t ->
            val color = if (i == selected) s.accent else s.tx3
            // weight(1f) splits the width equally among the seven tabs, and the semantics block
            // reports the selected state alongside the Tab role.
            Column(
                Modifier.weight(1f).a11yButton(t.title, Role.Tab).semantics { this.selected = i == selected }
                    .clickable { onSelect(i) }.padding(vertical = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                DIcon(t.icon, color, 22.dp)
                // The label is scaled to 0.8 of Type.label, so 15sp would become 12sp, and kept to
                // one line.
                T(t.title, Type.label.copy(fontSize = Type.label.fontSize * 0.8f), color, maxLines = 1)
            }
        }
    }
}
