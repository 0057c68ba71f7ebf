/*
 * Lists recent portal air recordings and plays them on demand. The list loads once into a nullable
 * state, with null meaning loading, and transcripts the portal already has go into a snapshot map
 * keyed by record id. When the playing key changes to a record with no transcript, a fetch fills
 * the map. The list shows each record followed by its transcript when present.
 */
package ru.talvalia.app.ui

import android.media.MediaPlayer
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.HazeState
import kotlinx.coroutines.launch
import ru.talvalia.app.AppContainer

/** Записи эфира: последние записи портала; нажатие — пуск/стоп и текст записи под ней. */
@Composable
fun AirRecordsScreen(container: AppContainer, onBack: () -> Unit) {
    val c = dmr()
    val ctx = LocalContext.current
    val transcripts = remember { mutableStateMapOf<Long, String>() }
    // Loads once when the composable enters; until it completes, recs is null and "Loading" is
    // shown.
    val recs by produceState<List<AirRecord>?>(null) {
        val air = container.portal.airRecent()
        // A blank transcript is shown as a fixed "speech not recognised" text.
        air.filter { it.has_transcript }.forEach { transcripts[it.id] = it.transcript.orEmpty().ifBlank { "речь не распознана" } }
        // Duration uses integer division, so 2500 ms becomes 2 s.
        value = air.map { AirRecord(it.ts, it.src_id.toLong(), it.tg, true, it.callsign, it.duration_ms / 1000, it.id) }
    }
    val player = remember { MediaPlayer() }
    val gain = remember { PlayerGain() }
    DisposableEffect(player) { AirPlayerDisposable(gain, this, player) }
    val token = container.store.portalToken.collectAsState(initial = "")
    // 10f is used until the store emits the saved value.
    val rxGain = container.store.rxGain.collectAsState(initial = 10f)
    val playing = remember { mutableStateOf("") }
    val haze = remember { HazeState() }
    // Запущенная запись — запрос её текста, если его ещё нет.
    LaunchedEffect(recs) {
        snapshotFlow { playing.value }.collect { key ->
            val r = recs?.firstOrNull { it.airId.toString() == key } ?: return@collect
            // Launched as a child, so a slow fetch does not delay handling the next key.
            if (r.airId !in transcripts) launch { fillAirTranscript(container, r, transcripts) }
        }
    }
    Column(Modifier.fillMaxSize()) {
        BackHeader("Записи эфира", onBack)
        val list = recs
        when {
            list == null -> T("Загрузка…", Type.body, c.tx3, Modifier.padding(18.dp))
            list.isEmpty() -> T("Записей пока нет", Type.body, c.tx3, Modifier.padding(18.dp))
            else -> {
                // A record with a transcript becomes [record, text], one without becomes [record];
                // changes to the map recompose this.
                val items = list.flatMap { listOfNotNull(it, transcripts[it.airId]) }
                LazyColumn(Modifier.fillMaxSize()) {
                    AirRecordsListContent(items, haze, player, ctx, token, gain, rxGain, playing, c).invoke(this)
                }
            }
        }
    }
}
