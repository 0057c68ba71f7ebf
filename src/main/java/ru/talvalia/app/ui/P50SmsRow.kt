/*
 * Builds a row renderer for SMS and voice entries: outgoing ones get the send icon, and the
 * subtitle shows the TG or ID and the time.
 */
package ru.talvalia.app.ui

import androidx.compose.runtime.Composable
import ru.talvalia.app.data.SmsLogEntry

/** Строка SMS/голосового сообщения. */
internal fun p50SmsRow(items: List<SmsLogEntry>): @Composable (Int, Boolean) -> Unit = { index, highlighted ->
    val entry = items[index]
    val text = if (entry.kind == "voice") {
        // A missing or blank transcript falls back to a fixed label.
        entry.transcript?.takeIf { it.isNotBlank() } ?: "голосовое"
    } else {
        entry.text
    }
    P50Row(
        ic = if (entry.outgoing) Ic.SEND else Ic.MAIL,
        title = text,
        sub = "${if (entry.group) "TG " else "ID "}${entry.dst}, ${p50Time(entry.timeMillis)}",
        hl = highlighted,
        prefix = highlighted,
    )
}
