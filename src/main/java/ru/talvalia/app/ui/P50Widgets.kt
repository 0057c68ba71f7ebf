/*
 * Shared pieces of the P50 screens: a time formatter, a row whose highlight follows a selected
 * flag, a list that scrolls to keep the cursor row in view, an empty-state hint, a status bar and
 * the home screen. The status bar and home screen collect the container's radio, channel and
 * member flows as Compose state, so they redraw whenever those flows emit. P50List knows nothing
 * about its data: it hands each index and whether it equals the cursor to the caller's row lambda,
 * which is how the row classes plug in.
 */
package ru.talvalia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.talvalia.app.AppContainer
import ru.talvalia.app.protocol.ConnState
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Время записи: сегодня — «ЧЧ:ММ», иначе ещё и дата. */
internal fun p50Time(ms: Long): String {
    val now = Calendar.getInstance()
    val t = Calendar.getInstance().apply { timeInMillis = ms }
    // Today means the same year and the same day of the year in the default time zone; checking
    // the day alone would also match the same day a year earlier. A record from yesterday at 14:05
    // therefore fails this test and gets the longer pattern.
    val today = now.get(Calendar.YEAR) == t.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) == t.get(Calendar.DAY_OF_YEAR)
    // A new formatter is built on each call with the default locale, so a record from today reads
    // like 09:30, and an older one puts the day and month before the time.
    return SimpleDateFormat(if (today) "HH:mm" else "dd.MM HH:mm", Locale.getDefault()).format(Date(ms))
}

/** Строка списка P50: значок, заголовок и подпись; строка под курсором выделена. */
@Composable
internal fun P50Row(
    ic: Ic, title: String, sub: String?, hl: Boolean,
    titleColor: Color? = null, prefix: Boolean = false,
) {
    val s = dmr()
    Row(
        Modifier.fillMaxWidth().background(if (hl) s.surface2 else Color.Transparent),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 3 dp bar on the left edge and the row background take colour only when hl is set, so
        // unselected rows keep the same layout and are simply transparent.
        Box(Modifier.width(3.dp).height(40.dp).background(if (hl) s.accent else Color.Transparent))
        Spacer(Modifier.width(8.dp))
        DIcon(ic, if (hl) s.accent else s.tx2, 20.dp)
        Spacer(Modifier.width(9.dp))
        // The text column takes all width left after the icon and spacers, and each line is cut to
        // a single line.
        Column(Modifier.weight(1f).padding(vertical = 6.dp)) {
            // prefix ставит перед заголовком знак курсора.
            T((if (prefix) "› " else "") + title, Type.bodyStrong, titleColor ?: s.tx, maxLines = 1)
            // A null sub leaves only the title; the short overload below always passes line2, so
            // its rows always have a second line.
            if (sub != null) T(sub, Type.small, s.tx2, maxLines = 1)
        }
        Spacer(Modifier.width(8.dp))
    }
}

/**
 * Adapter taking the parameter names used by the row classes; it maps them onto the full row with
 * no title colour and no cursor prefix.
 */
@Composable
internal fun P50Row(icon: Ic, title: String, line2: String, selected: Boolean) =
    P50Row(ic = icon, title = title, sub = line2, hl = selected)

/** Список с заголовком; прокручивается так, чтобы строка под курсором была видна. */
@Composable
internal fun P50List(title: String, count: Int, cursor: Int, rowContent: @Composable (Int, Boolean) -> Unit) {
    val s = dmr()
    val state = rememberLazyListState()
    LaunchedEffect(cursor, count) {
        // A cursor outside the list skips scrolling, which covers every cursor when count is 0.
        if (cursor !in 0 until count) return@LaunchedEffect
        val info = state.layoutInfo
        val row = info.visibleItemsInfo.firstOrNull { it.index == cursor }
        // Scrolls only when the cursor row is not laid out at all or sticks out past either edge
        // of the viewport; a fully visible row leaves the list where it is. With rows 2 to 6 on
        // screen and the cursor moved to 7, no visible item has index 7, so the list animates
        // until item 7 is at the top.
        if (row == null || row.offset < info.viewportStartOffset || row.offset + row.size > info.viewportEndOffset)
            state.animateScrollToItem(cursor)
    }
    Column(Modifier.fillMaxSize()) {
        T(title, Type.label, s.tx2, Modifier.padding(horizontal = 11.dp, vertical = 6.dp), maxLines = 1)
        LazyColumn(Modifier.fillMaxSize(), state = state) {
            // Items are just the indices 0 until count, keyed by index; all content comes from
            // rowContent, and only the row equal to the cursor is told it is selected.
            itemsIndexed(List(count) { it }, key = { i, _ -> i }) { i, _ -> rowContent(i, i == cursor) }
        }
    }
}

/** Пустой экран с подсказкой по центру. */
@Composable
internal fun P50Empty(text: String) {
    Box(Modifier.fillMaxSize().padding(14.dp), contentAlignment = Alignment.Center) {
        T(text, Type.body, dmr().tx2, align = TextAlign.Center)
    }
}

/** Имя станции по DMR ID: позывной участника или сам ID. */
@Composable
private fun p50Name(container: AppContainer, id: Int): String {
    // Member lookup is keyed by Long, so the Int DMR ID is widened first; a missing member or
    // blank callsign falls back to the ID text.
    val members by container.membersByDmr.collectAsState()
    return members[id.toLong()]?.callsign?.takeIf { it.isNotBlank() } ?: "ID $id"
}

/** Строка состояния: связь, канал и говорящий. */
@Composable
internal fun P50StatusBar(container: AppContainer) {
    val s = dmr()
    val conn by container.radio.state.collectAsState()
    val channel by container.channel.collectAsState()
    val talker by container.radio.talker.collectAsState()
    // Each connection state maps to a dot colour and a label; any Error shows the same text
    // whatever it carries.
    val (connColor, connText) = when (conn) {
        ConnState.Connected -> s.ok to "На связи"
        ConnState.Connecting -> s.warn to "Подключение…"
        ConnState.Authenticating -> s.warn to "Вход…"
        ConnState.Idle -> s.tx3 to "Нет связи"
        is ConnState.Error -> s.crit to "Ошибка связи"
    }
    Row(
        Modifier.fillMaxWidth().background(s.surface).padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Dot(connColor, 8.dp); Spacer(Modifier.width(6.dp))
        T(connText, Type.small, s.tx2, maxLines = 1)
        Spacer(Modifier.weight(1f))
        // Copying the delegated talker into a local allows the null check to smart-cast it; while
        // someone talks, their name replaces the talkgroup number on the right.
        val t = talker
        if (t != null) {
            DIcon(Ic.VOLUME, s.accent, 14.dp); Spacer(Modifier.width(4.dp))
            T(p50Name(container, t.srcId), Type.small, s.accent, maxLines = 1)
        } else T("TG ${channel.tg}", Type.small, s.tx2, maxLines = 1)
    }
}

/** Главный экран: канал, приватная цель и состояние передачи. */
@Composable
internal fun P50Home(container: AppContainer) {
    val s = dmr()
    val channel by container.channel.collectAsState()
    val target by container.radio.privateTarget.collectAsState()
    val ptt by container.radio.ptt.collectAsState()
    Column(
        Modifier.fillMaxSize().padding(12.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val p = target
        // With a private target set, the target's name and a hint to return to the channel replace
        // the channel name and talkgroup.
        if (p != null) {
            T("Приватный вызов", Type.small, s.warn)
            T(p50Name(container, p), Type.title, s.tx, maxLines = 1)
            T("Зелёная: вернуться в ${channel.name}", Type.small, s.tx2, align = TextAlign.Center)
        } else {
            T(channel.name, Type.title, s.tx, maxLines = 1)
            T("TG ${channel.tg}", Type.small, s.tx2)
        }
        Spacer(Modifier.height(14.dp))
        // While ptt is true the box and its content switch to the accent and onAccent colours and
        // the label changes to the transmitting text.
        Box(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                .background(if (ptt) s.accent else s.surface).padding(10.dp),
            contentAlignment = Alignment.Center,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                DIcon(Ic.MIC, if (ptt) s.onAccent else s.tx2, 18.dp); Spacer(Modifier.width(6.dp))
                T(if (ptt) "Передача" else "PTT: говорить", Type.bodyStrong, if (ptt) s.onAccent else s.tx)
            }
        }
        Spacer(Modifier.height(8.dp))
        T("ОК: меню", Type.small, s.tx3)
    }
}
