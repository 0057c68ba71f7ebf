package ru.talvalia.app.portal

import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.talvalia.app.data.AppStore
import ru.talvalia.app.data.SmsLogEntry

/**
 * Поток эфира с сервера через SSE [GET /app/v1/live/stream?token=…].
 *
 * Держит постоянное соединение, пока включён флаг [running]; при обрыве
 * переподключается каждые 3 сек. Приходящие события `kind:onair`
 * обновляют [onair]; когда звонок исчезает из активных — он попадает в [recent].
 */
class LiveStream(private val store: AppStore, private val scope: CoroutineScope) {

    private val json = Json { ignoreUnknownKeys = true }

    private val _onair = MutableStateFlow<List<OnairCall>>(emptyList())
    val onair: StateFlow<List<OnairCall>> = _onair.asStateFlow()

    private val _recent = MutableStateFlow<List<RecentCall>>(emptyList())
    val recent: StateFlow<List<RecentCall>> = _recent.asStateFlow()

    /** Колбэк для событий `kind:sms`. */
    var onSms: ((src: Int, callsign: String?, text: String) -> Unit)? = null

    /**
     * Volatile because stop() can run on another thread while the IO loop reads this flag.
     */
    @Volatile private var running = false
    /** The loop that reads and its open connection: stop() ends both, so a quick start() never runs beside them. */
    private var job: Job? = null
    @Volatile private var conn: HttpURLConnection? = null

    fun start() {
        if (running) return
        running = true
        job = scope.launch(Dispatchers.IO) {
            while (running && isActive) {
                try { connectAndRead() } catch (_: Throwable) { /* логика переподключения ниже */ }
                // The 3 s pause also follows a normal EOF, not only a failure, so reconnects never
                // run back to back.
                if (running) delay(3000L)
            }
        }
    }

    fun stop() {
        running = false
        job?.cancel()
        // A blocked read ends only when its connection is closed; closing may write, so not on this thread.
        conn?.let { c -> thread { c.disconnect() } }
        _onair.value = emptyList()
    }

    private suspend fun connectAndRead() {
        val token = store.portalToken.first()
        if (token.isBlank()) {
            // A blank token ends the loop for good; start() must be called again once a token
            // exists.
            running = false
            return
        }
        val url = "${"https://api.portal.example".trimEnd('/')}/app/v1/live/stream?token=$token"

        val conn = URL(url).openConnection() as HttpURLConnection
        this.conn = conn
        conn.requestMethod = "GET"
        conn.connectTimeout = 15_000
        conn.readTimeout = 0 // 0 — без таймаута чтения, поток долгоживущий
        conn.setRequestProperty("Accept", "text/event-stream")

        try { withContext(Dispatchers.IO) {
            val reader = conn.inputStream.bufferedReader()
            reader.use { r ->
                val buf = StringBuilder()
                while (running && isActive) {
                    // After EOF the connection is closed and the outer loop in start() reconnects
                    // after 3 s.
                    val line = r.readLine() ?: break // EOF → переподключение
                    if (line.startsWith("data:")) {
                        // Multi-line SSE data fields are joined without a separator; the 5 skips
                        // the "data:" prefix.
                        buf.append(line.substring(5).trim())
                    } else if (line.isEmpty() && buf.isNotEmpty()) {
                        handle(buf.toString())
                        buf.clear()
                    }
                }
            }
        } } finally { try { conn.disconnect() } catch (_: Throwable) {} }
    }

    private fun handle(data: String) {
        // Универсальный парсинг: сначала проверяем поле `kind` для маршрутизации.
        val root = try { json.parseToJsonElement(data).jsonObject } catch (_: Throwable) { return }
        val kind = root["kind"]?.jsonPrimitive?.content ?: return

        when (kind) {
            "sms" -> {
                handleSms(root)
                return
            }

            "onair" -> { /* handled below */ }

            else -> return // неизвестный kind — игнорируем
        }

        // ── kind == "onair" ───────────────────────────────────────────────
        val now = System.currentTimeMillis()
        // Without a "calls" array the whole event is dropped and onair stays as it was.
        val callsArr = try { root["calls"]!!.jsonArray } catch (_: Throwable) { return }

        val current = callsArr.mapNotNull { el ->
            val obj = el.jsonObject
            // Entries without a numeric src are skipped; a missing dst becomes 0.
            val src = obj["src"]?.jsonPrimitive?.content?.toLongOrNull() ?: return@mapNotNull null
            val dst = obj["dst"]?.jsonPrimitive?.content?.toLongOrNull() ?: 0L
            // The literal string "null" counts as no callsign.
            val cs = obj["callsign"]?.jsonPrimitive?.content?.takeIf { it != "null" && it.isNotBlank() }
            Triple(src, dst, cs)
        }

        // Новые эфиры — добавить/обновить в onair
        val prevOnair = _onair.value
        val newOnair = current.map { (src, dst, cs) ->
            val existing = prevOnair.firstOrNull { it.src == src && it.dst == dst }
            OnairCall(
                src = src,
                dst = dst,
                callsign = cs ?: existing?.callsign,
                startedAt = existing?.startedAt ?: now,
            )
        }

        // Эфиры, которые ушли из активных — в recent
        val ended = prevOnair.filter { old ->
            newOnair.none { it.src == old.src && it.dst == old.dst }
        }
        if (ended.isNotEmpty()) {
            val recentEntries = ended.map {
                RecentCall(
                    it.src,
                    it.dst,
                    it.callsign,
                    ((now - it.startedAt) / 1000).toInt().coerceAtLeast(1),
                    now,
                )
            }
            // Newest endings go first; only the latest 30 are kept.
            _recent.value = (recentEntries + _recent.value).take(30)
        }

        _onair.value = newOnair
    }

    /** Обработка события kind:"sms". Дедупликация — по (src, текст) в окне 20 c. */
    private fun handleSms(root: JsonObject) {

        // is_group == "true" — групповая рассылка, не 1:1 — пропускаем
        if (root["is_group"]?.jsonPrimitive?.content == "true") return

        val src = root["src"]?.jsonPrimitive?.content?.toIntOrNull() ?: return
        val text = root["text"]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() } ?: return
        val callsign = root["callsign"]?.jsonPrimitive?.content?.takeIf { it != "null" && it.isNotBlank() }

        scope.launch {
            val now = System.currentTimeMillis()
            // Дедупликация: ищем входящее сообщение с тем же src + text в последние 20 c
            val recentLog = try { store.smsLog.first() } catch (_: Throwable) { emptyList<SmsLogEntry>() }
            // Incoming entries store the sender in dst, so src is compared with dst; only entries
            // from the last 20 s count.
            val isDuplicate = recentLog.any { e ->
                !e.outgoing &&
                e.dst == src &&
                e.text == text &&
                (now - e.timeMillis) < 20_000L
            }
            if (isDuplicate) return@launch

            // Добавляем в лог
            store.addSmsLog(
                SmsLogEntry(
                    timeMillis = now,
                    serverName = "",
                    dst = src,           // входящее: dst = номер отправителя
                    text = text,
                    outgoing = false,
                    group = false,
                    senderId = src,
                    read = false,
                )
            )
            // Runs after the log write and never for a duplicate.
            onSms?.invoke(src, callsign, text)
        }
    }
}
