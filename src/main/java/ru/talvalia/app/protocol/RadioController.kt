package ru.talvalia.app.protocol

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.SystemClock
import android.util.Log
import com.example.mbev.Vocoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.talvalia.app.audio.AudioEngine
import ru.talvalia.app.data.AppStore
import ru.talvalia.app.data.CallLogEntry
import ru.talvalia.app.data.Server
import ru.talvalia.app.data.ServerType
import ru.talvalia.app.data.SmsLogEntry
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Fixed at 16 and visible only within this file.
 */
private const val SPEC_BANDS = 16

private const val TAG = "TalvaLia"

class RadioController(
    private val scope: CoroutineScope,
    private val store: AppStore,
    context: Context? = null,
    private val shouldListen: () -> Boolean = { true },
    private val onSms: (srcId: Int, text: String) -> Unit = { _, _ -> },
) {
    private val hb = HomebrewClient(scope, context)
    private val audio = AudioEngine(context)
    val state: StateFlow<ConnState> = hb.state
    val talker: StateFlow<TalkerInfo?> = hb.talker
    val log: SharedFlow<String> = hb.log
    private val _lastTalker = MutableStateFlow<TalkerInfo?>(null)
    val lastTalker: StateFlow<TalkerInfo?> = _lastTalker.asStateFlow()

    private val _ptt = MutableStateFlow(false)
    val ptt: StateFlow<Boolean> = _ptt.asStateFlow()
    /** Передача запущена аппаратной кнопкой, а не экранной. */
    private val _txByButton = MutableStateFlow(false)
    val txByButton: StateFlow<Boolean> = _txByButton.asStateFlow()

    // --- сигналометр + спектр (уровень RX/TX + 16 полос) ---
    private val _telemetry = MutableStateFlow(Telemetry())
    val telemetry: StateFlow<Telemetry> = _telemetry.asStateFlow()
    private val _spectrum = MutableStateFlow(FloatArray(SPEC_BANDS))
    val spectrum: StateFlow<FloatArray> = _spectrum.asStateFlow()
    @Volatile private var specFill = 0
    private val specWin = ShortArray(256)
    private val specSmooth = FloatArray(SPEC_BANDS)
    @Volatile private var lastSpecMs: Long = 0L   // момент последних PCM-блоков (RX/TX)
    @Volatile private var levelSmooth = 0f
    @Volatile private var txLevelSmooth = 0f
    @Volatile private var jitterMs = 0f
    @Volatile private var lastVoiceArriveMs = 0L

    // Имя/адрес активного сервера сессии — для журнала
    @Volatile private var serverName: String = ""
    @Volatile private var serverId: String = ""
    @Volatile private var srcDmrId: Int = 0
    @Volatile private var serverIsXlx: Boolean = false
    @Volatile private var currentModule: String = "A"
    @Volatile private var currentModuleIndex: Int = 1
    @Volatile private var pendingLink: Boolean = false
    @Volatile private var pendingTg: Int = 0
    @Volatile private var currentTg: Int = 0
    @Volatile private var scanOn: Boolean = false
    @Volatile private var scanTg: Int = 0  // 0 — нет TG для скана
    private val _scanActive = MutableStateFlow(false)
    val scanActive: StateFlow<Boolean> = _scanActive.asStateFlow()
    @Volatile private var onScanStatic: ((Int) -> Unit)? = null
    fun setOnScanStatic(cb: (Int) -> Unit) { onScanStatic = cb }
    @Volatile private var lastLoggedSrc: Int = 0
    @Volatile private var rxOpenMs: Long = 0
    @Volatile private var txOpenMs: Long = 0
    @Volatile private var rxBerSum = 0; @Volatile private var rxBerN = 0   // средний BER за текущий RX-сеанс
    @Volatile private var rxLossLast = 0                                   // последний процент потерь RX, для журнала

    fun connect(server: Server) {
        jitterMs = 0f; lastVoiceArriveMs = 0L; levelSmooth = 0f
        _telemetry.value = Telemetry()
        serverName = server.name; serverId = server.id; srcDmrId = server.dmrId
        serverIsXlx = server.type == ServerType.XLX
        currentModule = server.module; currentModuleIndex = server.moduleIndex()
        // XLX: модуль линкуется после Connected
        pendingLink = serverIsXlx
        pendingTg = 0
        currentTg = if (serverIsXlx) 0 else server.talkgroup
        // для XLX скан TG не используется
        scanTg = if (serverIsXlx) 0 else server.scanTalkgroup
        // Scan is active only when it is switched on, has a positive TG and the server is not XLX.
        _scanActive.value = scanOn && scanTg > 0 && !serverIsXlx
        val params = ConnParams(
            server.callsign, server.dmrId, server.host, server.port,
            if (server.type == ServerType.XLX) server.password.ifBlank { "passw0rd" } else server.password,
            server.colorCode, server.slot, if (server.type == ServerType.XLX) "" else server.options,
            server.essid,
            server.type == ServerType.BRANDMEISTER && server.bmAutoUnlink,
            if (server.type == ServerType.HBLINK) "%09d".format(server.hbFreqHz.coerceIn(0, 999999999)) else "000000000")
        if (audio.headsetAudio) audio.startHeadsetAudio()
        audio.startPlayback()
        hb.connect(params)
    }

    fun selectModule(m: String) {
        currentModule = m
        // буква модуля → номер 1..26 (пусто — «A»)
        currentModuleIndex = ((m.firstOrNull()?.uppercaseChar()?.code ?: 'A'.code) - 'A'.code + 1).coerceIn(1, 26)
        if (state.value is ConnState.Connected && serverIsXlx) {
            hb.switchModule(currentModuleIndex)
        }
    }

    // --- цель исходящей передачи: группа или конкретный корреспондент (приватный вызов) ---
    @Volatile private var txGroup = true
    @Volatile private var txDst = 9
    // цель АКТИВНОЙ передачи: pttUp шлёт терминатор туда, куда стартовал pttDown
    @Volatile private var activeDst = 9
    @Volatile private var activeGroup = true
    private val _txTarget = MutableStateFlow(true to 9)
    val txTarget: StateFlow<Pair<Boolean, Int>> = _txTarget.asStateFlow()
    private val _privateTarget = MutableStateFlow<Int?>(null)
    val privateTarget: StateFlow<Int?> = _privateTarget.asStateFlow()
    fun setTxTarget(group: Boolean, targetId: Int) { txGroup = group; txDst = targetId; _txTarget.value = group to targetId }
    /** Приватный вызов на конкретную станцию по её ID. */
    fun setPrivateTarget(dst: Int) { if (dst <= 0) return; _privateTarget.value = dst; setTxTarget(false, dst) }
    // Clearing the private target falls back to a group call on the current TG.
    fun clearPrivateTarget() { _privateTarget.value = null; setTxTarget(true, currentTg) }

    /** Слот для передачи. */
    fun setSlot(slot: Int) { hb.txSlot = slot }

    fun unlinkDynamic() { hb.unlinkDynamic() }

    /** SMS корреспонденту: только при разрешении, на Connected и с непустым текстом.
     *  После отправки — запись в журнал SMS (исходящие). */
    fun sendSms(dst: Int, text: String) {
        if (!shouldListen()) return      // SMS запрещены — не отправляем
        val c = state.value
        // Invalid requests are dropped without notice. The log entry is written only from the send
        // callback.
        if (c !is ConnState.Connected || dst <= 0 || text.isBlank()) return
        val ts = System.currentTimeMillis()
        hb.sendSms(dst, text) {
            scope.launch {
                store.addSmsLog(SmsLogEntry(ts, serverName, dst, text, outgoing = true,
                    serverId = serverId, group = false, senderId = srcDmrId,
                    read = true, status = "sent"))
            }
        }
    }

    /** Последняя отправленная GPS-позиция: отчёт шлём только при значимом сдвиге или по интервалу. */
    @Volatile private var lastGpsLat = 0.0
    @Volatile private var lastGpsLon = 0.0
    @Volatile private var lastGpsMs = 0L

    /** Координаты для GPS-отчётов; null — не шлём. */
    fun setLocation(lat: Double, lon: Double) { hb.location = lat to lon }
    fun clearLocation() { hb.location = null }
    fun subscribeTg(dst: Int) {
        // The TG is remembered even when offline. Subscription happens only while Connected on a
        // non-XLX server.
        if (dst > 0) currentTg = dst
        // подписка сразу — только на Connected и не для XLX
        if (state.value is ConnState.Connected && !serverIsXlx && dst > 0) hb.subscribeBurst(dst)
    }
    // для XLX скан не включается; текущий TG скана сразу отдаётся в onScanStatic
    fun setScan(on: Boolean, tg: Int) {
        scanOn = on; scanTg = if (serverIsXlx) 0 else tg
        _scanActive.value = on && scanTg > 0 && !serverIsXlx
        pushScanStatic()
    }
    fun disconnect() {
        hb.disconnect(); audio.stopPlayback(); audio.stopHeadsetAudio(); _ptt.value = false; _txByButton.value = false
    }
    // звук нажатия/отпускания PTT (настройка pttTone); ошибки генератора глушим
    @Volatile private var pttToneOn = true
    // Created lazily at volume 60. If creation fails the value is null and tones are skipped.
    private val toneGen: ToneGenerator? by lazy { runCatching { ToneGenerator(AudioManager.STREAM_MUSIC, 60) }.getOrNull() }
    private fun pttTone(press: Boolean) {
        if (!pttToneOn) return
        runCatching { toneGen?.startTone(if (press) ToneGenerator.TONE_PROP_BEEP else ToneGenerator.TONE_PROP_ACK, if (press) 90 else 160) }
    }

    // таймаут передачи: PTT отпускается автоматически через TOT_MS непрерывного эфира
    private val TOT_MS = 180_000L // 3 минуты
    private var totJob: Job? = null
    /** true, когда TOT сработал и сам отпустил PTT; сбрасывается clearTot() или новым pttDown. */
    private val _totFired = MutableStateFlow(false)
    val totFired: StateFlow<Boolean> = _totFired
    @Volatile private var txVocoder: Vocoder? = null

    fun pttDown(viaScreen: Boolean = false) {
        // A repeated press while already transmitting is ignored. A press that is then refused
        // still clears the TOT flag.
        if (_ptt.value) return
        // новый эфир — снять флаг TOT прошлого раза
        _totFired.value = false
        // в эфир — только будучи подключёнными
        if (state.value !is ConnState.Connected) { Log.i(TAG, "pttDown ignored: not connected"); return }
        // канал занят чужим голосом — не передаём
        if (talker.value != null) { Log.i(TAG, "pttDown blocked: линия занята"); return }
        _ptt.value = true; pttTone(true); _txByButton.value = !viaScreen
        // The destination is captured at key-down so that changing the target during transmission
        // cannot send the terminator somewhere else.
        activeDst = txDst; activeGroup = txGroup
        val dst = txDst
        val group = txGroup
        // наша передача — как последний говорящий
        _lastTalker.value = TalkerInfo(srcDmrId, dst, 2, group)
        // This timestamp is the call-log key. The stats written at pttUp use the same value
        // through txOpenMs.
        val ts = System.currentTimeMillis()
        txOpenMs = ts
        scope.launch { store.addCallLog(CallLogEntry(ts, serverName, srcDmrId.toString(), if (serverIsXlx) currentModule else null, true, serverId, dst, group)) }
        // The encoder is created once and kept across transmissions. If creation fails, the level
        // and spectrum still update, but no voice is sent.
        if (txVocoder == null) txVocoder = runCatching { Vocoder() }.getOrNull()
        Log.i(TAG, "pttDown dst=$dst group=$group voc=${txVocoder != null}")
        hb.txStart(dst, group)
        // старт TOT-таймера; отменяется в pttUp
        totJob?.cancel()
        totJob = scope.launch {
            delay(TOT_MS)
            // PTT так и не отпустили в этом же сеансе — режем
            if (_ptt.value && txOpenMs == ts) {
                Log.w(TAG, "TOT: передача дольше ${TOT_MS/1000} с, отпускаю")
                _totFired.value = true
                pttUp()
            }
        }
        // Frames are collected per transmission and sent in threes. Fewer than three left over at
        // release are never sent.
        val trip = ArrayList<ByteArray>(3)
        audio.startRecord { pcm ->
            // уровень передачи для сигналометра
            var s = 0.0; for (x in pcm) s += x.toDouble() * x
            // The level is RMS divided by 9000 and clamped to 0..1. For example, an RMS of 4500
            // gives 0.5, and anything from 9000 upward gives 1.
            val lvl = (sqrt(s / pcm.size) / 9000.0).toFloat().coerceIn(0f, 1f)
            // The new reading weighs 0.6 and the previous one 0.4, so the meter follows speech
            // quickly.
            txLevelSmooth = txLevelSmooth * 0.4f + lvl * 0.6f
            feedSpectrum(pcm)
            _telemetry.value = _telemetry.value.copy(level = txLevelSmooth, active = true)
            // микрофон -> кодек -> пакет
            val v = txVocoder ?: return@startRecord
            val d = runCatching { v.encode(pcm) }.getOrNull()
            // Only the first 9 bytes of each encoded frame are used. Three frames make one 27-byte
            // packet at offsets 0, 9 and 18.
            if (d != null && d.size >= 9) {   // берём первые 9 байт AMBE
                trip.add(d) // 3 голосовых кадра на пакет
                if (trip.size == 3) {
                    val voice = ByteArray(27)
                    trip[0].copyInto(voice, 0, 0, 9)
                    trip[1].copyInto(voice, 9, 0, 9)
                    trip[2].copyInto(voice, 18, 0, 9)
                    trip.clear()
                    hb.txVoice(voice, dst, group)
                }
            }
        }
    }
    fun clearTot() { _totFired.value = false }

    fun pttUp() {
        if (!_ptt.value) return
        totJob?.cancel(); totJob = null
        _ptt.value = false; _txByButton.value = false; audio.stopRecord(); pttTone(false)
        // терминатор — на адрес, куда вёл текущий TX
        hb.txEnd(activeDst, activeGroup)
        // GPS-отчёт: только при значимом сдвиге или по интервалу
        val now = System.currentTimeMillis()
        val loc = hb.location
        if (loc != null && srcDmrId > 0) {
            // A move counts when either coordinate shifts by more than 0.0015 degrees.
            val moved = abs(loc.first - lastGpsLat) > 0.0015 || abs(loc.second - lastGpsLon) > 0.0015
            // A report is sent every 5 minutes in any case, or after 1 minute if the station
            // moved. Since lastGpsMs starts at 0, the first release with a known location always
            // reports.
            if (now - lastGpsMs > 300_000 || (moved && now - lastGpsMs > 60_000)) {
                lastGpsMs = now; lastGpsLat = loc.first; lastGpsLon = loc.second
                // The report goes out 400 ms after the terminator, not together with it.
                scope.launch { delay(400); hb.sendGpsReport(srcDmrId) }
            }
        }
        // сброс сигналометра/спектра после TX
        txLevelSmooth = 0f; zeroSpectrum(); _telemetry.value = _telemetry.value.copy(level = 0f, active = false)
        val openedAt = txOpenMs
        // Duration is in whole seconds, truncated. TX records are written with BER -1 and loss 0.
        if (openedAt != 0L) { txOpenMs = 0L; val dur = ((System.currentTimeMillis() - openedAt) / 1000).toInt()
            scope.launch { store.setCallStats(openedAt, dur, -1, 0) } }
    }

    fun release() {
        hb.disconnect()
        audio.release()
        runCatching { rxVocoder?.close() }
        rxVocoder = null
        runCatching { txVocoder?.close() }
        txVocoder = null
    }

    // --- внутреннее ---

    private fun closeRxCall() {
        val openedAt = rxOpenMs
        if (openedAt == 0L) return
        // rxOpenMs is zeroed before stats are written, so a second call for the same session does
        // nothing.
        rxOpenMs = 0L
        val dur = ((System.currentTimeMillis() - openedAt) / 1000).toInt()
        // When no valid BER arrived during the session, -1 is stored instead of an average.
        val ber = if (rxBerN > 0) rxBerSum / rxBerN else -1
        val loss = rxLossLast
        scope.launch { store.setCallStats(openedAt, dur, ber, loss) }
    }
    @Volatile private var rxVocoder: Vocoder? = null
    @Volatile private var rxLastVoiceAt = 0L
    // лениво, при первом голосе; ошибка создания — null
    private fun rxVoc(): Vocoder? {
        if (rxVocoder == null) rxVocoder = runCatching { Vocoder() }.getOrNull()
        return rxVocoder
    }

    init {
        // --- приём голоса: AMBE из пакета -> декодер -> воспроизведение + уровень/спектр ---
        // пауза больше 250 мс — новый тёрн, декодер пересоздаётся
        hb.onVoice = onVoice@{ ambe, info ->
            val now = android.os.SystemClock.elapsedRealtime()
            // A gap longer than 250 ms starts a new turn, and a new decoder is created so state
            // from the previous speaker is not carried over. Errors on close are ignored.
            if (now - rxLastVoiceAt > 250L) { runCatching { rxVocoder?.close() }; rxVocoder = null }  // новый тёрн — сброс
            rxLastVoiceAt = now
            val voc = rxVoc() ?: return@onVoice
            for (frame in DmrVoice.extractAmbe(ambe)) {
                // ошибка декода — тишина 160 сэмплов
                val pcm = runCatching { voc.decode(frame) }.getOrElse { ShortArray(160) }
                audio.writePcm(pcm)
                feedSpectrum(pcm)
                var rxs = 0.0; for (x in pcm) rxs += x.toDouble() * x
                val rawLvl = (sqrt(rxs / pcm.size) / 9000.0).toFloat().coerceIn(0f, 1f)
                // RX smoothing uses an even 0.5/0.5 blend.
                levelSmooth = levelSmooth * 0.5f + rawLvl * 0.5f
            }
            // в средний BER идут только значения 0..100
            if (info.ber in 0..100) { rxBerSum += info.ber; rxBerN++ }
            rxLossLast = info.lossPct
            _telemetry.value = _telemetry.value.copy(level = levelSmooth, active = true)
        }
        // --- входящее SMS: при разрешении — в журнал SMS и в onSms ---
        hb.onSms = { src, _, text ->
            if (shouldListen()) {
                scope.launch {
                    store.addSmsLog(SmsLogEntry(System.currentTimeMillis(), serverName, src, text,
                        outgoing = false, serverId = serverId, group = false, senderId = src, read = false))
                }
                onSms(src, text)
            }
        }
        // на Connected: XLX — линк модуля, Homebrew — отложенная подписка на TG
        scope.launch {
            hb.state.collect { c ->
                if (c is ConnState.Connected) {
                    // pendingLink is cleared here, so the module is linked once per connect and
                    // not on every later Connected state.
                    if (serverIsXlx && pendingLink) { pendingLink = false; hb.linkModule(currentModuleIndex) }
                    else if (!serverIsXlx && pendingTg > 0) { val t = pendingTg; pendingTg = 0; hb.subscribeBurst(t); pushScanStatic() }
                }
            }
        }
        // раз в 2 с: пинг и джиттер клиента -> телеметрия
        scope.launch {
            while (true) {
                val cur = _telemetry.value
                val p = hb.pingMs
                _telemetry.value = cur.copy(pingMs = p, jitterMs = hb.pingJitterMs)
                delay(2000)
            }
        }
        // настройки аудио -> движок (живое применение без реконнекта)
        scope.launch { store.micGain.collect { audio.micGain = it } }
        scope.launch { store.rxGain.collect { audio.rxGain = it } }
        scope.launch { store.rxNormalize.collect { audio.rxLevelerEnabled = it } }
        scope.launch { store.headsetAudio.collect { audio.headsetAudio = it } }
        scope.launch { store.pttTone.collect { pttToneOn = it } }
        // спектр и уровень сами падают в ноль, когда PCM не приходит дольше 400 мс
        scope.launch {
            while (true) {
                delay(250)
                // The check runs every 250 ms, so meters fall to zero between 400 and 650 ms after
                // the last PCM block. The live test avoids emitting zeros on every tick.
                if (android.os.SystemClock.elapsedRealtime() - lastSpecMs > 400L) {
                    val cur = _spectrum.value
                    val live = cur.any { it > 0f } || _telemetry.value.level > 0f
                    if (live) { zeroSpectrum(); levelSmooth = 0f; txLevelSmooth = 0f; _telemetry.value = _telemetry.value.copy(level = 0f) }
                }
            }
        }
        // последний говорящий + журнал приёма; talker == null — закрыть RX-сеанс и сбросить индикацию
        scope.launch {
            hb.talker.collect { t ->
                if (t != null && t.srcId != 0) _lastTalker.value = t
                // Each distinct source is logged once per turn. When talker becomes null,
                // lastLoggedSrc is reset so the same station is logged again next time.
                if (t != null && t.srcId != 0 && t.srcId != lastLoggedSrc) {
                    closeRxCall()    // прежний RX-сеанс ещё открыт — закрываем
                    lastLoggedSrc = t.srcId
                    val now = System.currentTimeMillis()
                    rxOpenMs = now
                    rxBerSum = 0; rxBerN = 0; rxLossLast = 0   // новый RX-сеанс — счётчики обнуляем
                    store.addCallLog(CallLogEntry(now, serverName, t.srcId.toString(),
                        if (serverIsXlx) currentModule else null, false, serverId, t.dstId, t.group))
                }
                if (t == null) {   // тишина -> закрыть RX-сеанс + сбросить сигнал/спектр
                    lastLoggedSrc = 0; closeRxCall()
                    jitterMs = 0f; lastVoiceArriveMs = 0L; levelSmooth = 0f; _telemetry.value = _telemetry.value.copy(level = 0f, active = false)
                    zeroSpectrum()
                }
            }
        }
    }
    /** Накопление PCM в окно из 256 сэмплов и расчёт 16 полос спектра с перекрытием окон на половину. */
    private fun feedSpectrum(pcm: ShortArray) {
        lastSpecMs = android.os.SystemClock.elapsedRealtime()
        var off = 0
        while (off < pcm.size) {
            // Each pass copies as many samples as fit in the 256-sample window. With 160-sample
            // blocks, the first block fills 0..159 and the next adds 96 to complete the window.
            // After a full window only the newest 128 samples are kept, so from then on every 128
            // new samples produce one snapshot.
            val n = minOf(256 - specFill, pcm.size - off)
            System.arraycopy(pcm, off, specWin, specFill, n)
            specFill += n; off += n
            if (specFill >= 256) {
                val snap = Spectrum.bands(specWin, SPEC_BANDS)
                // сглаживание: 40% прежнего значения + 60% нового
                for (i in snap.indices) specSmooth[i] = specSmooth[i] * 0.4f + snap[i] * 0.6f
                _spectrum.value = specSmooth.copyOf()
                // вторая половина окна становится первой
                specFill = 128
                System.arraycopy(specWin, 128, specWin, 0, 128)
            }
        }
    }
    // The window fill is reset too, so the next spectrum starts from an empty window.
    private fun zeroSpectrum() { for (i in specSmooth.indices) specSmooth[i] = 0f; specFill = 0; _spectrum.value = FloatArray(SPEC_BANDS) }

    // сообщить TG скана (0 — скан выключен или TG нет)
    private fun pushScanStatic() { onScanStatic?.invoke(if (scanOn && scanTg > 0) scanTg else 0) }
}

/** Спектр окна PCM 8 кГц: уровни 0..1 в полосах с логарифмическим шагом 150 Гц … 4 кГц. */
object Spectrum {
    private const val N = 256
    private val hann = DoubleArray(N) { 0.5 - 0.5 * kotlin.math.cos(2 * Math.PI * it / (N - 1)) }
    // полная шкала: синус амплитуды 32768 даёт пик 32768·Σw/2 в своём бине
    private val ref = 32768.0 * hann.sum() / 2

    fun bands(win: ShortArray, n: Int = SPEC_BANDS): FloatArray {
        val re = DoubleArray(N) { if (it < win.size) win[it] * hann[it] else 0.0 }
        val im = DoubleArray(N)
        fft(re, im)
        val out = FloatArray(n)
        var lo = (150.0 / 8000 * N).toInt()
        for (b in 0 until n) {
            val hi = maxOf(lo + 1, (150.0 * Math.pow(4000.0 / 150.0, (b + 1).toDouble() / n) / 8000 * N).toInt())
            var peak = 0.0
            for (k in lo until minOf(hi, N / 2 + 1)) peak = maxOf(peak, sqrt(re[k] * re[k] + im[k] * im[k]))
            // -60 dB … 0 dB → 0 … 1
            val db = 20 * kotlin.math.log10(peak / ref + 1e-9)
            out[b] = ((db + 60) / 60).toFloat().coerceIn(0f, 1f)
            lo = hi
        }
        return out
    }

    private fun fft(re: DoubleArray, im: DoubleArray) {
        var j = 0
        for (i in 1 until N) {
            var bit = N shr 1
            while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
            j = j or bit
            if (i < j) { var t = re[i]; re[i] = re[j]; re[j] = t; t = im[i]; im[i] = im[j]; im[j] = t }
        }
        var len = 2
        while (len <= N) {
            val ang = -2 * Math.PI / len
            for (s in 0 until N step len) for (k in 0 until len / 2) {
                val c = kotlin.math.cos(ang * k); val sn = kotlin.math.sin(ang * k)
                val a = s + k; val b = a + len / 2
                val tr = re[b] * c - im[b] * sn; val ti = re[b] * sn + im[b] * c
                re[b] = re[a] - tr; im[b] = im[a] - ti; re[a] += tr; im[a] += ti
            }
            len = len shl 1
        }
    }
}
