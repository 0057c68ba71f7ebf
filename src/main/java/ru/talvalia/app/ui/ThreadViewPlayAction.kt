package ru.talvalia.app.ui

import android.content.Context
import android.media.MediaPlayer

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import ru.talvalia.app.data.SmsLogEntry

/** Нажатие на кнопку воспроизведения записи: переключает воспроизведение этой записи. */
internal fun ThreadViewPlayAction(
    m: SmsLogEntry,
    playingId: MutableState<Long>,
    player: MediaPlayer,
    ctx: Context,
    token: State<String>,
    vmGain: PlayerGain,
    vmRxGain: State<Float>,
): () -> Unit = {
    threadViewTogglePlay(playingId, player, ctx, token, vmGain, vmRxGain, m)
}
