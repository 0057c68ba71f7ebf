package ru.talvalia.app.ui

import android.media.MediaPlayer

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember

/** Плеер на время просмотра переписки; при уходе освобождаются усилитель и плеер. */
@Composable
internal fun rememberThreadViewPlayer(vmGain: PlayerGain): MediaPlayer {
    val player = remember { MediaPlayer() }
    // Disposal runs once on leaving composition. runCatching keeps a throwing player release from
    // escaping after the gain is released.
    DisposableEffect(player) {
        onDispose {
            vmGain.release()
            runCatching { player.release() }
        }
    }
    return player
}
