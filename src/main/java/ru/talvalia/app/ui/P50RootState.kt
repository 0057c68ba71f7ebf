package ru.talvalia.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import ru.talvalia.app.AppContainer
import ru.talvalia.app.Channel
import ru.talvalia.app.portal.Member
import ru.talvalia.app.portal.Talkgroup

// Чтение и запись состояния корня P50 (экран, курсор, число строк, действие ОК и настройки).
internal fun p50RootScreen(screen: State<P50Screen>): P50Screen = screen.value
internal fun p50RootGo(screen: MutableState<P50Screen>, to: P50Screen) { screen.value = to }
internal fun p50RootCount(count: MutableIntState): Int = count.intValue
internal fun p50RootCursor(cursor: MutableIntState): Int = cursor.intValue
internal fun p50RootSetCursor(cursor: MutableIntState, value: Int) { cursor.intValue = value }
internal fun p50RootOkAction(okAction: State<(Int) -> Unit>): (Int) -> Unit = okAction.value
internal fun p50RootMode(mode: State<String>): String = mode.value
internal fun p50RootNorm(norm: State<Boolean>): Boolean = norm.value
internal fun p50RootFontK(fontK: State<Float>): Float = fontK.value
internal fun p50RootMembers(members: State<Map<Long, Member>>): Map<Long, Member> = members.value
internal fun p50RootSetChecking(checking: MutableState<Boolean>, value: Boolean) { checking.value = value }

/** Выбор группы: канал, групповая цель передачи, возврат на главный экран. */
internal fun p50RootPickGroup(container: AppContainer, tg: Talkgroup) {
    container.setChannel(Channel(tg.number, tg.name.ifBlank { "TG ${tg.number}" }))
    container.radio.clearPrivateTarget()
}

/** Колесо на главном экране: соседняя группа списка по кругу. */
internal fun p50RootCycleGroup(
    container: AppContainer,
    channels: State<List<Talkgroup>>,
    channel: State<Channel?>,
    step: Int,
) {
    val list = channels.value
    if (list.isEmpty()) return
    val cur = list.indexOfFirst { it.number == channel.value?.tg }
    // Текущего канала нет в списке: берётся первая группа.
    p50RootPickGroup(container, list[if (cur < 0) 0 else (cur + step).mod(list.size)])
}

/** ОК на строке i: в списке групп выбирает группу, на других экранах выполняет их действие. */
internal fun p50RootHandleIndex(
    container: AppContainer,
    scope: CoroutineScope,
    channels: State<List<Talkgroup>>,
    channel: State<Channel?>,
    screen: MutableState<P50Screen>,
    okAction: MutableState<(Int) -> Unit>,
    i: Int,
) {
    if (p50RootScreen(screen) != P50Screen.GROUPS) p50RootOkAction(okAction).invoke(i)
    else channels.value.getOrNull(i)?.let { p50RootPickGroup(container, it); p50RootGo(screen, P50Screen.HOME) }
}
