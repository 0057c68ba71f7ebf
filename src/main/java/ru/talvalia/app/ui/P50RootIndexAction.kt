/*
 * Wraps `p50RootHandleIndex` as an `(Int) -> Unit`. A chosen list index is passed on with the
 * captured container, scope, channel states, screen state and ok-action holder.
 */
package ru.talvalia.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import ru.talvalia.app.AppContainer
import ru.talvalia.app.Channel
import ru.talvalia.app.portal.Talkgroup

private class P50RootIndexAction(
    private val container: AppContainer,
    private val scope: CoroutineScope,
    private val channels: State<List<Talkgroup>>,
    private val channel: State<Channel?>,
    private val screen: MutableState<P50Screen>,
    private val okAction: MutableState<(Int) -> Unit>,
) : Function1<Int, Unit> {
    override fun invoke(i: Int) {
        p50RootHandleIndex(container, scope, channels, channel, screen, okAction, i)
    }
}
