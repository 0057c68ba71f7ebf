package ru.talvalia.app.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** One-stop access to DataStore-backed persisted state. */
class AppStore(private val context: Context) {
    /** Same Json config as the DataStore accesses — one shared instance. */
    internal val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    /**
     * These strings are the names on disk. Renaming one orphans its stored value.
     */
    internal object Keys {
        val SERVERS = stringPreferencesKey("servers")
        val SELECTED_SERVER = stringPreferencesKey("selected_server")   // Slot A
        val SELECTED_SERVER_B = stringPreferencesKey("selected_server_b") // Slot B
        val CALLLOG = stringPreferencesKey("calllog")
        val SMSLOG = stringPreferencesKey("smslog")
        val CONTACTS = stringPreferencesKey("contacts")
        val PALETTE = stringPreferencesKey("palette")
        val MODE = stringPreferencesKey("mode")
        val LICENSES = stringPreferencesKey("licenses")  // Json: кеш моих лицензий
        val AUTORECONNECT = booleanPreferencesKey("autoreconnect")
        val SLOT_COUNT = intPreferencesKey("slot_count")
        val POC_MODE = booleanPreferencesKey("poc_mode")  // deprecated, см. UI_MODE
        val GU_AUTO = booleanPreferencesKey("gu_auto")    // авто-вход в группу при входе на сервер
        val UI_MODE = stringPreferencesKey("ui_mode")
        val PTT_KEYCODE = intPreferencesKey("ptt_keycode")  // аппаратная клавиша PTT (0 = авто)
        val CHANNEL_TG = intPreferencesKey("channel_tg")        // выбранная группа на главном экране
        val CHANNEL_NAME = stringPreferencesKey("channel_name") // её отображаемое имя
        val SCAN_TG = intPreferencesKey("scan_tg")              // TG, выбранный в окне сканирования
        val USER_EXITED = booleanPreferencesKey("user_exited")  // пользователь отключился вручную (для auto-reconnect)
        val PTT_VOLUME_KEYS = booleanPreferencesKey("ptt_volume_keys") // PTT по кнопкам громкости
        val PTT_HOLD = booleanPreferencesKey("ptt_hold")               // PTT удержанием (false = тумблер)
        val HEADSET_AUDIO = booleanPreferencesKey("headset_audio")     // аудио в гарнитуру; false = динамик
        val PTT_TONE = booleanPreferencesKey("ptt_tone")               // звуки PTT
        val MIC_GAIN = floatPreferencesKey("mic_gain")                 // усиление передачи TX, множитель
        val P50_FONT = floatPreferencesKey("p50_font")                 // масштаб шрифта навигатора, 1.0 = обычный
        val RX_GAIN = floatPreferencesKey("rx_gain")                   // усиление приёма RX, множитель
        val RX_NORMALIZE = booleanPreferencesKey("rx_normalize")       // нормализация приёма
        val TRIAL_TOKEN = stringPreferencesKey("trial_token")    // токен пробного доступа
        val TRIAL_EXP = longPreferencesKey("trial_exp")          // срок пробного доступа
        val TIME_FLOOR = longPreferencesKey("time_floor")        // наибольшее «текущее» время (анти-сброс часов)
        val SERVER_STATE = stringPreferencesKey("server_state")  // вердикт сервера
        val SERVER_EXP = longPreferencesKey("server_exp")        // его timestamp
        val PORTAL_TOKEN = stringPreferencesKey("portal_token")  // токен портала
        val PORTAL_USER = stringPreferencesKey("portal_user")    // Json пользователя портала
        val SHARE_LOCATION = booleanPreferencesKey("share_location") // передача геолокации
        val UPD_SKIPPED = intPreferencesKey("upd_skipped_code")  // vc, который пользователь пропустил навсегда
        val UPD_LATER_UNTIL = longPreferencesKey("upd_later_until") // «Позже»: не предлагать снова до этого времени (epoch ms)
        val UPD_LATER_CODE = intPreferencesKey("upd_later_code")    // для какого vc отложено
    }

    val portalToken: Flow<String> = PortalTokenFlow(context.dataStore.data)
    val portalUser: Flow<String> = PortalUserFlow(context.dataStore.data)
    val trialToken: Flow<String?> = context.dataStore.data.map { it[Keys.TRIAL_TOKEN] }
    /**
     * 0 means no trial expiry has been stored.
     */
    val trialExp: Flow<Long> = context.dataStore.data.map { it[Keys.TRIAL_EXP] ?: 0L }
    val timeFloor: Flow<Long> = context.dataStore.data.map { it[Keys.TIME_FLOOR] ?: 0L }
    val serverState: Flow<String?> = context.dataStore.data.map { it[Keys.SERVER_STATE] }
    /**
     * This stays null until setServerVerdict has run once, unlike trialExp, which falls back to 0.
     */
    val serverExp: Flow<Long?> = context.dataStore.data.map { it[Keys.SERVER_EXP] }
    /**
     * A missing value or one below 1 reads as 1. setSlotCount stores the raw value, so this is the
     * only clamp.
     */
    val slotCount: Flow<Int> = context.dataStore.data.map { it[Keys.SLOT_COUNT]?.takeIf { n -> n >= 1 } ?: 1 }
    /**
     * An explicit UI_MODE wins. Only when it is absent does the legacy POC_MODE flag decide
     * between POC and NORMAL.
     */
    val uiMode: Flow<String> = context.dataStore.data.map { p ->
        p[Keys.UI_MODE] ?: if (p[Keys.POC_MODE] ?: false) UiMode.POC else UiMode.NORMAL
    }
    /**
     * This is derived from uiMode, so setUiMode is the only way to change it.
     */
    val pocMode: Flow<Boolean> = uiMode.map { it == UiMode.POC }  // обратная совместимость для старых читателей
    /** Авто-вход в выбранную группу при входе на сервер. */
    val guAuto: Flow<Boolean> = uiMode.map { it == UiMode.POC }   // только в режиме POC
    /** Аппаратная клавиша PTT. 0 = авто-детект. */
    val pttKeyCode: Flow<Int> = context.dataStore.data.map { it[Keys.PTT_KEYCODE] ?: 0 }
    /** PTT по кнопкам громкости. Вкл. по умолчанию. */
    val pttVolumeKeys: Flow<Boolean> = context.dataStore.data.map { it[Keys.PTT_VOLUME_KEYS] ?: true }
    /** Удержание PTT: true — отпустил = стоп; false — тумблер. По умолчанию удержание. */
    val pttHold: Flow<Boolean> = context.dataStore.data.map { it[Keys.PTT_HOLD] ?: true }
    /** Аудио в гарнитуру, а не в динамик. По умолчанию вкл. */
    val headsetAudio: Flow<Boolean> = context.dataStore.data.map { it[Keys.HEADSET_AUDIO] ?: true }
    /** Звуки PTT. По умолчанию выкл. */
    val pttTone: Flow<Boolean> = context.dataStore.data.map { it[Keys.PTT_TONE] ?: false }
    // Усиление TX (микрофон) и RX (динамик), множитель (1.0 — без усиления). Дефолты: mic 1.2, rx 1.0.
    val micGain: Flow<Float> = MicGainFlow(context.dataStore.data)
    /**
     * The 1.0 default must match the fallback in adjustRxGain, or the first adjustment would
     * start from a different base.
     */
    val rxGain: Flow<Float> = RxGainFlow(context.dataStore.data)
    /** Нормализация приёма. По умолчанию выкл. */
    val rxNormalize: Flow<Boolean> = context.dataStore.data.map { it[Keys.RX_NORMALIZE] ?: false }
    val autoReconnect: Flow<Boolean> = context.dataStore.data.map { it[Keys.AUTORECONNECT] ?: true }
    /** Передача геолокации. false (по умолчанию) ⇒ GPS не шлётся. */
    val shareLocation: Flow<Boolean> = context.dataStore.data.map { it[Keys.SHARE_LOCATION] ?: false }
    val servers: Flow<List<Server>> = context.dataStore.data.map { p ->
        p[Keys.SERVERS]?.let { runCatching { json.decodeFromString<List<Server>>(it) }.getOrNull() } ?: emptyList()
    }
    val selectedServerId: Flow<String?> = context.dataStore.data.map { it[Keys.SELECTED_SERVER] }
    val selectedServerIdB: Flow<String?> = context.dataStore.data.map { it[Keys.SELECTED_SERVER_B] }
    /**
     * A corrupt stored log reads as empty, and the next add replaces it.
     */
    val callLog: Flow<List<CallLogEntry>> = context.dataStore.data.map { it.callList() }
    val smsLog: Flow<List<SmsLogEntry>> = context.dataStore.data.map { it.smsList() }
    /** The stored logs, also read inside an edit so that its read and write are one transaction. */
    private fun Preferences.callList(): List<CallLogEntry> =
        this[Keys.CALLLOG]?.let { runCatching { json.decodeFromString<List<CallLogEntry>>(it) }.getOrNull() } ?: emptyList()
    private fun Preferences.smsList(): List<SmsLogEntry> =
        this[Keys.SMSLOG]?.let { runCatching { json.decodeFromString<List<SmsLogEntry>>(it) }.getOrNull() } ?: emptyList()
    val contacts: Flow<List<Contact>> = context.dataStore.data.map { p ->
        p[Keys.CONTACTS]?.let { runCatching { json.decodeFromString<List<Contact>>(it) }.getOrNull() } ?: emptyList()
    }
    /** Выбранная группа (tg сервера) — переживает рестарт APK. 0 = не выбрана. */
    val channelTg: Flow<Int> = context.dataStore.data.map { it[Keys.CHANNEL_TG] ?: 0 }
    val channelName: Flow<String> = context.dataStore.data.map { it[Keys.CHANNEL_NAME] ?: "" }
    /** Пользователь вручную отключился от сервера, чтобы auto-reconnect не вернул его. */
    val userExited: Flow<Boolean> = context.dataStore.data.map { it[Keys.USER_EXITED] ?: false }
    /** TG, выбранный в окне сканирования. 0 = не выбран. */
    val scanTg: Flow<Int> = context.dataStore.data.map { it[Keys.SCAN_TG] ?: 0 }
    val palette: Flow<String> = context.dataStore.data.map { it[Keys.PALETTE] ?: "A" }
    /**
     * This is a separate key from UI_MODE, with its own NORMAL default.
     */
    val mode: Flow<String> = context.dataStore.data.map { it[Keys.MODE] ?: UiMode.NORMAL }
    /** Кеш моих лицензий. */
    val licenses: Flow<List<String>> = context.dataStore.data.map { p ->
        p[Keys.LICENSES]?.let { runCatching { json.decodeFromString<List<String>>(it) }.getOrNull() }
            ?: emptyList()
    }

    /** Число непрочитанных входящих SMS для бейджа, считается из истории на лету. */
    val smsUnread: Flow<Int> = smsLog.map { log -> log.count { !it.read && !it.outgoing } }

    // Масштаб шрифта навигатора, 1.0 = обычный.
    val p50Font: Flow<Float> = context.dataStore.data.map { it[Keys.P50_FONT] ?: 1f }

    // Пропущенный пользователем код обновления навсегда + «Позже» до указанного момента.
    val updSkipped: Flow<Int> = context.dataStore.data.map { it[Keys.UPD_SKIPPED] ?: 0 }
    /**
     * 0 means no postponement is active.
     */
    val updLaterUntil: Flow<Long> = context.dataStore.data.map { it[Keys.UPD_LATER_UNTIL] ?: 0L }
    /**
     * 0 means no version code is postponed.
     */
    val updLaterCode: Flow<Int> = context.dataStore.data.map { it[Keys.UPD_LATER_CODE] ?: 0 }

    /** Сохранить токен портала и данные пользователя. */
    suspend fun setPortal(token: String, userJson: String) {
        // Token and user are written in one edit, so a reader never sees one without the other.
        context.dataStore.edit { it[Keys.PORTAL_TOKEN] = token; it[Keys.PORTAL_USER] = userJson }
    }
    suspend fun clearPortal() {
        // Both keys are removed in one edit.
        context.dataStore.edit { it.remove(Keys.PORTAL_TOKEN); it.remove(Keys.PORTAL_USER) }
    }

    /**
     * Поднять «наибольшее виденное время» (анти-сброс часов), только если пришло больше
     * сохранённого — пишем только реальное продвижение.
     */
    suspend fun bumpTimeFloor(sec: Long) {
        // Non-positive times are ignored and never lower the floor.
        if (sec <= 0L) return
        // The comparison runs inside the edit transaction, so concurrent bumps keep the stored
        // value monotonic.
        context.dataStore.edit { if (sec > (it[Keys.TIME_FLOOR] ?: 0L)) it[Keys.TIME_FLOOR] = sec }
    }

    /** Записать вердикт сервера и его время. */
    suspend fun setServerVerdict(state: String, exp: Long) {
        context.dataStore.edit {
            // State and timestamp are written together, so serverExp always belongs to the current
            // serverState.
            it[Keys.SERVER_STATE] = state
            it[Keys.SERVER_EXP] = exp
        }
    }

    /** Последняя выбранная вручную группа — переживает рестарт APK. */
    suspend fun setChannel(tg: Int, name: String) {
        // Group id and its display name are written together, so they cannot diverge.
        context.dataStore.edit { it[Keys.CHANNEL_TG] = tg; it[Keys.CHANNEL_NAME] = name }
    }

    /** true = ручной выход (сброс auto-reconnect). */
    suspend fun setUserExited(v: Boolean) {
        context.dataStore.edit { it[Keys.USER_EXITED] = v }
    }

    /** TG выбранный в окне сканирования — запомнить, чтобы восстановить при следующем открытии. */
    suspend fun setScanTg(tg: Int) {
        context.dataStore.edit { it[Keys.SCAN_TG] = tg }
    }

    /** Выбранный Слот A. */
    suspend fun setSelectedServer(id: String?) {
        // Passing null removes the key, so selectedServerId emits null, not an empty string.
        context.dataStore.edit { if (id == null) it.remove(Keys.SELECTED_SERVER) else it[Keys.SELECTED_SERVER] = id }
    }

    /** Выбранный Слот B. */
    suspend fun setSelectedServerB(id: String?) {
        // Passing null removes the key, so selectedServerIdB emits null.
        context.dataStore.edit { if (id == null) it.remove(Keys.SELECTED_SERVER_B) else it[Keys.SELECTED_SERVER_B] = id }
    }

    suspend fun addCallLog(entry: CallLogEntry) = context.dataStore.edit { p ->
        val list = p.callList()
        // Newest first, capped at 200. The 201st, oldest entry is dropped.
        val cut  = (listOf(entry) + list).take(200)
        p[Keys.CALLLOG] = json.encodeToString(cut)
    }

    suspend fun clearCallLog() {
        // This stores an empty JSON array rather than removing the key. Both read back as an empty
        // list.
        context.dataStore.edit { it[Keys.CALLLOG] = json.encodeToString(emptyList<CallLogEntry>()) }
    }

    suspend fun addSmsLog(entry: SmsLogEntry) = context.dataStore.edit { p ->
        val list = p.smsList()
        // Не больше 200 сообщений на диалог и 2000 всего: шумный диалог не вытесняет другие.
        val perThread = HashMap<String, Int>()
        val kept = ArrayList<SmsLogEntry>()
        // The new entry goes first, so within each thread the newest 200 survive. For example, a
        // thread already holding 200 loses its oldest message when one more arrives.
        for (e in listOf(entry) + list) {
            val k = e.threadKey()
            val n = (perThread[k] ?: 0) + 1
            perThread[k] = n
            if (n <= 200) kept.add(e)
        }
        // The 2000 total cap is applied after the per-thread filter, over the newest-first order.
        val cut = kept.take(2000)
        p[Keys.SMSLOG] = json.encodeToString(cut)
    }

    /**
     * Отметить прочитанными все входящие в [serverId]+[dst]+[group]. Пишет только если
     * есть что отмечать.
     */
    suspend fun markThreadRead(serverId: String?, group: Boolean, dst: Int) = context.dataStore.edit { p ->
        val log = p.smsList()
        // Дешёвая проба без аллокации: нечего отмечать — ничего не пишем.
        if (log.none { !it.read && !it.outgoing && it.serverId == serverId && it.group == group && it.dst == dst }) return@edit
        val updated = log.map { e ->
            if (!e.read && !e.outgoing && e.serverId == serverId && e.group == group && e.dst == dst) e.copy(read = true) else e
        }
        p[Keys.SMSLOG] = json.encodeToString(updated)
    }

    /**
     * Вмержить голосовые сообщения в SMSLOG, дедуп по [SmsLogEntry.serverMsgId].
     */
    suspend fun mergeVoicemail(entries: List<SmsLogEntry>) = context.dataStore.edit { p ->
        if (entries.isEmpty()) return@edit
        val log = p.smsList()
        // Уже известные serverMsgId; новых нет — ничего не пишем.
        val knownIds = log.asSequence().filter { it.serverMsgId != 0L }.mapTo(HashSet()) { it.serverMsgId }
        // Incoming entries with serverMsgId 0 are dropped, so voicemail without a server id never
        // reaches the log.
        val fresh = entries.filter { it.serverMsgId != 0L && it.serverMsgId !in knownIds }
        if (fresh.isEmpty()) return@edit
        // The merged log is re-sorted by timeMillis, newest first, and cut to 2000 in total. The
        // 200-per-thread limit of addSmsLog is not applied here.
        val sorted = (fresh + log).sortedByDescending { it.timeMillis }.take(2000)
        p[Keys.SMSLOG] = json.encodeToString(sorted)
    }

    /** Удалить весь диалог: сообщения с [serverId]+[dst]+[group]. */
    suspend fun deleteSmsThread(serverId: String?, group: Boolean, dst: Int) = context.dataStore.edit { p ->
        val list = p.smsList().filterNot { it.serverId == serverId && it.group == group && it.dst == dst }
        p[Keys.SMSLOG] = json.encodeToString(list)
    }

    /** Удалить одно сообщение из журнала (по времени + абоненту + направлению + тексту). */
    suspend fun deleteSmsMessage(entry: SmsLogEntry) = context.dataStore.edit { p ->
        val list = p.smsList().filterNot {
            // Matching ignores serverId and group, so identical entries in different threads are
            // removed together.
            it.timeMillis == entry.timeMillis && it.dst == entry.dst && it.outgoing == entry.outgoing && it.text == entry.text
        }
        p[Keys.SMSLOG] = json.encodeToString(list)
    }

    suspend fun clearSmsLog() {
        // This writes an empty array, which smsUnread then counts as 0.
        context.dataStore.edit { it[Keys.SMSLOG] = json.encodeToString(emptyList<SmsLogEntry>()) }
    }

    /**
     * Дозаписать статистику завершённого вызова: ищем запись по времени начала
     * ([startMillis]) с нулевой длительностью и пишем длительность/BER/loss.
     * Если такой записи нет — ничего не делаем.
     */
    suspend fun setCallStats(startMillis: Long, durationSec: Int, ber: Int, loss: Int) = context.dataStore.edit { p ->
        val list = p.callList()
        val updated = list.map { e ->
            if (e.timeMillis == startMillis && e.durationSec == 0)
                // Negative durations are stored as 0. A stored duration of 0 leaves the entry
                // matchable by a later call with the same startMillis.
                e.copy(durationSec = durationSec.coerceAtLeast(0), ber = ber, loss = loss) else e
        }
        // Structural list equality (the entries are copied data objects) detects that no entry
        // matched, and then nothing is written.
        if (updated == list) return@edit
        p[Keys.CALLLOG] = json.encodeToString(updated)
    }

    /** Сохранить список контактов целиком (отсортированным). */
    suspend fun saveContacts(list: List<Contact>) {
        // Sorting uses String ordering on name, which is case-sensitive.
        context.dataStore.edit { it[Keys.CONTACTS] = json.encodeToString(list.sortedBy { it.name }) }
    }

    suspend fun setPalette(value: String) { context.dataStore.edit { it[Keys.PALETTE] = value } }
    /** Масштаб шрифта навигатора (см. P50_FONT). */
    suspend fun setP50Font(value: Float) { context.dataStore.edit { it[Keys.P50_FONT] = value } }
    suspend fun setMode(value: String) { context.dataStore.edit { it[Keys.MODE] = value } }
    suspend fun setAutoReconnect(value: Boolean) { context.dataStore.edit { it[Keys.AUTORECONNECT] = value } }
    /** Включить/выключить передачу геолокации (см. shareLocation). */
    suspend fun setShareLocation(value: Boolean) { context.dataStore.edit { it[Keys.SHARE_LOCATION] = value } }

    /** Пользователь нажал «не обновляться»: больше не предлагать этот vc. */
    suspend fun skipUpdate(code: Int) { context.dataStore.edit { it[Keys.UPD_SKIPPED] = code } }
    /** Пользователь нажал «позже»: не предлагать [code] до [untilMs] (epoch ms). */
    suspend fun postponeUpdate(code: Int, untilMs: Long) { context.dataStore.edit { it[Keys.UPD_LATER_UNTIL] = untilMs; it[Keys.UPD_LATER_CODE] = code } }
    /**
     * Any Int is stored, and slotCount maps values below 1 to 1 on read.
     */
    suspend fun setSlotCount(value: Int) { context.dataStore.edit { it[Keys.SLOT_COUNT] = value } }
    suspend fun setUiMode(value: String) { context.dataStore.edit { it[Keys.UI_MODE] = value } }
    /** Записать код клавиши PTT или 0 = авто-детект. */
    suspend fun setPttKeyCode(value: Int) { context.dataStore.edit { it[Keys.PTT_KEYCODE] = value } }
    suspend fun setPttVolumeKeys(value: Boolean) { context.dataStore.edit { it[Keys.PTT_VOLUME_KEYS] = value } }
    suspend fun setPttHold(value: Boolean) { context.dataStore.edit { it[Keys.PTT_HOLD] = value } }
    suspend fun setHeadsetAudio(value: Boolean) { context.dataStore.edit { it[Keys.HEADSET_AUDIO] = value } }
    suspend fun setPttTone(value: Boolean) { context.dataStore.edit { it[Keys.PTT_TONE] = value } }
    suspend fun setMicGain(value: Float) { context.dataStore.edit { SetMicGain(value)(it) } }
    suspend fun setRxGain(value: Float) { context.dataStore.edit { it.setRxGain(value) } }
    /** Подкоррекция усиления передачи: текущее + d. */
    suspend fun adjustMicGain(d: Float) { context.dataStore.edit(AdjustMicGainAction(d)) }
    /** Подкоррекция усиления приёма: текущее + d. */
    suspend fun adjustRxGain(d: Float) { context.dataStore.edit(AdjustRxGainAction(d)) }
    suspend fun setRxNormalize(value: Boolean) { context.dataStore.edit { it[Keys.RX_NORMALIZE] = value } }

    /** Кеш моих лицензий. */
    suspend fun saveLicenses(list: List<String>) {
        context.dataStore.edit { it[Keys.LICENSES] = json.encodeToString(list) }
    }

    suspend fun setTrial(token: String, expSec: Long) {
        // Token and expiry (seconds) change together in one edit.
        context.dataStore.edit { it[Keys.TRIAL_TOKEN] = token; it[Keys.TRIAL_EXP] = expSec }
    }

    suspend fun saveServers(list: List<Server>) {
        context.dataStore.edit { it[Keys.SERVERS] = json.encodeToString(list) }
    }

    /**
     * Атомный read-modify-write списка серверов внутри одной транзакции edit(), чтобы
     * параллельные правки не затирали друг друга.
     */
    suspend fun updateServers(transform: (List<Server>) -> List<Server>) {
        // Reading and writing inside one edit serialises concurrent updates. A corrupt stored list
        // reaches transform as empty.
        context.dataStore.edit { p ->
            val cur = p[Keys.SERVERS]?.let { runCatching { json.decodeFromString<List<Server>>(it) }.getOrNull() } ?: emptyList()
            // The result of transform replaces the stored list entirely.
            p[Keys.SERVERS] = json.encodeToString(transform(cur))
        }
    }

    /**
     * Перевести все серверы в режим хотспота; частота вне допустимого диапазона заменяется
     * на 438.8 МГц. Идемпотентна: если ничего не изменилось, ничего не пишет.
     */
    suspend fun migrateServersToHotspot() {
        if (servers.first().isEmpty()) return
        // Read and written in one edit, so a concurrent updateServers is not overwritten.
        updateServers { cur -> cur.map {
            // A frequency counts as valid only in 1..999_999_999 Hz. Zero, negative or ten-digit
            // values all become 438_800_000, so a server stored with hbFreqHz = 0 leaves with
            // 438.8 MHz and hbHotspot = true.
            val hz = if (it.hbFreqHz in 1..999_999_999) it.hbFreqHz else 438_800_000
            // A new copy is made only when a field actually changes, so already-migrated servers
            // stay equal and DataStore skips the unchanged write.
            if (!it.hbHotspot || it.hbFreqHz != hz) it.copy(hbHotspot = true, hbFreqHz = hz) else it
        } }
    }
}
