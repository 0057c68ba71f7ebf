/*
 * Click action that switches the container to a channel built from the talkgroup's number and the
 * given name, then notifies the caller.
 */
package ru.talvalia.app.ui

import ru.talvalia.app.AppContainer
import ru.talvalia.app.Channel
import ru.talvalia.app.portal.Talkgroup

internal class ChannelPickAction(
    private val container: AppContainer,
    private val tg: Talkgroup,
    private val name: String,
    private val onPicked: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        container.setChannel(Channel(tg.number, name))
        // The callback runs only after setChannel has returned.
        onPicked()
    }
}
