/*
 * Starts or stops the live subscription and MessageService from a (server id, inBg) pair.
 */
package ru.talvalia.app

import kotlinx.coroutines.flow.FlowCollector
import ru.talvalia.app.service.MessageService

/** Коллектор состояния сервиса. Управляет live-подписками и MessageService. */
class ServiceStateCollector(private val container: AppContainer) : FlowCollector<Pair<String, Boolean>> {
    override suspend fun emit(value: Pair<String, Boolean>) {
        val (serverId, inBg) = value
        // Starting requires a non-blank id, exited false and inBg false; any other case, such as
        // ("", false), takes the stop branch.
        if (serverId.isNotBlank() && !container.exited && !inBg) {
            container.live.start(); container.refreshMembers()
            MessageService.start(container.appContext.applicationContext)
        } else {
            container.live.stop(); MessageService.stop(container.appContext.applicationContext)
        }
    }
}
