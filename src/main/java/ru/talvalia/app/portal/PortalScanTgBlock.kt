/*
 * Sends the chosen tg value to the portal, authorised by the portal token stored at call time.
 */
package ru.talvalia.app.portal

import kotlinx.coroutines.flow.first

internal class PortalScanTgBlock(
    private val manager: PortalManager,
    private val tg: Int,
) {
    suspend fun execute() {
        // first() reads the current token once and stops collecting.
        val s = manager.store.portalToken.first()
        // No token means no authorised call, so this returns without contacting the portal.
        if (s.isBlank()) return
        // Выбор ТГ отправляется на портал. Ошибку игнорируем.
        try { manager.api.setScanTg(s, tg) } catch (_: Throwable) { }
    }
}
