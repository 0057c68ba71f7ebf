package ru.talvalia.app.ui

import ru.talvalia.app.AppContainer
import ru.talvalia.app.portal.TgStatus

// Reports the Telegram status to the portal; failures are ignored.
internal suspend fun registerTgReady(container: AppContainer, status: TgStatus) {
    // The result is discarded, so a failed report never reaches the user.
    runCatching { container.portal.tgReady(status) }
}
