/*
 * Switches between a thread list and an open thread through one state holder of a (group flag,
 * number) pair, where null means the list. A chat id in pendingChat opens that private thread and
 * is then cleared. Members refresh and voicemail syncs once on entry. The list groups the SMS log
 * by thread key and shows each thread's newest entry with an unread count, plus a sheet for
 * starting a private chat. The thread view filters the log to one chat, marks it read, holds back
 * its notifications while open, plays voice messages and sends SMS in private chats only.
 */
package ru.talvalia.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.talvalia.app.AppContainer
import ru.talvalia.app.data.SmsLogEntry
import ru.talvalia.app.notify.SmsNotifier
import ru.talvalia.app.portal.Member
import ru.talvalia.app.protocol.ConnState

/**
 * Сообщения: переписки из журнала SMS (новые сверху, с числом непрочитанных) или открытая переписка.
 * Чат из уведомления ([AppContainer.pendingChat]) открывается сразу.
 */
@Composable
fun MessagesScreen(container: AppContainer) {
    // Uses plain remember, not rememberSaveable, so an open thread is not restored after a
    // configuration change and the list shows instead.
    val open = remember { mutableStateOf<Pair<Boolean, Int>?>(null) }
    val pending by container.pendingChat.collectAsState()
    LaunchedEffect(pending) {
        // Clearing pendingChat after opening stops the same id from reopening the thread later. A
        // chat from pendingChat always opens as private, with the group flag false.
        pending?.let { setMessagesOpen(open, false to it); container.pendingChat.value = null }
    }
    // Keyed on Unit, so this runs once when the screen enters composition.
    LaunchedEffect(Unit) {
        container.refreshMembers()
        container.portal.syncVoicemail()
    }
    val log by container.store.smsLog.collectAsState(initial = emptyList())
    val members by container.membersByDmr.collectAsState()
    val chat = open.value
    // The thread view gets a back callback that resets the holder to null.
    if (chat == null) MessagesList(log, members, open)
    else ThreadView(container, log, members, chat) { setMessagesOpen(open, null) }
}

/**
 * Groups show as "TG n". Private chats use the member's callsign and fall back to "ID n" when the
 * member is missing or the callsign is blank.
 */
private fun chatTitle(members: Map<Long, Member>, group: Boolean, dst: Int): String =
    if (group) "TG $dst" else members[dst.toLong()]?.callsign?.takeIf { it.isNotBlank() } ?: "ID $dst"

/**
 * Outgoing entries get a "Вы: " prefix. Voice entries show their transcript, or nothing after the
 * label when there is none.
 */
private fun preview(m: SmsLogEntry): String =
    (if (m.outgoing) "Вы: " else "") + if (m.kind == "voice") "Голосовое: " + m.transcript.orEmpty() else m.text

@Composable
private fun MessagesList(log: List<SmsLogEntry>, members: Map<Long, Member>, open: MutableState<Pair<Boolean, Int>?>) {
    val s = dmr()
    var sheet by remember { mutableStateOf(false) }
    // threadKey splits the log into threads. byThread is also used below to count unread entries
    // per thread.
    val byThread = log.groupBy { it.threadKey() }
    // Keeps the newest entry of each thread, newest thread first. maxBy never sees an empty list,
    // because groupBy only creates non-empty groups.
    val threads = byThread.values.map { t -> t.maxBy { it.timeMillis } }.sortedByDescending { it.timeMillis }
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 6.dp, bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                T("Сообщения", Type.h2, s.tx, Modifier.weight(1f))
                ContactAction(Ic.SEND, s.accent, "Новое сообщение") { sheet = true }
            }
            Divider()
            if (threads.isEmpty()) {
                T("Сообщений нет", Type.body, s.tx2, Modifier.fillMaxWidth().padding(24.dp), align = androidx.compose.ui.text.style.TextAlign.Center)
            }
            LazyColumn(Modifier.weight(1f)) {
                items(threads.size, key = MessageKeyFunction({ it.threadKey() }, threads),
                    contentType = MessageContentTypeFunction({ it.group }, threads)) { i ->
                    val m = threads[i]
                    // Counts incoming unread entries across the whole thread, not just the entry
                    // shown.
                    val unread = byThread[m.threadKey()].orEmpty().count { !it.read && !it.outgoing }
                    Row(
                        Modifier.fillMaxWidth().clickable(onClick = MessageOpenAction(m, open))
                            .semantics(mergeDescendants = true, properties = UnreadDescription(unread))
                            .padding(horizontal = 16.dp, vertical = 11.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The member lookup uses m.dst. Group threads use the talkgroup logo
                        // instead, but the avatar colour still comes from this lookup and defaults
                        // to the accent colour.
                        val mem = members[m.dst.toLong()]
                        AvatarImg(if (m.group) tgLogoUrl(m.dst) else avatarUrl(mem?.id, mem?.avatar_updated_at),
                            parseColor(mem?.avatar_color, s.accent), 44.dp, if (m.group) AvatarKind.GROUP else AvatarKind.USER)
                        Spacer(Modifier.width(13.dp))
                        Column(Modifier.weight(1f)) {
                            T(chatTitle(members, m.group, m.dst), Type.bodyStrong, s.tx, maxLines = 1)
                            T(preview(m), Type.small, s.tx2, maxLines = 1)
                        }
                        Spacer(Modifier.width(10.dp))
                        Column(horizontalAlignment = Alignment.End) {
                            T(fmtWhen(m.timeMillis), Type.label, s.tx3)
                            // The badge is drawn only when there is at least one unread entry.
                            if (unread > 0) {
                                Box(Modifier.padding(top = 4.dp).heightIn(min = 20.dp).widthIn(min = 20.dp).clip(CircleShape).background(s.accent)
                                    .padding(horizontal = 6.dp), contentAlignment = Alignment.Center) {
                                    T("$unread", Type.label, s.onAccent)
                                }
                            }
                        }
                    }
                    Divider()
                }
            }
        }
        // Picking a member closes the sheet and opens a private thread with that id.
        if (sheet) NewMessageSheet(members, { id -> sheet = false; setMessagesOpen(open, false to id) }) { sheet = false }
    }
}

/** Новое сообщение: участники с DMR ID; выбор открывает переписку с ним. */
@Composable
private fun NewMessageSheet(members: Map<Long, Member>, onPick: (Int) -> Unit, onClose: () -> Unit) {
    val s = dmr()
    // distinctBy id leaves one entry per member even if the member sits under more than one DMR
    // key. A missing callsign sorts as an empty string, so those members come first.
    val list = members.values.distinctBy { it.id }.sortedBy { it.callsign.orEmpty() }
    val row = remember(list, onPick, s) { NewMessageSheetItemContent(list, onPick, s) }
    // System back, a tap on the dimmed backdrop and the close button all call onClose.
    BackHandler(onBack = onClose)
    Box(Modifier.fillMaxSize().background(s.scrim).clickable(onClick = onClose)) {
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().heightIn(max = 460.dp)
                .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)).background(s.surface)
                .clickable(enabled = false) {}.padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                T("Новое сообщение", Type.title, s.tx, Modifier.weight(1f))
                ContactAction(Ic.CLOSE, s.tx2, "Закрыть", onClose)
            }
            if (list.isEmpty()) T("Нет участников с DMR ID", Type.body, s.tx2, Modifier.padding(vertical = 12.dp))
            LazyColumn {
                // No key is given, so rows are identified by position, and every row has the
                // content type "member".
                items(list.size, contentType = NewMessageSheetContentType({ "member" }, list)) { i -> row(this, i) }
            }
        }
    }
}

/** Переписка: записи по времени, отправка SMS, удаление, прослушивание голосовых. */
@Composable
private fun ThreadView(container: AppContainer, log: List<SmsLogEntry>, members: Map<Long, Member>, chat: Pair<Boolean, Int>, onBack: () -> Unit) {
    val s = dmr()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val (group, dst) = chat
    // Keeps only entries whose group flag and destination match the open chat, oldest first, so
    // the newest entry is last.
    val entries = log.filter { it.group == group && it.dst == dst }.sortedBy { it.timeMillis }
    val unread = entries.count { !it.read && !it.outgoing }
    // System back leaves the thread the same way as the back button in the header.
    BackHandler(onBack = onBack)
    // Пока чат открыт, уведомлений о нём нет, а входящие сразу прочитаны.
    DisposableEffect(chat) {
        // openChatDst is set only for private chats and reset to null on dispose, so leaving or
        // switching chat always clears it.
        container.openChatDst = if (group) null else dst
        onDispose { container.openChatDst = null }
    }
    // Reruns when the unread count changes, so messages that arrive while the thread is open are
    // marked read and their notification is cancelled. Each distinct serverId in the thread gets
    // one markThreadRead call.
    LaunchedEffect(chat, unread) {
        SmsNotifier.cancelThread(ctx, group, dst)
        entries.mapTo(HashSet()) { it.serverId }.forEach { container.store.markThreadRead(it, group, dst) }
    }
    // The gain object and player survive recomposition. The play action also gets the token and
    // rxGain states, with rxGain starting at 10 until the store emits.
    val vmGain = remember { PlayerGain() }
    val player = rememberThreadViewPlayer(vmGain)
    // 0 means nothing is playing. Otherwise it holds the serverMsgId of the voice entry that is
    // playing.
    val playingId = remember { mutableStateOf(0L) }
    val token = container.store.portalToken.collectAsState(initial = "")
    val rxGain = container.store.rxGain.collectAsState(initial = 10f)
    val state by container.radio.state.collectAsState()
    // Keyed on chat, so switching threads starts with an empty draft.
    var text by remember(chat) { mutableStateOf("") }
    val listState = rememberLazyListState()
    // Jumps to the last, newest entry whenever the entry count changes, including the first
    // display.
    LaunchedEffect(entries.size) { if (entries.isNotEmpty()) listState.scrollToItem(entries.size - 1) }
    // Deletes by index into the current entries. getOrNull ignores an index that is no longer
    // present.
    val onDelete: (Int) -> Unit = { i -> entries.getOrNull(i)?.let { e -> scope.launch { container.store.deleteSmsMessage(e) } } }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            ContactAction(Ic.BACK, s.tx, "Назад", onBack)
            T(chatTitle(members, group, dst), Type.title, s.tx, Modifier.weight(1f).padding(start = 4.dp), maxLines = 1)
            ContactAction(Ic.TRASH, s.crit, "Удалить переписку") {
                scope.launch {
                    // Deletes once per distinct serverId, then cancels the notification and goes
                    // back. Everything runs inside the coroutine, so onBack comes only after the
                    // deletes finish.
                    entries.mapTo(HashSet()) { it.serverId }.forEach { container.store.deleteSmsThread(it, group, dst) }
                    SmsNotifier.cancelThread(ctx, group, dst)
                    onBack()
                }
            }
        }
        Divider()
        LazyColumn(Modifier.weight(1f).padding(horizontal = 12.dp), state = listState) {
            items(entries.size, contentType = MessageContentTypeFunction({ it.kind }, entries)) { i ->
                val m = entries[i]
                Row(Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    horizontalArrangement = if (m.outgoing) Arrangement.End else Arrangement.Start) {
                    Column(
                        Modifier.widthIn(max = 280.dp).clip(RoundedCornerShape(12.dp))
                            .background(if (m.outgoing) s.accent.copy(alpha = .14f) else s.surface)
                            .padding(start = 12.dp, top = 8.dp, bottom = 4.dp, end = 4.dp),
                    ) {
                        if (m.kind == "voice") {
                            // Matching serverMsgId selects the pause icon and the stop label for
                            // the entry that is playing.
                            val on = playingId.value == m.serverMsgId
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Box(Modifier.size(36.dp).clip(CircleShape)
                                    .clickable(onClick = ThreadViewPlayAction(m, playingId, player, ctx, token, vmGain, rxGain))
                                    .a11yButton(if (on) "Остановить" else "Воспроизвести"), contentAlignment = Alignment.Center) {
                                    DIcon(if (on) Ic.PAUSE else Ic.PLAY, s.accent, 22.dp)
                                }
                                Spacer(Modifier.width(8.dp))
                                // Duration shows as minutes and zero-padded seconds, so 75 s gives
                                // 1:15.
                                T("Голосовое · %d:%02d".format(m.durationSec / 60, m.durationSec % 60), Type.label, s.tx2)
                            }
                            m.transcript?.takeIf { it.isNotBlank() }?.let { T(it, Type.body, s.tx, Modifier.padding(end = 8.dp)) }
                        } else {
                            T(m.text, Type.body, s.tx, Modifier.padding(end = 8.dp))
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // In group chats each incoming message is prefixed with its sender's
                            // name, resolved as a private title.
                            val who = if (group && !m.outgoing) chatTitle(members, false, m.senderId) + " · " else ""
                            // Only outgoing messages show a status. The value "sent" is shown
                            // translated, and any other value is shown as stored.
                            val status = if (!m.outgoing) "" else " · " + if (m.status == "sent") "отправлено" else m.status
                            T(who + fmtWhen(m.timeMillis) + status, Type.label, s.tx3)
                            Spacer(Modifier.weight(1f, fill = false).width(8.dp))
                            Box(Modifier.size(32.dp).clip(CircleShape).clickable(onClick = MessageClick(onDelete, i))
                                .a11yButton("Удалить сообщение"), contentAlignment = Alignment.Center) {
                                DIcon(Ic.TRASH, s.tx3, 16.dp)
                            }
                        }
                    }
                }
            }
        }
        // The send row exists only for private chats, so group threads can be read here but not
        // written to.
        if (!group) {
            Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Field(text, { text = it }, Modifier.weight(1f), placeholder = "Сообщение")
                Spacer(Modifier.width(8.dp))
                BtnPrimary("Отправить", {
                    // The field clears right after sendSms is called. The button is enabled only
                    // while connected and while the text is not blank.
                    container.radio.sendSms(dst, text)
                    text = ""
                }, enabled = state is ConnState.Connected && text.isNotBlank())
            }
        }
    }
}
