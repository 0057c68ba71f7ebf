package ru.talvalia.app.input

import android.content.Context
import android.content.Intent
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.view.KeyEvent
import androidx.core.content.IntentCompat

/**
 * Медиасессия для кнопки гарнитуры: нажатия медиакнопок уходят в [PttInput.onHeadsetPress].
 * Создаётся и освобождается на главном потоке.
 */
class HeadsetSession(context: Context, private val ptt: PttInput) {
    private val session = MediaSession(context, "TalvaLiaPtt").apply {
        setCallback(object : MediaSession.Callback() {
            override fun onMediaButtonEvent(mediaButtonIntent: Intent): Boolean {
                val e = IntentCompat.getParcelableExtra(mediaButtonIntent, Intent.EXTRA_KEY_EVENT, KeyEvent::class.java)
                    ?: return false
                // One call per physical press: releases and auto-repeats are consumed silently.
                if (e.action == KeyEvent.ACTION_DOWN && e.repeatCount == 0)
                    ptt.onHeadsetPress(KeyEvent.keyCodeToString(e.keyCode).removePrefix("KEYCODE_").lowercase())
                return true
            }
        })
        // Кнопки получает сессия, которая «играет».
        setPlaybackState(PlaybackState.Builder()
            .setActions(PlaybackState.ACTION_PLAY_PAUSE)
            .setState(PlaybackState.STATE_PLAYING, 0L, 1f)
            .build())
        isActive = true
    }

    fun release() {
        session.isActive = false
        session.release()
    }
}
