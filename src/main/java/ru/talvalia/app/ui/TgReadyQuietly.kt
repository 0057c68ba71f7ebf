package ru.talvalia.app.ui

import ru.talvalia.app.AppContainer
import ru.talvalia.app.portal.TgStatus

/**
 * Вызывает tgReady для статуса; любая ошибка игнорируется.
 */
internal suspend fun tgReadyQuietly(
    container: AppContainer,
    status: TgStatus,
) { runCatching { container.portal.tgReady(status) } }
