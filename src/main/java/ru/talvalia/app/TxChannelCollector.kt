package ru.talvalia.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/** Коллектор флага подключения: ставит TX-цель на текущий канал и подписывается на его TG. */
class TxChannelCollector(
    private val container: AppContainer,
    private val scope: CoroutineScope,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!value) return
        val ch = container.channel.value
        // A private call chosen before a reconnect stays the TX target, as the Эфир card still shows it.
        if (container.radio.privateTarget.value == null) container.radio.setTxTarget(true, ch.tg)
        // Resubscribes only on a talkgroup change; lastSubTg is set even if subscribeTg throws, so
        // that attempt isn't repeated.
        if (ch.tg != container.lastSubTg) {
            delay(700)
            runCatching { container.radio.subscribeTg(ch.tg) }
            container.lastSubTg = ch.tg
        }
    }
}
