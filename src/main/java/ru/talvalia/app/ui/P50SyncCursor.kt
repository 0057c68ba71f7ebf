/*
 * Moves the list cursor to the talkgroup whose number matches the active channel's tg.
 */
package ru.talvalia.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import ru.talvalia.app.Channel
import ru.talvalia.app.portal.Talkgroup

/** Ставит курсор списка на активный канал. */
internal fun syncCursor(
    channels: State<List<Talkgroup>>,
    channel: State<Channel>,
    cursor: MutableIntState,
) {
    val idx = channels.value.indexOfFirst { it.number == channel.value.tg }
    // No match gives -1, which is clamped to the first row, 0.
    cursor.intValue = idx.coerceAtLeast(0)
}
