/*
 * Reconnects after connection errors, using a delay that doubles with each error up to 30 seconds
 * and resets to 2 seconds on Connected.
 */
package ru.talvalia.app

import android.util.Log
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import ru.talvalia.app.protocol.ConnState

/** Коллектор состояния соединения. Авто-переподключение с экспоненциальным бэкоффом. */
class WatchdogCollector(
    private val backoff: Ref.LongRef,
    private val container: AppContainer,
) : FlowCollector<ConnState> {
    override suspend fun emit(value: ConnState) {
        // The ref outlives each emission, so the delays run 2s, 4s, 8s, 16s, then 30s.
        if (value is ConnState.Connected) backoff.element = 2_000L
        if (value !is ConnState.Error) return
        val portalToken = container.store.portalToken.first()
        val servers = container.store.servers.first()
        if (portalToken.isBlank() || servers.isEmpty()) return
        delay(backoff.element)
        backoff.element = (backoff.element * 2).coerceAtMost(30_000L)
        val st = container.radio.state.value
        // The state is re-read after the delay so that a connection already under way is not
        // duplicated.
        if (st is ConnState.Connected ||
            st is ConnState.Connecting ||
            st is ConnState.Authenticating) return
        val sel = container.store.selectedServerId.first()
        // Falls back to the first server when none matches the selected id.
        val target = servers.find { it.id == sel } ?: servers.firstOrNull()
        if (target != null) {
            Log.i("TalvaLia", "watchdog: переподключение к ${target.host}")
            container.radio.connect(target)
        }
    }
}
