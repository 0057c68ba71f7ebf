package ru.talvalia.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import ru.talvalia.app.Channel
import ru.talvalia.app.portal.Talkgroup

/** Строка канала. */
internal fun p50ChannelRow(
    channels: State<List<Talkgroup>>,
    channel: State<Channel>,
): @Composable (Int, Boolean) -> Unit = { i, hl ->
    val tg = channels.value[i]
    P50Row(
        ic = if (tg.number == channel.value.tg) Ic.CHECK else Ic.CHANNELS,
        title = tg.name.ifBlank { "TG ${tg.number}" },
        sub = "TG ${tg.number}", hl = hl,
    )
}
