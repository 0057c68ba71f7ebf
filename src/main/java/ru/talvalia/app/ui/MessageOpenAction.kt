package ru.talvalia.app.ui

import androidx.compose.runtime.MutableState

import ru.talvalia.app.data.SmsLogEntry

internal class MessageOpenAction(
    private val m: SmsLogEntry,
    private val open: MutableState<Pair<Boolean, Int>?>
) : () -> Unit {
    /**
     * Opens the conversation addressed by this entry's group flag and destination.
     */
    override fun invoke() { setMessagesOpen(open, m.group to m.dst) }
}
