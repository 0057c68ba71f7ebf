/*
 * Turns each stored string into a PortalUser by decoding it as JSON with the manager's Json
 * instance, then forwards the result downstream.
 */
package ru.talvalia.app.portal

import kotlinx.coroutines.flow.FlowCollector

/** Сохранённый пользователь портала; пустая или битая строка даёт null. */
public class PortalUserCollector(
    private val downstream: FlowCollector<PortalUser?>,
    private val manager: PortalManager,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Blank input skips decoding, and runCatching turns any decoding exception into null, so
        // malformed text never fails the flow.
        val user = if (value.isBlank()) null
        else runCatching { manager.json.decodeFromString(PortalUser.serializer(), value) }.getOrNull()
        downstream.emit(user)
    }
}
