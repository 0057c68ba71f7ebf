/*
 * Draws the air tab from state flows on the radio and the container. A saveable records flag swaps
 * the whole tab for the records screen. Otherwise a scrolling column shows cards for the channel
 * or private target, for the current transmitter or talker with spectrum, level bar and connection
 * status, a dismissable TOT banner, a records entry and the live list. A push-to-talk bar sits
 * below the column. Each value is read through collectAsState, so the tab recomposes when the
 * radio publishes a change, and user actions go back to the radio through its calls.
 */
package ru.talvalia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.talvalia.app.AppContainer
import ru.talvalia.app.protocol.ConnState

/**
 * Вкладка «Эфир»: канал или приватная цель (с возвратом в группу), кто говорит, спектр и уровень,
 * пинг, сообщение TOT, живой эфир, вход в записи эфира и кнопка PTT.
 */
@Composable
fun AirScreen(container: AppContainer) {
    // rememberSaveable keeps the records flag across configuration changes, so a rotation while
    // the records list is open stays on that list.
    var records by rememberSaveable { mutableStateOf(false) }
    // Returning early means none of the flows below are collected while records are shown. The
    // callback clears the flag to come back to the tab.
    if (records) { AirRecordsScreen(container) { records = false }; return }
    val s = dmr()
    val radio = container.radio
    val state by radio.state.collectAsState()
    val channel by container.channel.collectAsState()
    val target by radio.privateTarget.collectAsState()
    val txTarget by radio.txTarget.collectAsState()
    val talker by radio.talker.collectAsState()
    val last by radio.lastTalker.collectAsState()
    val ptt by radio.ptt.collectAsState()
    val tot by radio.totFired.collectAsState()
    val tel by radio.telemetry.collectAsState()
    val spectrum by radio.spectrum.collectAsState()
    val members by container.membersByDmr.collectAsState()
    // Runs once per entry into the composition, because the key Unit keeps it from rerunning on
    // recomposition, so callsigns resolve from refreshed member data.
    LaunchedEffect(Unit) { container.refreshMembers() }
    val connected = state is ConnState.Connected
    // Looks up a DMR ID in the member map keyed by Long. A missing member or blank callsign gives
    // null, so callers fall back to an "ID n" label. For example, ID 2501234 with no member shows
    // "ID 2501234".
    fun callsign(id: Int) = members[id.toLong()]?.callsign?.takeIf { it.isNotBlank() }

    Box(Modifier.fillMaxSize()) {
        RadioBackground(Modifier.matchParentSize())
        Column(Modifier.fillMaxSize().padding(16.dp)) {
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                AirCard {
                    // Copying the delegated state into a local val lets Kotlin smart-cast it to
                    // non-null inside the branch.
                    val p = target
                    if (p != null) {
                        Label("Приватный вызов")
                        T(callsign(p) ?: "ID $p", Type.h2)
                        BtnSecondary("Вернуться в группу ${channel.name}", {
                            // Both calls run: the private target is cleared, and the TX target
                            // goes back to the channel's talkgroup as a group call, so the next
                            // PTT goes to the group.
                            radio.clearPrivateTarget(); radio.setTxTarget(group = true, targetId = channel.tg)
                        }, Modifier.fillMaxWidth())
                    } else {
                        Label("Канал")
                        if (channel.name.isNotBlank()) T(channel.name, Type.h2)
                        // With no channel name the TG number becomes the heading. With a name it
                        // drops to small secondary text. For example, a blank name and tg 91 show
                        // "TG 91" at h2 size.
                        T("TG ${channel.tg}", if (channel.name.isNotBlank()) Type.small else Type.h2, s.tx2)
                    }
                }
                AirCard {
                    val t = talker
                    // Order matters here. Our own transmission wins over an incoming talker, and
                    // only when neither holds does the card show the idle state with the last
                    // talker.
                    when {
                        ptt -> {
                            Label("Передача")
                            // txTarget is destructured as a pair of group flag and destination ID.
                            // A group target shows as a TG, and a private one goes through the
                            // callsign lookup.
                            val (group, dst) = txTarget
                            T(if (group) "TG $dst" else callsign(dst) ?: "ID $dst", Type.h2, s.accent)
                        }
                        t != null -> {
                            Label("В эфире")
                            T(t.alias ?: "ID ${t.srcId}", Type.h2, s.accent, maxLines = 1)
                            // Only the non-null parts are joined with a middle dot. A talker with
                            // no known callsign and zero loss in a group call shows just "TG n".
                            // The loss part appears only when lossPct is above 0.
                            T(listOfNotNull(callsign(t.srcId), if (t.group) "TG ${t.dstId}" else "приватно",
                                if (t.lossPct > 0) "потери ${t.lossPct}%" else null).joinToString(" · "), Type.small, s.tx2)
                        }
                        else -> {
                            Label("Эфир свободен")
                            val l = last
                            T(if (l == null) "Пока никто не говорил"
                                else "Последний: " + listOfNotNull(l.alias ?: "ID ${l.srcId}", callsign(l.srcId)).joinToString(" · "),
                                Type.small, s.tx2, maxLines = 1)
                        }
                    }
                    Spectrum(spectrum, Modifier.fillMaxWidth().height(56.dp))
                    Box(
                        Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)).background(s.surface2)
                            .semantics {
                                contentDescription = "Уровень"
                                // The level is clamped to 0..1 both for the accessibility range
                                // and for the fill fraction below. An out-of-range telemetry value
                                // therefore can neither overfill the bar nor report progress
                                // outside the range.
                                progressBarRangeInfo = ProgressBarRangeInfo(tel.level.coerceIn(0f, 1f), 0f..1f)
                            },
                    ) { Box(Modifier.fillMaxWidth(tel.level.coerceIn(0f, 1f)).fillMaxHeight().background(s.accent)) }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        val st = state
                        // The when is used as an expression, so it must cover each ConnState case.
                        // An Error state shows its own message in the critical colour.
                        val (color, text) = when (st) {
                            // A pingMs of 0 or less shows "На связи" instead of a ping figure.
                            ConnState.Connected -> s.ok to (if (tel.pingMs > 0) "Пинг ${tel.pingMs} мс" else "На связи")
                            ConnState.Connecting -> s.warn to "Подключение…"
                            ConnState.Authenticating -> s.warn to "Вход…"
                            ConnState.Idle -> s.tx3 to "Нет связи"
                            is ConnState.Error -> s.crit to st.message
                        }
                        Dot(color, 8.dp); Spacer(Modifier.width(7.dp)); T(text, Type.small, s.tx2)
                    }
                }
                // Tapping anywhere on the banner row calls radio.clearTot. The close icon at the
                // end is only drawn, not a separate button.
                if (tot) {
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(s.surface)
                            .border(1.dp, s.warn, RoundedCornerShape(12.dp)).clickable { radio.clearTot() }.padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        DIcon(Ic.WARN, s.warn, 20.dp); Spacer(Modifier.width(10.dp))
                        T("Передача остановлена: больше 3 минут в эфире", Type.small, s.tx, modifier = Modifier.weight(1f))
                        DIcon(Ic.CLOSE, s.tx2, 18.dp)
                    }
                }
                // Zero padding lets the list row span the card edge to edge. Tapping it sets the
                // records flag, which swaps the tab on the next composition.
                AirCard(pad = 0.dp) {
                    ListRow("Записи эфира", "Недавние передачи сети", leading = { DIcon(Ic.PLAY, s.accent) },
                        onClick = { records = true })
                }
                LiveOnAir(container)
            }
            Spacer(Modifier.height(12.dp))
            // PTT is enabled only while connected and either nobody is talking or we are
            // transmitting ourselves, so the bar stays usable during our own transmission. The
            // disabled hint tells a busy channel apart from a lost connection.
            PttBar(
                enabled = connected && (talker == null || ptt), active = ptt,
                hintIdle = "Нажмите и говорите", hintHold = "Говорите…",
                hintDisabled = if (connected) "Эфир занят" else "Нет связи",
                onDown = { radio.pttDown(viaScreen = true) }, onUp = { radio.pttUp() },
            )
        }
    }
}

/** Карточка раздела вкладки «Эфир». */
@Composable
private fun AirCard(pad: Dp = 14.dp, content: @Composable ColumnScope.() -> Unit) {
    val s = dmr()
    // Shared card container: a 92% opaque surface, a 16 dp rounded border and 6 dp spacing between
    // children. pad defaults to 14 dp, and callers pass 0 for edge-to-edge rows.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(s.surface.copy(alpha = 0.92f))
            .border(1.dp, s.line, RoundedCornerShape(16.dp)).padding(pad),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        content = content,
    )
}
