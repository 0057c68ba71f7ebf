/*
 * Builds a full-screen, key-driven interface from two pieces: P50Root gathers the theme, font
 * scale, group list, current channel and navigation state, and P50RootContent draws whichever
 * P50Screen is current. On every composition, each screen branch writes its row count into
 * countState and its OK action into okActionState. A P50RootKeyHandler is attached as a preview
 * key listener on the root box and receives the same state holders, so it acts on whatever the
 * visible screen last wrote. The root box must hold focus, which is requested once at start, for
 * key events to reach it at all.
 */
package ru.talvalia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import ru.talvalia.app.AppContainer
import ru.talvalia.app.Channel
import ru.talvalia.app.portal.Member
import ru.talvalia.app.portal.Talkgroup

/**
 * Composable function object that owns none of its state: every holder comes from P50Root. Because
 * of this, values survive when this object is rebuilt and stay shared with the key handler. Each
 * screen branch sets countState and okActionState before the handler can act on OK for that
 * screen.
 */
private class P50RootContent(
    private val colors: DmrColors,
    private val focus: FocusRequester,
    private val channelsState: State<List<Talkgroup>>,
    private val channelState: State<Channel>,
    private val container: AppContainer,
    private val onExit: () -> Unit,
    private val screenState: MutableState<P50Screen>,
    private val countState: MutableIntState,
    private val cursorState: MutableIntState,
    private val okActionState: MutableState<(Int) -> Unit>,
    private val scope: CoroutineScope,
    private val fontState: State<Float>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The delegates make assignments to screen and cursor write straight into the shared
        // holders, so the key handler and the cursor-reset effect in P50Root see the change at
        // once.
        var screen by screenState
        var cursor by cursorState
        val channels by channelsState
        val channel by channelState
        val fontScale by fontState
        // The order of modifiers matters. background is applied before systemBarsPadding, so the
        // colour also fills behind the system bars. focusRequester comes before focusable so the
        // requester is bound to this focus target.
        val modifier = Modifier
                .fillMaxSize()
                .background(colors.bg)
                .systemBarsPadding()
                .focusRequester(focus)
                .focusable()
        // Keyed on the state holder objects, not their values. The handler is built once per set
        // of holders and reads fresh values through them, and it is rebuilt only when container,
        // onExit or a holder object changes.
        val p50KeyHandler = remember(channelsState, channelState, container, onExit) {
            P50RootKeyHandler(
                container = container,
                onExit = onExit,
                screenState = screenState,
                channelsState = channelsState,
                channelState = channelState,
                countState = countState,
                cursorState = cursorState,
                okActionState = okActionState
            )
        }
        // Preview key handling runs before the ordinary key handlers below it, and every screen
        // shares this single listener.
        val keyHandlingModifier = modifier.onPreviewKeyEvent(p50KeyHandler)
        Box(modifier = keyHandlingModifier) {
            Column(modifier = Modifier.fillMaxSize()) {
                // The status bar stays fixed above the screen area on every screen.
                P50StatusBar(
                        container = container,
                )
                // weight(1f) gives the screen area all the height left below the status bar.
                Box(
                        modifier = Modifier
                                .weight(1f)
                                .fillMaxWidth()
                ) {
                    // Only one branch is composed at a time. Leaving a branch discards its
                    // remembered state and cancels its effects, so the update screen's busy flag
                    // and the loaded contacts start again when their screen is reopened.
                    when (screen) {
                        P50Screen.HOME -> {
                            P50Home(
                                    container = container,
                            )
                        }

                        P50Screen.MENU -> {
                            // Each Triple holds an icon, a label and a target screen. Row index i
                            // maps to items[i], so list order sets both display order and where OK
                            // leads. The last entry opens the exit confirmation rather than
                            // exiting.
                            val items = listOf(Triple(Ic.CHANNELS, "Группы", P50Screen.GROUPS), Triple(Ic.CONTACTS, "Контакты", P50Screen.CONTACTS), Triple(Ic.MAIL, "Сообщения", P50Screen.MESSAGES), Triple(Ic.HISTORY, "Журнал вызовов", P50Screen.JOURNAL), Triple(Ic.GEAR, "Настройки", P50Screen.SETTINGS), Triple(Ic.UPDATE, "Обновление", P50Screen.UPDATE), Triple(Ic.INFO, "О приложении", P50Screen.ABOUT), Triple(Ic.LOGOUT, "Выход", P50Screen.EXIT))
                            // The key handler receives this count; with the eight entries here it
                            // is 8.
                            countState.intValue = items.size
                            // OK switches screens. That new screen value also fires the
                            // cursor-reset effect in P50Root, so the next screen opens at row 0.
                            val onOk = remember(
                                    items
                            ) { { i: kotlin.Int -> screen = items[i].third } }
                            okActionState.value = onOk
                            P50List(
                                    title = "Меню",
                                    count = items.size,
                                    cursor = cursor,
                                    rowContent = p50ItemRow(items, colors)
                            )
                        }

                        P50Screen.GROUPS -> {
                            val items = channels
                            countState.intValue = items.size
                            // The lookup uses getOrNull, so an index outside the list does
                            // nothing. A blank name becomes "TG" plus the number; for example,
                            // group 2501 with a blank name is stored as "TG 2501". The lambda
                            // reads channels when it runs, not when it was remembered.
                            val onOk =
                                    remember(items, container) { { i: kotlin.Int ->
                                        val group = channels.getOrNull(i)
                                        if (group != null) {
                                            val number = group.number
                                            val name = group.name
                                            container.setChannel(
                                                    Channel(number,
                                                        if (name.isBlank()) {
                                                            "TG ${group.number}"
                                                        } else name)
                                            )
                                            // Switching group drops any private target set earlier
                                            // from contacts or the journal, then the screen
                                            // returns home.
                                            container.radio.clearPrivateTarget()
                                            screen = P50Screen.HOME
                                        }
                                    } }
                            okActionState.value = onOk
                            // Put the cursor on the current channel whenever the group list changes
                            LaunchedEffect(channels) {
                                // An empty list forces row 0. If the current talkgroup is absent
                                // from a loaded list, the cursor keeps its value, which is 0 right
                                // after entering the screen.
                                if (
                                        channels.isEmpty()
                                ) {
                                    cursor = 0
                                }else {
                                    // Matches group number against channel.tg. With groups
                                    // numbered 91, 2501 and 2502 and a current tg of 2501, the
                                    // cursor becomes 1. The effect is keyed on channels only, so
                                    // changing the channel does not rerun it.
                                    val indexOfFirst = channels.indexOfFirst { it.number == channel.tg }
                                    if (
                                            indexOfFirst >= 0
                                    ) {
                                        cursor = indexOfFirst
                                    }
                                }
                            }
                            // While the list is empty, the count is 0 and the loading message
                            // replaces the list.
                            if (
                                    channels.isEmpty()
                            ) {
                                P50Empty(
                                        text = "Группы загружаются…"
                                )
                            }else {
                                P50List(
                                        title = "Группы",
                                        count = channels.size,
                                        cursor = cursor,
                                        rowContent = p50ChannelRow(channelsState, channelState)
                                )
                            }
                        }

                        P50Screen.CONTACTS -> {
                            // loadMembers runs in the producer scope when this branch enters
                            // composition and again each time the screen is reopened. members
                            // stays the empty initial list until a value is produced.
                            val membersState = produceState(
                                    initialValue = emptyList<Member>()
                            ) {
                                loadMembers(container)
                            }
                            val members by membersState
                            val items = members
                            countState.intValue = items.size
                            val onOk = remember(items, container) { { i: kotlin.Int ->
                                val member = members.getOrNull(i)
                                if (member != null) {
                                    // The call target is the member's first DMR id, parsed to Int;
                                    // after setting it, the screen returns home.
                                    container.radio.setPrivateTarget(member.dmr_ids.first().toInt())
                                    screen = P50Screen.HOME
                                }
                            } }
                            okActionState.value = onOk
                            if (
                                    members.isEmpty()
                            ) {
                                P50Empty(
                                        text = "Контакты загружаются…"
                                )
                            }else {
                                P50List(
                                        title = "Контакты (ОК: приватный вызов)",
                                        count = members.size,
                                        cursor = cursor,
                                        rowContent = p50MemberRow(colors, membersState)
                                )
                            }
                        }

                        P50Screen.MESSAGES -> {
                            // Sorted newest first by timeMillis and capped at 50. For example,
                            // times 100, 300 and 200 become 300, 200, 100. The initial empty list
                            // shows the empty-state text until the store emits.
                            val messages =
                                            container.store.smsLog.collectAsState(initial = emptyList()).value.sortedWith { a, b -> b.timeMillis.compareTo(a.timeMillis) }.take(50)
                            countState.intValue = messages.size
                            // A no-op is still installed so the handler from the previous screen
                            // cannot fire here.
                            val onOk =
                                            remember { { _: kotlin.Int -> } }
                            okActionState.value = onOk
                            if (
                                    messages.isEmpty()
                            ) {
                                P50Empty(
                                        text = "Сообщений нет. Отвечать удобно с телефона или из кабинета."
                                )
                            }else {
                                P50List(
                                        title = "Сообщения",
                                        count = messages.size,
                                        cursor = cursor,
                                        rowContent = p50SmsRow(messages)
                                )
                            }
                        }

                        P50Screen.JOURNAL -> {
                                  // Same newest-first ordering as messages, capped at 60 entries.
                                  val calls = container.store.callLog.collectAsState(initial = emptyList()).value.sortedWith { a, b -> b.timeMillis.compareTo(a.timeMillis) }.take(60)
                                 // The DMR-to-member map is passed to the rows as a state; the OK
                                 // action does not use it.
                                 val membersByDmr = container.membersByDmr.collectAsState()
                            countState.intValue = calls.size
                          // who is parsed with toIntOrNull, so a non-numeric or missing entry
                          // gives null and OK does nothing.
                          val onOk = remember(calls, container) { { i: kotlin.Int ->
                                        val dmr = calls.getOrNull(i)?.who?.toIntOrNull()
                                        // Only incoming private calls can be called back
                                        if (dmr != null && !calls[i].outgoing && !calls[i].group) {
                                            container.radio.setPrivateTarget(dmr)
                                            screen = P50Screen.HOME
                                        }
                                  } }
                            okActionState.value = onOk
                            if (
                                    calls.isEmpty()
                            ) {
                                P50Empty(
                                        text = "Вызовов ещё не было"
                                )
                            }else {
                                P50List(
                                        title = "Журнал",
                                        count = calls.size,
                                        cursor = cursor,
                                        rowContent = { i: kotlin.Int, focused: Boolean ->
                                            P50CallLogRow(calls, membersByDmr).invoke(i, focused)
                                        }
                                )
                            }
                        }

                        P50Screen.SETTINGS -> {
                            // Mode defaults to "dark" until the store emits, and any value other
                            // than "light" is shown and toggled as dark.
                            val darkMode = container.store.mode.collectAsState(initial = "dark").value
                            val normalizeRx =
                                            container.store.rxNormalize.collectAsState(initial = true).value
                            // Three rows in fixed order: index 0 is the theme, 1 is volume
                            // levelling and anything else is the font. Font labels use thresholds:
                            // 1.0 gets the plain label, 1.3 passes 1.15 for the middle one, and
                            // 1.6 passes 1.35 for the top one.
                            val items = listOf("Оформление" to if (darkMode == "light") "светлое" else "тёмное", "Выравнивание громкости" to if (normalizeRx) "включено" else "выключено", "Размер шрифта" to when {
                                        fontScale >= 1.35f -> "очень крупный"
                                        fontScale >= 1.15f -> "крупный"
                                    else -> "обычный"
                                })
                            countState.intValue = items.size
                            // Keyed on the current values, so each toggle inverts the value seen
                            // at the last composition. Writes launch in the scope from P50Root, so
                            // they finish even if this screen is left.
                            val onOk: (Int) -> Unit = remember(scope, container, darkMode, normalizeRx, fontScale) { { i: kotlin.Int ->
                                when (i) {
                                        0 -> scope.launch { container.store.setMode(if (darkMode == "light") "dark" else "light") }
                                        1 -> scope.launch { container.store.setRxNormalize(!normalizeRx) }
                                        else -> {
                                            val scales = listOf(1f, 1.3f, 1.6f)
                                            // Moves to the first preset above the current scale
                                            // plus 0.01, wrapping to the first when none is
                                            // larger. So 1.0 goes to 1.3, 1.3 to 1.6 and 1.6 back
                                            // to 1.0. An off-preset value such as 1.2 goes to 1.3,
                                            // and 1.305 skips to 1.6.
                                            scope.launch { container.store.setP50Font(scales[(scales.indexOfFirst { it > fontScale + 0.01f }.takeIf { it >= 0 } ?: 0)]) }
                                        }
                                } } }
                            okActionState.value = onOk
                            P50List(
                                    title = "Настройки (ОК переключает)",
                                    count = items.size,
                                    cursor = cursor,
                                    rowContent = { i: kotlin.Int, focused: Boolean ->
                                        P50SettingsRow(items).invoke(i, focused)
                                    }
                            )
                        }

                        P50Screen.UPDATE -> {
                                // A single row gives OK a target on this screen.
                                countState.intValue = 1
                                val u by container.updateInfo.collectAsState()
                                val dl by container.updateDl.collectAsState()
                                val apk by container.downloadedApk.collectAsState()
                                // The holder itself is passed to p50RootCheckUpdate so that
                                // routine can write it. The text shows the checking message while
                                // it is true.
                                val checkingState = remember { mutableStateOf(true) }
                                val checking by checkingState
                                var busy by remember { mutableStateOf(false) }
                                var failed by remember { mutableStateOf(false) }
                                // Keyed on Unit, so it runs once each time the update screen is
                                // entered.
                                LaunchedEffect(Unit) {
                                        p50RootCheckUpdate(container, checkingState)
                                }
                                // OK priority: a downloaded file is installed first. Otherwise, if
                                // an update is known and no download is running, a download
                                // starts, and a null result from downloadUpdate sets failed. In
                                // every other case OK does nothing.
                                val onOk: (Int) -> Unit = remember(apk, container, u, scope) { { _: kotlin.Int ->
                                        val file = apk
                                        if (file != null) {
                                                container.installUpdate(file)
                                        } else if (u != null && !busy) {
                                                scope.launch {
                                                        busy = true
                                                        failed = false
                                                        if (container.downloadUpdate()
                                                                        == null
                                                        ) {
                                                                failed = true
                                                        }
                                                        busy = false
                                                }
                                        }
                                } }
                                okActionState.value = onOk
                                Column(
                                        modifier = Modifier
                                                .fillMaxSize()
                                                .padding(12.dp)
                                ) {
                                        T("Обновление", type = Type.title, color = colors.tx)
                                        Spacer(Modifier.height(4.dp))
                                        T(
                                                "Установлена 1.5.7",
                                                type = Type.small,
                                                color = colors.tx2
                                        )
                                        Spacer(Modifier.height(10.dp))
                                        // The first matching branch wins: checking, then a ready
                                        // file, then progress, then failure, then an available
                                        // version. Progress uses integer division; 512 read of
                                        // 2048 gives 25%, and a total of 0 falls back to the plain
                                        // loading text, which also avoids dividing by zero.
                                        T(
                                                text = when {
                                                        checking -> "Проверяю…"
                                                        apk != null -> "Загружено. ОК: установить"
                                                        busy && dl != null && dl!!.total > 0 -> "Загрузка ${dl!!.read * 100 / dl!!.total}%"
                                                        busy -> "Загрузка…"
                                                        failed -> "Не удалось скачать. ОК: повторить"
                                                        u != null -> "Есть версия ${u!!.versionName}. ОК: скачать"
                                                        else -> "Установлена последняя версия"
                                                },
                                                type = Type.body,
                                                color = colors.tx
                                        )
                                }
                            }

                        P50Screen.ABOUT -> {
                                        // No selectable rows here, so the count is 0 and OK is a
                                        // no-op.
                                        countState.intValue = 0
                                        val onOk = remember { { _: kotlin.Int -> } }
                                okActionState.value = onOk
                                // user is null until the portal emits, and the callsign and DMR ID
                                // then show as empty text.
                                val user by container.portal.user.collectAsState(initial = null)
                                Column(
                                        modifier = Modifier
                                                .fillMaxSize()
                                                .padding(12.dp)
                                ) {
                                        T("TalvaLia для Hytera P50", type = Type.title, color = colors.tx)
                                        Spacer(Modifier.height(4.dp))
                                        T(
                                                "Версия 1.5.7",
                                                type = Type.small,
                                                color = colors.tx2
                                        )
                                        Spacer(Modifier.height(8.dp))
                                        T(
                                                "${user?.callsign ?: ""}  DMR ID ${user?.dmr_id ?: ""}",
                                                type = Type.mono,
                                                color = colors.tx
                                        )
                                        Spacer(Modifier.height(10.dp))
                                        T(
                                                "PTT: передача. Колесо: группа. ОК: меню. Влево: назад. Верхняя боковая: ответить тому, кто звал вас. Зелёная: вернуться в группу.",
                                                type = Type.small,
                                                color = colors.tx2
                                        )
                                }
                            }

                        // Only the confirmation is drawn in this branch; it writes neither a row
                        // count nor an OK action.
                        P50Screen.EXIT -> {
                                Column(
                                        modifier = Modifier
                                                .fillMaxSize()
                                                .padding(14.dp),
                                        verticalArrangement = Arrangement.Center
                                ) {
                                        T("Закрыть TalvaLia?", type = Type.h2, color = colors.tx)
                                        Spacer(Modifier.height(6.dp))
                                        T(
                                                "Связь отключится, приложение не будет работать в фоне до следующего запуска.",
                                                type = Type.small,
                                                color = colors.tx2
                                        )
                                        Spacer(Modifier.height(14.dp))
                                        Box(
                                                modifier = Modifier
                                                        .fillMaxWidth()
                                                        .clip(RoundedCornerShape(8.dp))
                                                        .background(colors.crit)
                                                        .padding(10.dp), contentAlignment = Alignment.Center
                                        ) {
                                                T(
                                                        "ОК: выйти",
                                                        type = Type.bodyStrong,
                                                        color = colors.onAccent
                                                )
                                        }
                                        Spacer(Modifier.height(8.dp))
                                        T(
                                                "Влево: отмена",
                                                modifier = Modifier.fillMaxWidth(),
                                                type = Type.small,
                                                color = colors.tx3,
                                                align = TextAlign.Center
                                        )
                                }
                            }
                    }
                }
            }
        }
    }
}

/**
 * Корень интерфейса P50: тема из настроек, масштаб шрифта и состояние навигации, которое
 * [P50RootContent] и его обработчик клавиш читают и пишут. [onExit] вызывается по ОК на экране выхода.
 */
@Composable
fun P50Root(container: AppContainer, onExit: () -> Unit) {
    // Remembered so the same requester is attached by the content modifier and targeted by the
    // focus request below.
    val focus = remember { FocusRequester() }
    // Группы перечитываются при каждой смене входа в портал.
    val channelsState = produceState(emptyList<Talkgroup>(), container) {
        // Each portalToken emission fetches the groups again and replaces the list. The previous
        // list stays visible while a fetch is running, and a new container restarts the producer.
        container.store.portalToken.collect { value = container.portal.channels() }
    }
    val channelState = container.channel.collectAsState()
    // Navigation starts on the home screen with count 0, cursor 0 and a no-op OK action.
    val screenState = remember { mutableStateOf(P50Screen.HOME) }
    val countState = remember { mutableIntStateOf(0) }
    val cursorState = remember { mutableIntStateOf(0) }
    val okActionState = remember { mutableStateOf<(Int) -> Unit>({}) }
    // The scope is tied to P50Root's composition, so writes launched from the settings and update
    // screens outlive those screens.
    val scope = rememberCoroutineScope()
    // The font scale is 1f until the store emits the saved value.
    val fontState = container.store.p50Font.collectAsState(initial = 1f)
    val mode by container.store.mode.collectAsState(initial = "dark")
    // Каждый экран открывается с первой строки; список групп затем ставит курсор на текущий канал.
    LaunchedEffect(screenState.value) { cursorState.intValue = 0 }
    // Runs once after the first composition so the focusable root box receives key events.
    LaunchedEffect(Unit) { focus.requestFocus() }
    val d = LocalDensity.current
    TalvaliaTheme(if (mode == "light") "light" else "dark") {
        // Only the font scale is multiplied; density is unchanged, so dp sizes stay the same. For
        // example, a system scale of 1.1 with a stored 1.3 gives 1.43 for sp text.
        CompositionLocalProvider(LocalDensity provides Density(d.density, d.fontScale * fontState.value)) {
            // A new content object is built and invoked on each recomposition; all its state lives
            // in the holders, so nothing is lost.
            P50RootContent(dmr(), focus, channelsState, channelState, container, onExit, screenState,
                countState, cursorState, okActionState, scope, fontState)()
        }
    }
}
