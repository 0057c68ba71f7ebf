/*
 * Plays portal audio, either a message's voice clip or an air recording, through one shared
 * MediaPlayer and builds the list rows for air records. Each toggle path keeps a state naming what
 * plays now: a message ID where 0L means none, or an air ID as a string where empty means none.
 * Playback sets that state before preparing, and the end callback clears it only if it still names
 * the same item, so a clip finishing late does not wipe out a newer choice.
 */
package ru.talvalia.app.ui

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeSource

import ru.talvalia.app.data.SmsLogEntry

private const val PORTAL_APP = "https://api.portal.example/app/v1"

/**
 * Проигрывает аудио портала по [url] с токеном; усиление приёма [rxGain] (множитель) — через [gain].
 * [onEnd] — по окончании или ошибке.
 */
internal fun playPortalAudio(player: MediaPlayer, ctx: Context, url: String, token: String, gain: PlayerGain, rxGain: Float, onEnd: () -> Unit) {
    // Reset brings the player back to idle so a new source can be set even if another clip is
    // still playing or preparing.
    player.reset()
    runCatching {
        // The portal token is sent as a bearer Authorization header on the audio request.
        player.setDataSource(ctx, Uri.parse(url), mapOf("Authorization" to "Bearer $token"))
        // Preparation is asynchronous, so gain is applied and playback started only in the
        // prepared callback.
        player.setOnPreparedListener { p -> gain.apply(p, rxGain); p.start() }
        player.setOnCompletionListener { onEnd() }
        // Returning true marks the error as handled, so the completion listener is not called as
        // well and onEnd runs once.
        player.setOnErrorListener { _, _, _ -> onEnd(); true }
        player.prepareAsync()
    }.onFailure { onEnd() }
}

/** Голосовое сообщение переписки: пуск, а для играющего сейчас — стоп. */
internal fun threadViewTogglePlay(
    playingId: MutableState<Long>,
    player: MediaPlayer,
    ctx: Context,
    token: State<String>,
    vmGain: PlayerGain,
    vmRxGain: State<Float>,
    m: SmsLogEntry,
) {
    val id = m.serverMsgId
    // Tapping the message that is already playing stops it and clears the ID instead of restarting
    // it.
    if (playingId.value == id) {
        runCatching { player.reset() }
        playingId.value = 0L
        return
    }
    playingId.value = id
    playPortalAudio(player, ctx, "$PORTAL_APP/messages/$id/audio", token.value, vmGain, vmRxGain.value) {
        if (playingId.value == id) playingId.value = 0L
    }
}

/**
 * Список записей эфира ([AirRecord]): кто, куда, длительность и время; нажатие — пуск/стоп записи.
 * Строка-текст ([String]) после записи — её расшифровка.
 * [token] — токен портала, [rxGain] — усиление приёма (множитель), [playing] — airId играющей записи ("" — никакой).
 */
internal fun airRecordsListContent(
    items: List<Any?>,
    hazeState: HazeState,
    player: MediaPlayer,
    context: Context,
    token: State<String>,
    gain: PlayerGain,
    rxGain: State<Float>,
    playing: MutableState<String>,
    colors: DmrColors,
    scope: LazyListScope,
): Any? {
    scope.items(items.size) { i ->
        val r = items[i]
        // Elements must be either a String transcript or an AirRecord; a string is drawn under the
        // record before it and the row ends there.
        if (r is String) {
            // Текст записи — под её строкой.
            Column(Modifier.hazeSource(hazeState)) {
                T(r, Type.small, colors.tx2, Modifier.padding(start = 55.dp, end = 16.dp, bottom = 10.dp))
                Divider()
            }
            return@items
        }
        r as AirRecord
        // The air ID as text is what playing stores, so on is true only for the one record playing
        // now.
        val key = r.airId.toString()
        val on = playing.value == key
        Column(Modifier.hazeSource(hazeState)) {
            ListRow(
                title = r.callsign?.takeIf { it.isNotBlank() } ?: "ID ${r.src}",
                sub = "${if (r.group) "группа ${r.dst}" else "приват"} · ${r.dur}с · ${fmtWhen(r.time)}",
                leading = { DIcon(if (on) Ic.PAUSE else Ic.PLAY, if (on) colors.accent else colors.tx2, 26.dp) },
            ) {
                if (on) {
                    runCatching { player.reset() }
                    playing.value = ""
                } else {
                    playing.value = key
                    playPortalAudio(player, context, "$PORTAL_APP/air/${r.airId}/audio", token.value, gain, rxGain.value) {
                        if (playing.value == key) playing.value = ""
                    }
                }
            }
            // When a transcript follows, the divider is drawn after the transcript instead,
            // keeping a record and its text together.
            if (items.getOrNull(i + 1) !is String) Divider()
        }
    }
    return Unit
}
