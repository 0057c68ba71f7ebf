/*
 * Fetches a record's transcript from the portal by airId and stores it in the shared map under
 * that airId.
 */
package ru.talvalia.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import ru.talvalia.app.AppContainer

/** Загружает транскрипт записи эфира в карту транскриптов. */
internal suspend fun fillAirTranscript(
    container: AppContainer,
    r: AirRecord,
    transcripts: SnapshotStateMap<Long, String>,
) {
    val t = container.portal.airTranscript(r.airId)
    // Blank text is replaced by a Russian placeholder meaning "speech not recognized".
    transcripts[r.airId] = t.ifBlank { "речь не распознана" }
}
