/*
 * Compose disposal hook that frees the gain object and then the media player when the effect
 * leaves composition.
 */
package ru.talvalia.app.ui

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal class AirPlayerDisposable(
    private val airGain: PlayerGain,
    private val scope: DisposableEffectScope,
    private val player: MediaPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        airGain.release()
        // Any exception thrown by the player's release is caught, so dispose never throws from
        // here.
        runCatching { player.release() }
    }
}
