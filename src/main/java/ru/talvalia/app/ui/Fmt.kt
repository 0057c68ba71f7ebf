package ru.talvalia.app.ui

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import ru.talvalia.app.portal.Member

/** Время записи: сегодня — «ЧЧ:ММ», раньше — «ДД.ММ ЧЧ:ММ». */
fun fmtWhen(ms: Long): String {
    val now = Calendar.getInstance()
    val t = Calendar.getInstance().apply { timeInMillis = ms }
    val today = now.get(Calendar.YEAR) == t.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) == t.get(Calendar.DAY_OF_YEAR)
    return SimpleDateFormat(if (today) "HH:mm" else "dd.MM HH:mm", Locale.getDefault()).format(Date(ms))
}

/** «был в сети …» для участника не в сети; null — в сети или время неизвестно. */
fun lastSeenLabel(m: Member): String? =
    if (m.online) null else m.last_seen_ms?.takeIf { it > 0 }?.let { "был в сети ${fmtWhen(it)}" }
