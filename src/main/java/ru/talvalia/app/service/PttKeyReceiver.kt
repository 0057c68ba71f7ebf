/*
 * Handles broadcasts from the PTT module. A hello broadcast calls PttKey.push, which sends the
 * current settings back. A key broadcast rebuilds a KeyEvent from the intent extras and passes it
 * to c.ptt.handle. Key broadcasts are skipped while the app is in the foreground or when no key
 * code is given.
 */
package ru.talvalia.app.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent

import ru.talvalia.app.TalvaliaApp

/**
 * Принимает от модуля запрос настроек и нажатия кнопки PTT.
 */
class PttKeyReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, i: Intent) {
        when (i.action) {
            "ru.talvalia.app.PTT_HELLO" -> PttKey.push(ctx)
            "ru.talvalia.app.PTT_KEY" -> {
                // Returns quietly if the application object is not TalvaliaApp.
                val c = runCatching { (ctx.applicationContext as TalvaliaApp).container }.getOrNull() ?: return
                // пока программа на экране, кнопки от модуля не обрабатываются
                if (c.appForeground) return
                val now = SystemClock.uptimeMillis()
                // Missing extras fall back to defaults: down time becomes the event time, the
                // action becomes ACTION_DOWN, and repeat becomes 0.
                val event = KeyEvent(
                    i.getLongExtra("down", now), now,
                    i.getIntExtra("action", KeyEvent.ACTION_DOWN), i.getIntExtra("code", KeyEvent.KEYCODE_UNKNOWN), i.getIntExtra("repeat", 0),
                )
                if (event.keyCode == KeyEvent.KEYCODE_UNKNOWN) return
                // The result of handle is only logged.
                Log.i("PttKey", "кнопка от модуля: код ${event.keyCode} действие ${event.action} → ${c.ptt.handle(event)}")
            }
        }
    }
}
