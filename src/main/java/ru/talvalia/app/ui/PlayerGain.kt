/*
 * Applies a linear gain to a MediaPlayer. Values up to 1.0 go through player volume. Higher values
 * set volume to full and boost through a LoudnessEnhancer on the player's audio session, which is
 * created on first need and kept until release.
 */
package ru.talvalia.app.ui

import android.media.MediaPlayer
import android.media.audiofx.LoudnessEnhancer
import android.util.Log

/** Громкость свыше 100% через LoudnessEnhancer (lin 0.5…4.0; 1.0 = без усиления). */
internal class PlayerGain {
    private var enh: LoudnessEnhancer? = null
    fun apply(p: MediaPlayer, gain: Float) {
        val lin = gain.coerceIn(0.5f, 4f)
        if (lin <= 1f) {
            runCatching { enh?.enabled = false }
            runCatching { p.setVolume(lin, lin) }
            return
        }
        runCatching { p.setVolume(1f, 1f) }
        // Converts linear gain to millibels. For example, 2.0 gives 2000·log10(2) ≈ 602 mB and 4.0
        // gives ≈ 1204.
        val mB = (2000.0 * kotlin.math.log10(lin.toDouble())).toInt()
        runCatching {
            val e = enh ?: LoudnessEnhancer(p.audioSessionId).also { enh = it }
            e.setTargetGain(mB)
            e.enabled = true
        }.onFailure {
            Log.w("TalvaLia", "LoudnessEnhancer недоступен: ${it.message}")
            // Dropping the enhancer makes the next boosted call try to create it again.
            runCatching { enh?.release() }; enh = null
        }
    }

    fun release() {
        runCatching { enh?.release() }; enh = null
    }
}
