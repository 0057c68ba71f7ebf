package ru.talvalia.app.service

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.util.Log

import ru.talvalia.app.TalvaliaApp

/**
 * Связь с отдельным модулем кнопки PTT: проверка установки и включения,
 * отправка модулю текущих настроек.
 */
object PttKey {
    const val MODULE = "ru.talvalia.pttkey"
    const val MODULE_URL = "https://downloads.radio.example/app/ptt-module.apk"
    const val PERM = "ru.talvalia.permission.PTT"

    /** модуль вообще установлен? */
    fun installed(ctx: Context): Boolean = runCatching {
        // getPackageInfo throws when the package is absent, and runCatching turns that into false.
        ctx.packageManager.getPackageInfo(MODULE, 0)
    }.isSuccess

    /**
     * пользователь включил спец.возможности для модуля в системных настройках.
     */
    fun enabled(ctx: Context): Boolean {
        val s = Settings.Secure.getString(
            ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
        ) ?: return false
        // The setting holds colon-separated "package/service" names, so the "$MODULE/" prefix
        // matches any service of exactly this package.
        return s.split(":").any { it.startsWith("$MODULE/") }
    }

    /** отправить модулю текущие настройки. */
    fun push(ctx: Context) {
        // Returns without sending when the application is not TalvaliaApp or the container cannot be
        // read.
        val c = runCatching { (ctx.applicationContext as TalvaliaApp).container }.getOrNull() ?: return
        if (!installed(ctx)) return
        val i = Intent("$MODULE.CONFIG").setPackage(MODULE)
            .putExtra("key", c.ptt.keyCode)
            .putExtra("volume", c.ptt.volumeKeys)
            .putExtra("foreground", c.appForeground)
        // Only the MODULE package, and only receivers holding PERM, get the broadcast; a send
        // failure is swallowed.
        runCatching { ctx.sendBroadcast(i, PERM) }
        Log.i("PttKey", "модулю: кнопка ${c.ptt.keyCode} громкость ${c.ptt.volumeKeys} на экране ${c.appForeground}")
    }
}
