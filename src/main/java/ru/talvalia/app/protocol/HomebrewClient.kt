/*
 * Runs a Homebrew-style UDP session with a master server. connect launches runConnection on the IO
 * dispatcher, which resolves the host, logs in with a salted SHA-256 key, sends the RPTC config
 * and optional RPTO, then starts a ping coroutine and blocks in receiveLoop. Incoming DMRD packets
 * go to handleDmrd: voice frames are handed to onVoice on a single worker thread, and data bursts
 * are assembled by handleDataBurst into text for onSms. Outgoing voice, link, subscribe, SMS and
 * GPS traffic is built by hand into 55-byte DMRD packets and sent over the same socket. The
 * running flag and the state flow are shared by both loops; fail or disconnect clears running and
 * closes the socket, which ends them.
 */
package ru.talvalia.app.protocol

import android.content.Context
import ru.talvalia.app.R
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.security.MessageDigest
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Клиент протокола Homebrew (MMDVM).
 *
 * Реализует: логин (RPTL/RPTK/RPTC), пинг RPTPING/MSTPONG, приём DMRD (голос и SMS),
 * разбор позывного из Embedded LC, передачу DMRD (голос, SMS, GPS, линковка модулей XLX).
 *
 * RX-голос сам не декодирует — в onVoice отдаёт 33-байтные DMR-кадры вместе с [TalkerInfo].
 */
class HomebrewClient(
    private val scope: CoroutineScope,
    private val ctx: Context? = null
) {

    /**
     * Used for every status and error text; when ctx is null the elvis fallback is returned, so
     * the client can run without a Context.
     */
    private fun str(resId: Int): String = ctx?.getString(resId) ?: ""

    /**
     * Formatted variant whose args fill the resource placeholders, such as host and port in the
     * connecting message.
     */
    internal fun str(resId: Int, vararg args: Any): String = ctx?.getString(resId, *args) ?: ""


    /**
     * runConnection moves this from Idle to Connecting, Authenticating and then Connected, and
     * fail sets Error. Both loops stop as soon as it leaves Connected.
     */
    private val _state = MutableStateFlow<ConnState>(ConnState.Idle)
    val state: StateFlow<ConnState> = _state.asStateFlow()

    /**
     * Set on each accepted voice frame. It is cleared by receiveLoop after 1.5 s without DMRD, by
     * txStart and by disconnect.
     */
    private val _talker = MutableStateFlow<TalkerInfo?>(null)
    val talker: StateFlow<TalkerInfo?> = _talker.asStateFlow()

    /**
     * emit uses tryEmit, so when the 64-slot buffer is full the message is dropped instead of
     * suspending the network threads.
     */
    private val _log = MutableSharedFlow<String>(extraBufferCapacity = 64)
    val log = _log.asSharedFlow()

    /** RX-кадры: 33-байтный DMR-кадр + инфо о собеседнике */
    var onVoice: ((ByteArray, TalkerInfo) -> Unit)? = null
    /** Приём SMS: srcId → dstId → текст */
    var onSms: ((src: Int, dst: Int, text: String) -> Unit)? = null

    /** Последняя известная позиция (для GPS-отчёта). */
    @Volatile var location: Pair<Double, Double>? = null

    /**
     * Created by runConnection and closed by fail or disconnect. send and recv do nothing while it
     * is null, and closing it makes a blocked receive throw, so recv returns null.
     */
    private var socket: DatagramSocket? = null
    private var addr: InetAddress? = null
    /**
     * Overwritten from ConnParams in runConnection before any send.
     */
    private var port: Int = 62031
    /**
     * job runs runConnection (login plus receive loop); pingJob runs the keepalive loop started
     * after login.
     */
    private var job: Job? = null
    private var pingJob: Job? = null

    /**
     * Written after every command tag and into bytes 11..14 of each DMRD packet; connect derives
     * it from dmrId and essid.
     */
    @Volatile internal var repeaterId = 0
    /** DMR ID устройства — источник наших передач (не id репитера). */
    @Volatile internal var srcId = 0
    /** Таймслот для НАШЕЙ передачи. */
    @Volatile internal var txSlot = 2
    /** Слот всегда TS2, переданное значение не используется. */
    fun setTxSlot(slot: Int) { txSlot = 2 }
    /**
     * While true, handleDmrd discards every incoming DMRD, so our own stream is not played back.
     * It is set by txStart and cleared by txEnd and disconnect.
     */
    @Volatile private var transmitting = false   // идёт наша передача
    /**
     * Loop guard for receiveLoop and the ping loop; fail and disconnect clear it.
     */
    @Volatile private var running = false
    /**
     * Set once when login completes and refreshed on every MSTPONG, so the watchdog measures from
     * the login moment until the first pong arrives.
     */
    @Volatile private var lastPongAt = 0L        // ping-watchdog: последний MSTPONG
    @Volatile private var lastParams: ConnParams? = null
    /**
     * Exponentially smoothed. The first sample is taken as is; later ones weigh the old value 0.6
     * and the new one 0.4. For example, 100 ms followed by a 50 ms reply gives 80.
     */
    @Volatile var pingMs = 0                 // RTT последнего RPTPING→MSTPONG (0 = ещё не мерялся)
        private set
    /**
     * Moves a quarter of the way toward each new |rtt − lastRtt|. With jitter 0, lastRtt 80 and
     * rtt 120, it becomes 10.
     */
    @Volatile var pingJitterMs = 0f          // сглаженный модуль разности RTT
        private set
    @Volatile private var lastRtt = 0
    /**
     * Set just before each RPTPING. The next MSTPONG is timed against it, whichever ping that pong
     * answers.
     */
    @Volatile private var pingSentAt = 0L
    // Состояние входящего потока
    @Volatile private var rxStreamId = 0
    /**
     * Together with rxCount and rxLost, it yields the loss percentage in TalkerInfo. All three
     * reset when a new streamId starts; rxStreamId 0 means no voice stream has been seen yet.
     */
    @Volatile private var rxLastSeq = -1        // seq последнего принятого фрейма (счёт потерь)
    @Volatile private var rxCount = 0           // сколько фреймов принято этим потоком
    @Volatile private var rxLost = 0
    @Volatile private var rxAlias: String? = null   // позывной собеседника (Embedded LC)
    /**
     * Decoder state carries across frames of one stream and is reset on a stream change, so
     * fragments from two speakers never mix.
     */
    private val taDecoder = EmbeddedLc.Decoder()    // собирает Embedded LC → позывной
    /**
     * A different stream arriving within 300 ms of this time is ignored.
     */
    @Volatile private var rxLastVoiceMs = 0L    // когда последний раз пришёл voice поток
    /**
     * txSeq goes into byte 4 of each voice packet, starting at 1 after the seq-0 headers.
     * txVoiceSeq counts voice frames and selects the position 0..5 in the six-frame cycle.
     */
    @Volatile private var txSeq = 0
    @Volatile private var txStreamId = 0
    @Volatile private var txVoiceSeq = 0        // индекс voice-фрейма в txStream (для 0..5 цикла)
    /**
     * A single daemon thread runs onVoice callbacks in arrival order, so a slow consumer does not
     * stall the UDP receive loop.
     */
    private val voiceExec = java.util.concurrent.Executors.newSingleThreadExecutor { r ->
        Thread(r, "rx-voice").apply { isDaemon = true }
    }

    /**
     * Seven-byte pattern that buildDataHeader copies into packet bytes 33..39, the same payload
     * position where packAmbe puts its sync.
     */
    private val dmrDataSync = byteArrayOf(
        0x0D, 0xFF.toByte(), 0x57, 0xD7.toByte(), 0x5D, 0xF5.toByte(), 0xD0.toByte()
    )
    /**
     * packAmbe places this only in frame 0 of every six-frame voice cycle; frames 1..5 carry zeros
     * there.
     */
    private val dmrVoiceSync = byteArrayOf(
        0x07, 0x55, 0xFD.toByte(), 0x7D, 0xF7.toByte(), 0x5F, 0x70
    )

    /* ---------- public ---------- */

    fun connect(params: ConnParams) {
        // Tears down any previous session first, so at most one receive job and one ping job
        // exist.
        disconnect()
        // Set before launching, so both loops see true as soon as they start.
        running = true
        srcId = params.dmrId
        // An essid of 0..99 is appended as two decimal digits. For example, dmrId 2501234 with
        // essid 5 gives 250123405; any other essid keeps the plain dmrId.
        repeaterId = if (params.essid in 0..99) params.dmrId * 100 + params.essid else params.dmrId
        txSlot = 2
        // All session I/O runs on this IO coroutine, which blocks in receiveLoop until fail,
        // disconnect or cancellation.
        job = scope.launch(Dispatchers.IO) { runConnection(params) }
    }

    fun disconnect() {
        android.util.Log.d("TalvaLia", "disconnect()")
        running = false
        transmitting = false
        // Sends RPTCL while the socket is still open, so the master can drop the session.
        // repeaterId 0 means connect never ran. Errors are swallowed because fail may already have
        // closed the socket.
        try { if (repeaterId != 0) send(buildCmd("RPTCL", repeaterId)) } catch (_: Throwable) {}
        pingJob?.cancel(); pingJob = null
        // Cancelling does not interrupt a blocking DatagramSocket.receive; closing the socket
        // below is what ends it.
        job?.cancel(); job = null
        try { socket?.close() } catch (_: Throwable) {}
        socket = null
        _talker.value = null
        // An Error state is left in place, so the failure text stays visible after teardown.
        if (_state.value !is ConnState.Error) _state.value = ConnState.Idle
    }

    private suspend fun runConnection(p: ConnParams) {
        try {
            _state.value = ConnState.Connecting
            emit(str(R.string.core_conn_connecting, p.host, p.port))
            // This can block on DNS, which is one reason the session runs on Dispatchers.IO. A
            // lookup failure lands in the generic catch as an Error state.
            addr = InetAddress.getByName(p.host)
            port = p.port
            socket = DatagramSocket()
            // Kept for the ping loop, which periodically resends the RPTC config built from these
            // parameters.
            lastParams = p

            _state.value = ConnState.Authenticating
            // Мастер иногда не отвечает на RPTL: тогда шлём RPTCL (сбросить состояние на
            // стороне мастера) и повторяем, всего до 3 попыток.
            // Коды login(): 0 — успех, 1 — нет ответа на RPTL, 2 — отказ.
            var loginResult = 1
            // On the first two no-answer results, RPTCL is sent and the loop waits 1.2 s before
            // retrying; a third no-answer leaves the result at 1. Results 0 and 2 stop further
            // login calls, while the counter still runs to 3 without delay.
            var attempt = 0
            while (attempt < 3) {
                if (loginResult == 1) {
                    loginResult = login(p)
                    if (loginResult == 1 && attempt < 2) {
                        try { send(buildCmd("RPTCL", repeaterId)) } catch (_: Throwable) {}
                        delay(1200)
                    }
                }
                attempt++
            }
            // 2 means the password or config was refused; 1 means RPTL never got an RPTACK in
            // three tries.
            when (loginResult) {
                0 -> {}
                2 -> { fail(str(R.string.core_conn_pass_rejected)); return }
                else -> { fail(str(R.string.core_conn_no_login)); return }
            }

            // Опции (RPTO) шлём один раз после успешного логина.
            if (p.options.isNotBlank()) {
                try {
                    // Options follow the 8-byte RPTO header as trimmed ASCII. A send failure is
                    // ignored, and the sent message is emitted regardless.
                    val opt = buildCmd("RPTO", repeaterId) + p.options.trim().toByteArray(Charsets.US_ASCII)
                    send(opt)
                } catch (_: Throwable) {}
                emit(str(R.string.core_conn_options_sent))
            }
            _state.value = ConnState.Connected
            emit(str(R.string.core_conn_connected))
            android.util.Log.i("TalvaLia", "CONNECTED ${p.host}:${p.port} id=$repeaterId src=$srcId")
            // Gives the watchdog in startPing a baseline from the moment of login.
            lastPongAt = System.currentTimeMillis()
            startPing()
            // Автоматическая отписка от динамических групп при входе, если включена.
            if (p.autoUnlink) { delay(400); unlinkBurst() }
            // Blocks this coroutine until running is cleared or the state leaves Connected.
            receiveLoop()
            android.util.Log.i("TalvaLia", "receiveLoop returned, running=$running state=${_state.value}")
        } catch (e: kotlinx.coroutines.CancellationException) {
            // disconnect() or a new connect() cancelled this job and has already set the state.
            throw e
        } catch (e: Exception) {
            // Exceptions without a message fall back to a generic network-error text.
            fail(e.message ?: str(R.string.core_conn_net_error))
        }
    }

    /** Логин+конфиг. 0 — успех, 1 — нет ответа на RPTL (повторяем), 2 — отказ после RPTK/RPTC. */
    private fun login(p: ConnParams): Int {
        // The handshake order is fixed: RPTL, then RPTK with the hash, then RPTC. Each step waits
        // for RPTACK via recvMatch.
        send(buildCmd("RPTL", repeaterId))
        val loginAck = recvMatch("RPTACK") ?: return 1
        // An RPTACK shorter than 10 bytes carries no salt and counts as no answer, so the caller
        // retries.
        if (loginAck.size < 10) return 1
        // Bytes 6..9, after the six-byte RPTACK tag, are the salt. The key sent back is
        // SHA-256(salt + UTF-8 password): 32 bytes after the 8-byte RPTK header.
        val salt = loginAck.copyOfRange(6, 10)
        val digest = sha256(salt + p.password.toByteArray(Charsets.UTF_8))
        send(buildCmd("RPTK", repeaterId) + digest)
        // A missing RPTACK or an MSTNAK from this point on returns 2, which ends the connection
        // instead of retrying.
        recvMatch("RPTACK") ?: return 2   // пароль отвергнут → стоп
        send(buildConfig(p))
        recvMatch("RPTACK") ?: return 2   // конфиг отвергнут → стоп
        return 0
    }

    private fun startPing() {
        // Runs beside receiveLoop on its own coroutine. The MSTPONG replies are read by
        // receiveLoop, which updates lastPongAt and the RTT fields.
        pingJob = scope.launch(Dispatchers.IO) {
            var i = 0
            while (running && _state.value is ConnState.Connected) {
                pingSentAt = System.currentTimeMillis()
                try { send(buildCmd("RPTPING", repeaterId)) } catch (_: Throwable) {}
                // периодически повторяем конфиг (RPTC)
                if (i % 10 == 5) lastParams?.let { try { send(buildConfig(it)) } catch (_: Throwable) {} }
                // The watchdog check follows each 5 s sleep, so a silent master is detected 20 to
                // 25 s after its last pong. fail closes the socket, which ends receiveLoop too.
                i++
                delay(5000)
                // Ping-watchdog: мастер не отвечает дольше 20 с — разрыв, чтобы переподключиться.
                if (lastPongAt > 0L && System.currentTimeMillis() - lastPongAt > 20000) {
                    android.util.Log.w("TalvaLia", "нет MSTPONG >20с — связь потеряна, разрыв для реконнекта")
                    fail(str(R.string.core_conn_master_closed))
                    break
                }
            }
            android.util.Log.d("TalvaLia", "ping loop exit running=$running")
        }
    }

    /**
     * lastVoiceMs is local, so each session starts with no voice seen. It is refreshed by every
     * DMRD packet, including data and ignored ones.
     */
    private fun receiveLoop() {
        var lastVoiceMs = 0L
        while (running && _state.value is ConnState.Connected) {
            // The one-second timeout lets the loop re-check running, state and the silence timer
            // even when nothing arrives.
            val payload = recv(1000)
            val now = System.currentTimeMillis()
            if (payload != null) {
                when {
                    payload.startsWith("DMRD") -> { handleDmrd(payload); lastVoiceMs = now }
                    payload.startsWith("MSTPONG") -> {
                        lastPongAt = now
                        if (pingSentAt > 0) {
                            // RTT is clamped to 0..9999 ms before it enters the average and the
                            // jitter.
                            val rtt = (System.currentTimeMillis() - pingSentAt).toInt().coerceIn(0, 9999)
                            pingMs = if (pingMs == 0) rtt else (pingMs * 0.6f + rtt * 0.4f).toInt()
                            if (lastRtt > 0) pingJitterMs += (kotlin.math.abs(rtt - lastRtt) - pingJitterMs) / 4f
                            lastRtt = rtt
                        }
                    }
                    // fail sets Error, which also stops the ping loop at its next pass.
                    payload.startsWith("MSTCL") -> { fail(str(R.string.core_conn_master_closed)); return }
                    payload.startsWith("MSTNAK") -> {
                        // MSTNAK посреди живой сессии — мастер потерял сессию; разрываем,
                        // чтобы переподключиться.
                        android.util.Log.w("TalvaLia", "MSTNAK на живой сессии — мастер потерял сессию, переподключаюсь")
                        fail(str(R.string.core_conn_master_closed))
                        return
                    }
                }
            }
            // Если DMRD не приходил > 1.5s — собеседник замолчал, скрываем его.
            if (_talker.value != null && now - lastVoiceMs > 1500) {
                _talker.value = null
            }
        }
    }

    private fun handleDmrd(d: ByteArray) {
        // The header layout is: 0..3 tag, 4 seq, 5..7 source, 8..10 destination, 11..14 repeater
        // id (not read here), 15 flags and 16..19 stream id.
        if (d.size < 53) return            // 20 заголовок + 33 payload
        // This also drops data bursts, so SMS is not received while transmitting.
        if (transmitting) return            // не принимаем пока сами говорим
        val seq = d[4].toU()
        val src = (d[5].toU() shl 16) or (d[6].toU() shl 8) or d[7].toU()
        // DMRD dst = 3 байта big-endian.
        val dst = (d[8].toU() shl 16) or (d[9].toU() shl 8) or d[10].toU()
        // In flags, 0x80 selects slot 2, 0x40 set means a private call, bits 4..5 hold the frame
        // type, and the low nibble holds the data type or voice position. For example, 0xD0 means
        // slot 2, private, frame type 1.
        val flags = d[15].toU()
        val slot = if ((flags and 0x80) != 0) 2 else 1
        val group = (flags and 0x40) == 0
        val frametype = (flags ushr 4) and 0x03      // 0/1 — голос, 2 — данные
        // Big-endian 32-bit value, compared as is to detect a new transmission.
        val streamId = ((d[16].toU() shl 24) or (d[17].toU() shl 16) or (d[18].toU() shl 8) or d[19].toU())
        val now = System.currentTimeMillis()

        // Data-фреймы (frametype 2): SMS; dataType в младшем ниббле флагов.
        if (frametype == 2) {
            // For example, flags 0xA6 give slot 2, group, frame type 2 and dataType 6, which is a
            // data header.
            val dataType = flags and 0x0F
            handleDataBurst(dataType, d.copyOfRange(20, 53), src, dst, streamId)
            return
        }

        when (frametype) {
            0, 1 -> {
                // Новый голосовой стрим? (сменился streamId) — сброс состояния потерь
                if (streamId != rxStreamId) {
                    // Пока предыдущий поток ещё свежий (<300 мс после последнего voice) — новый игнорируем.
                    if (rxStreamId != 0 && now - rxLastVoiceMs < 300) return
                    // The first frame of a new stream counts as received, with no loss and no
                    // alias carried over.
                    rxStreamId = streamId; rxLastSeq = seq; rxCount = 1; rxLost = 0; rxAlias = null
                    taDecoder.reset()   // новый поток → чистый декодер LC
                } else {
                    // Masking makes the 8-bit seq wrap: last 254 and seq 1 give a gap of 2. A
                    // duplicate gives 255 and a jump larger than 10 is out of range, so neither is
                    // counted as loss.
                    val gap = (seq - rxLastSeq - 1) and 0xFF
                    if (gap in 1..10) rxLost += gap
                    rxCount++; rxLastSeq = seq
                }
                rxLastVoiceMs = now
                // For example, 98 received and 2 lost give 2 percent; integer division rounds
                // down.
                val lossPct = if (rxCount + rxLost > 0) rxLost * 100 / (rxCount + rxLost) else 0
                // Необязательный байт 53 (если пакет длиннее 53 байт), иначе -1.
                val ber = if (d.size >= 54) d[53].toU() else -1
                // A separate copy, so the worker thread gets a buffer independent of the received
                // packet.
                val vframe = d.copyOfRange(20, 53)         // 33 байта payload
                // Позывной собеседника из Embedded LC.
                try { taDecoder.feed(vframe)?.let { rxAlias = it } } catch (_: Throwable) {}
                // Decoder errors are swallowed above, so a bad frame never stops audio. The last
                // decoded callsign is kept until the stream changes.
                val info = TalkerInfo(src, dst, slot, group, lossPct, ber, rxAlias)
                _talker.value = info
                // Posted to the single voice thread; if the executor rejects the task, the error
                // is ignored.
                try { voiceExec.execute { onVoice?.invoke(vframe, info) } } catch (_: Throwable) {}
            }
        }
    }

    /* ---------- SMS: приём блоков данных ---------- */

    // Состояние приёма многоблочного SMS.
    private val smsRxBlocks = java.util.ArrayList<ByteArray>()

    /**
     * Called only from the receive-loop thread via handleDmrd. A header (6) opens a message and
     * resets the collected blocks. Blocks (7 or 0x0A) from the same stream are decoded and
     * appended until the count from the header is reached.
     */
    private fun handleDataBurst(dataType: Int, burst: ByteArray, src: Int, dst: Int, streamId: Int) {
        android.util.Log.i("TalvaLia", "rxData dt=$dataType from=$src to=$dst stream=$streamId nb=$smsRxNb")
        when (dataType) {
            6 -> { // заголовок данных
                // parseHeader's first value sets the expected block count, and its second is
                // passed to parseSms. A null result drops this header and leaves any earlier state
                // as it was.
                val fec = DmrSms.decode(burst)
                val header = DmrSms.parseHeader(fec)
                if (header == null) { android.util.Log.w("TalvaLia", "rxSms header parse FAIL hdr=${fec.joinToString(""){"%02x".format(it)}}"); return }
                smsRxStream = streamId
                smsRxNb = header.first
                smsRxPad = header.second
                smsRxSrc = src
                smsRxDst = dst
                smsRxBlocks.clear()
                android.util.Log.i("TalvaLia", "rxSms header from=$src nb=${header.first} pad=${header.second}")
            }
            7, 0x0A -> { // блоки данных
                // smsRxNb 0 means no header is open: either none has arrived yet or the last
                // message has finished.
                if (smsRxNb <= 0) { android.util.Log.w("TalvaLia", "rxSms block без заголовка — пропуск"); return }  // блок пришёл до заголовка
                if (streamId != smsRxStream) { android.util.Log.w("TalvaLia", "rxSms block чужой stream=$streamId ждём=$smsRxStream"); return }
                val b = DmrSms.decode(burst)
                smsRxBlocks.add(b)
                // State is cleared before onSms runs, so the next message needs a fresh header
                // whether parsing succeeded or not.
                if (smsRxBlocks.size >= smsRxNb) {
                    val txt = DmrSms.parseSms(smsRxBlocks, smsRxNb, smsRxPad)
                    val sSrc = smsRxSrc
                    val sDst = smsRxDst
                    smsRxNb = 0; smsRxStream = 0
                    smsRxBlocks.clear()
                    if (txt != null) { android.util.Log.i("TalvaLia", "rxSms ok from=$sSrc len=${txt.length}"); onSms?.invoke(sSrc, sDst, txt) }
                    else android.util.Log.w("TalvaLia", "rxSms parseSms=null (не TMS/битый CRC)")
                }
            }
        }
    }

    /* ---------- send / recv ---------- */

    /** Отправка UDP-пакета мастеру. */
    internal fun send(bytes: ByteArray) {
        // Does nothing until runConnection has set the socket and address. A send on a closed
        // socket throws, and most callers catch that.
        val local = socket ?: return
        val dst = addr ?: return
        local.send(DatagramPacket(bytes, bytes.size, dst, port))
    }

    private fun recv(timeoutMs: Int): ByteArray? {
        val local = socket ?: return null
        return try {
            // The timeout is set on every call because recv serves both the 1 s receive loop and
            // the 2 s handshake waits.
            local.soTimeout = timeoutMs
            // DatagramSocket truncates datagrams longer than this 512-byte buffer.
            val buf = ByteArray(512)
            val p = DatagramPacket(buf, buf.size)
            local.receive(p)
            // Any exception, such as a timeout or a socket closed by fail, yields null.
            p.data.copyOf(p.length)
        } catch (e: Exception) { null }
    }

    /** Ждём ответ с заданным префиксом, отсеивая посторонние; MSTNAK — отказ. */
    private fun recvMatch(prefix: String, attempts: Int = 4): ByteArray? {
        // The worst case is 4 × 2 s = 8 s. Unrelated packets such as DMRD use up attempts.
        repeat(attempts) {
            val p = recv(2000) ?: return@repeat
            // MSTNAK ends the wait at once.
            if (p.startsWith("MSTNAK")) return null
            if (p.startsWith(prefix)) return p
        }
        return null
    }

    private fun fail(message: String) {
        android.util.Log.w("TalvaLia", "HB: $message")
        // Clearing running and closing the socket ends receiveLoop and the ping loop; a later
        // disconnect keeps this Error state.
        running = false
        _state.value = ConnState.Error(message)
        emit(str(R.string.core_conn_error, message))
        try { socket?.close() } catch (_: Throwable) {}
    }

    /**
     * Non-suspending, so the blocking loops can call it.
     */
    internal fun emit(msg: String) { _log.tryEmit(msg) }

    /* ---------- байтовые хелперы ---------- */

    private fun idBytes(id: Int) = byteArrayOf(
        (id ushr 24).toByte(), (id ushr 16).toByte(), (id ushr 8).toByte(), id.toByte()
    )

    /**
     * For example, "RPTL" with id 0x01020304 yields 8 bytes: 'R','P','T','L',1,2,3,4. idBytes
     * writes the id big-endian.
     */
    private fun buildCmd(tag: String, id: Int) =
        tag.toByteArray(Charsets.US_ASCII) + idBytes(id)

    private fun sha256(data: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(data)

    /**
     * Compares raw bytes against the ASCII tag; a packet shorter than the tag never matches.
     */
    private fun ByteArray.startsWith(tag: String): Boolean {
        val t = tag.toByteArray(Charsets.US_ASCII)
        if (this.size < t.size) return false
        for (i in t.indices) if (this[i] != t[i]) return false
        return true
    }

    /**
     * Receive state for one SMS at a time, used only by handleDataBurst; smsRxStream ties the
     * blocks to their header's stream.
     */
    @Volatile private var smsRxStream = 0
    @Volatile private var smsRxNb = 0
    @Volatile private var smsRxPad = 0
    @Volatile private var smsRxSrc = 0
    @Volatile private var smsRxDst = 0
    /**
     * Makes DmrSms.selfTest run once per client, on the first sendSms.
     */
    @Volatile private var smsSelfTested = false   // разовый самотест DmrSms при первой отправке

    /** RPTC-конфиг репитера. */
    private fun buildConfig(p: ConnParams): ByteArray {
        // Every field is padded or cut to a fixed width, so offsets never shift. The payload is
        // 294 ASCII bytes after the 8-byte RPTC header, 302 bytes in all.
        val call = p.callsign.uppercase()
        val callField     = fixed(call, 8)
        val rxFreq        = fixed(p.freq, 9)   // rx = tx частота (одночастотник)
        val txFreq        = fixed(p.freq, 9)
        val txPower       = fixed("01", 2)
        // For example, colorCode 1 becomes "1 ".
        val colorCode     = fixed(p.colorCode.toString(), 2)
        val latitude      = fixed("00.00000", 8)
        val longitude     = fixed("000.00000", 9)
        val height        = fixed("001", 3)
        val location      = fixed("TalvaLia", 20)
        val description   = fixed("TalvaLia client", 19)
        val url           = fixed("https://repeater.example", 124)
        val softwareId    = fixed("TalvaLia", 40)
        val packageId     = fixed("ru.talvalia.app", 40)

        // Uses repeaterId, so the config names the same id that connect derived.
        val header = buildCmd("RPTC", repeaterId)
        val payload = (callField + rxFreq + txFreq + txPower + colorCode +
                latitude + longitude + height + location + description +
                "4" + url + softwareId + packageId).toByteArray(Charsets.US_ASCII)
        return header + payload
    }

    /**
     * For example, fixed("AB", 4) is "AB  " and fixed("ABCDEF", 4) is "ABCD".
     */
    private fun fixed(s: String, n: Int): String =
        if (s.length >= n) s.substring(0, n) else s + " ".repeat(n - s.length)

    /**
     * Atomic, so bursts started from different coroutines get distinct ids.
     */
    private val streamCounter = java.util.concurrent.atomic.AtomicInteger(0)
    private fun nextStreamId(): Int {
        // уникальный id потока: счётчик (1..0xFFFF) в старших 16 битах, младшие = 1
        var base = streamCounter.updateAndGet { (it + 1) and 0xFFFF }
        // After 0xFFFF the counter masks to 0, which is replaced by 1. Base 3, for example, gives
        // 0x00030001.
        if (base == 0) base = 1
        // Bases of 0x8000 and above give a negative Int; only the bit pattern matters on the wire.
        return (base shl 16) or 0x0001
    }

    /* ---------- XLX: линковка модулей (4000 + номер модуля) ----------
     * Burst из 3 заголовков (seq 0,1,2) + терминатор (seq 3), приватный вызов на TS2
     * на dst=4000+модуль; dst=4000 — отлинковка.
     */

    fun linkModule(moduleIndex: Int) {
        // Fire-and-forget: linkBurst returns without sending unless the state is Connected.
        scope.launch(Dispatchers.IO) { linkBurst(4000 + moduleIndex) }
    }

    fun unlinkModule() {
        scope.launch(Dispatchers.IO) { linkBurst(4000) }   // 4000 — отлинковка
    }

    fun switchModule(moduleIndex: Int) {
        scope.launch(Dispatchers.IO) {
            linkBurst(4000)
            // Gives the master 300 ms to handle the unlink before the new link.
            delay(300)
            linkBurst(4000 + moduleIndex)
        }
    }

    private suspend fun linkBurst(dst: Int) {
        if (_state.value !is ConnState.Connected) return
        // All four packets share one stream id, and both the source and repeater fields carry
        // repeaterId.
        val sid = nextStreamId()
        // Headers go out with seq 0, 1 and 2, 60 ms apart; the terminator follows with seq 3.
        repeat(3) { k ->
            try { send(buildDataHeader(k, repeaterId, dst, repeaterId, sid, terminator = false)) } catch (_: Throwable) {}
            delay(60)
        }
        try { send(buildDataHeader(3, repeaterId, dst, repeaterId, sid, terminator = true)) } catch (_: Throwable) {}
        emit(if (dst == 4000) str(R.string.core_xlx_unlink) else str(R.string.core_xlx_link, dst))
    }

    /** DMRD-пакет данных: заголовок (dataType 1) или терминатор (dataType 2) голосового LC. */
    private fun buildDataHeader(
        seq: Int, src: Int, dst: Int, rptr: Int, streamId: Int,
        terminator: Boolean, privateCall: Boolean = true, slot: Int = 2
    ): ByteArray {
        // 55 bytes: a 20-byte header, a 33-byte payload that is zero except the sync at 33..39,
        // and two trailing zero bytes.
        val pkt = ByteArray(55)
        "DMRD".toByteArray(Charsets.US_ASCII).copyInto(pkt, 0)
        pkt[4] = seq.toByte()
        pkt[5] = (src ushr 16).toByte()
        pkt[6] = (src ushr 8).toByte()
        pkt[7] = src.toByte()
        pkt[8] = (dst ushr 16).toByte()
        pkt[9] = (dst ushr 8).toByte()
        pkt[10] = dst.toByte()
        pkt[11] = (rptr ushr 24).toByte()
        pkt[12] = (rptr ushr 16).toByte()
        pkt[13] = (rptr ushr 8).toByte()
        pkt[14] = rptr.toByte()
        // Frame type is 2 (0x20); the low nibble is 1 for a header and 2 for a terminator. A
        // private slot-2 terminator gives 0x40|0x80|0x20|2 = 0xE2.
        pkt[15] = ((if (privateCall) 0x40 else 0) or (if (slot == 2) 0x80 else 0) or 0x20 or
                (if (terminator) 2 else 1)).toByte()
        pkt[16] = (streamId ushr 24).toByte()
        pkt[17] = (streamId ushr 16).toByte()
        pkt[18] = (streamId ushr 8).toByte()
        pkt[19] = streamId.toByte()
        // Byte 33 is payload offset 13, where packAmbe also places its sync.
        dmrDataSync.copyInto(pkt, 33)
        return pkt
    }

    /* ---------- TX (push-to-talk): передача DMRD голоса ---------- */

    /**
     * Старт передачи — шлём пару voice-header фреймов (группа или приват).
     *  - dst: 3-байтный DMR-адрес получателя (группа или абонентский ID)
     *  - group: групповой вызов, иначе приватный
     */
    fun txStart(dst: Int, group: Boolean) {
        if (_state.value !is ConnState.Connected) return
        // A second txStart during a transmission is ignored, so the stream id and sequence stay
        // those of the current one.
        if (transmitting) return
        // Set before the headers go out, so incoming DMRD is dropped from now on.
        transmitting = true
        _talker.value = null
        val sid = nextStreamId()
        txStreamId = sid
        // Headers use seq 0, so voice starts at 1.
        txSeq = 1
        txVoiceSeq = 0
        android.util.Log.i("TalvaLia", "txStart dst=$dst group=$group sid=$sid")
        scope.launch(Dispatchers.IO) {
            // Two identical seq-0 headers, 20 ms apart, sent on their own coroutine, so txStart
            // returns at once.
            repeat(2) {
                try { send(buildDataHeader(0, srcId, dst, repeaterId, sid, terminator = false, privateCall = !group, slot = txSlot)) } catch (_: Throwable) {}
                delay(20)
            }
        }
    }

    /** Передача 27-байтного AMBE-фрейма: упаковываем в 33-байтный DMR-кадр. */
    fun txVoice(ambe27: ByteArray, dst: Int, group: Boolean) {
        if (_state.value !is ConnState.Connected) return
        if (ambe27.size < 27) return
        // Frame 0 of each cycle carries the voice sync; frames 1..5 get seven zero bytes in its
        // place.
        val frame = txVoiceSeq % 6
        val payload = packAmbe(ambe27, if (frame == 0) dmrVoiceSync else ByteArray(7))
        val isStartFrame = (frame == 0)
        val pkt = ByteArray(55)
        "DMRD".toByteArray(Charsets.US_ASCII).copyInto(pkt, 0)
        // toByte wraps the sequence after 255.
        pkt[4] = txSeq.toByte()
        pkt[5] = ((srcId ushr 16) and 0xFF).toByte()
        pkt[6] = ((srcId ushr 8) and 0xFF).toByte()
        pkt[7] = (srcId and 0xFF).toByte()
        pkt[8] = ((dst ushr 16) and 0xFF).toByte()
        pkt[9] = ((dst ushr 8) and 0xFF).toByte()
        pkt[10] = (dst and 0xFF).toByte()
        pkt[11] = ((repeaterId ushr 24) and 0xFF).toByte()
        pkt[12] = ((repeaterId ushr 16) and 0xFF).toByte()
        pkt[13] = ((repeaterId ushr 8) and 0xFF).toByte()
        pkt[14] = (repeaterId and 0xFF).toByte()
        // Кадр с синхро (frame 0) помечаем типом 1 (voice sync) в битах 4–5, остальные — 0.
        val flags = if (group) 0x00 else 0x40
        val syncBit = if (isStartFrame) 1 else 0
        // For a private call on slot 2, frame 0 gives 0x40|0x10|0x80 = 0xD0 and frame 3 gives
        // 0xC3; a group call on frame 0 gives 0x90.
        pkt[15] = (flags or (syncBit shl 4) or (if (txSlot == 2) 0x80 else 0) or (frame and 0x0F)).toByte()
        pkt[16] = ((txStreamId ushr 24) and 0xFF).toByte()
        pkt[17] = ((txStreamId ushr 16) and 0xFF).toByte()
        pkt[18] = ((txStreamId ushr 8) and 0xFF).toByte()
        pkt[19] = (txStreamId and 0xFF).toByte()
        // Fills bytes 20..52; bytes 53 and 54 stay zero.
        payload.copyInto(pkt, 20)
        txSeq++
        txVoiceSeq++
        try { send(pkt) } catch (_: Throwable) {}
        // Logs only the first frame and every 25th, to keep the log small.
        if (txVoiceSeq == 1 || txVoiceSeq % 25 == 0)
            android.util.Log.i("TalvaLia", "txVoice #$txVoiceSeq dst=$dst")
    }

    /** Конец передачи — 2 кадра терминатора. */
    fun txEnd(dst: Int, group: Boolean) {
        // Cleared before the state check, so reception resumes even if the link dropped
        // mid-transmission.
        transmitting = false
        if (_state.value !is ConnState.Connected) return
        // Captured before launching, so a txStart right after cannot change the terminator's
        // stream id or seq.
        val sid = txStreamId
        val seq = txSeq
        scope.launch(Dispatchers.IO) {
            repeat(2) {
                // The terminator carries the next seq after the last voice frame.
                try { send(buildDataHeader(seq, srcId, dst, repeaterId, sid, terminator = true, privateCall = !group, slot = txSlot)) } catch (_: Throwable) {}
                delay(20)
            }
        }
    }

    /** Отписка от динамических групп (приватный вызов на 4000). */
    fun unlinkDynamic() {
        scope.launch(Dispatchers.IO) { unlinkBurst() }
    }

    /** Подписка на группу `dst`: два заголовка группового вызова и терминатор. */
    fun subscribeBurst(dst: Int) {
        // Zero or negative group ids are ignored.
        if (dst <= 0) return
        scope.launch(Dispatchers.IO) {
            // State is checked inside the coroutine, when the burst actually runs.
            if (_state.value !is ConnState.Connected) return@launch
            val sid = nextStreamId()
            // Group-call headers with seq 0 and 1, then a terminator with seq 2, all on one
            // stream.
            repeat(2) { k ->
                try { send(buildDataHeader(k, srcId, dst, repeaterId, sid, terminator = false, privateCall = false, slot = txSlot)) } catch (_: Throwable) {}
                delay(60)
            }
            try { send(buildDataHeader(2, srcId, dst, repeaterId, sid, terminator = true, privateCall = false, slot = txSlot)) } catch (_: Throwable) {}
            emit(str(R.string.core_tg_subscribe, dst))
        }
    }

    /** Отправка SMS на `dst`: блоки из DmrSms.build шлются одним потоком. */
    fun sendSms(dst: Int, text: String, onSent: (() -> Unit)? = null) {
        if (_state.value !is ConnState.Connected) return
        if (dst <= 0 || text.isEmpty()) return
        if (!smsSelfTested) { smsSelfTested = true; DmrSms.selfTest() }
        // Each returned block is copied into the packet starting at byte 20, and the block index
        // becomes the seq.
        val blocks = DmrSms.build(srcId, dst, text)
        // Один streamId на все блоки SMS.
        val sid = nextStreamId()
        scope.launch(Dispatchers.IO) {
            // Set when building or sending any block throws; it suppresses onSent.
            var failed = false
            // Первый блок — заголовок данных (dataType 6), остальные — блоки данных (dataType 7).
            blocks.forEachIndexed { k, block ->
                try {
                    val pkt = buildDataHeader(k, srcId, dst, repeaterId, sid, terminator = false, privateCall = true, slot = txSlot)
                    // Keeps the slot, call-type and frame-type bits from buildDataHeader and
                    // replaces the low nibble: 6 for the first block, 7 for the rest.
                    pkt[15] = ((pkt[15].toInt() and 0xF0) or (if (k == 0) 6 else 7)).toByte()
                    block.copyInto(pkt, 20)
                    send(pkt)
                } catch (_: Throwable) { failed = true }
                // The 60 ms spacing applies after failed blocks too.
                delay(60)
            }
            android.util.Log.i("TalvaLia", "txSms to=$dst len=${text.length}")
            // Runs after the last block, and only if every block went out.
            if (!failed) onSent?.invoke()
        }
    }

    /** GPS-отчёт с последней известной позицией на `dst`. */
    fun sendGpsReport(dst: Int) {
        // Read once, so the whole report uses one consistent pair; no report is sent without a
        // known location.
        val loc = location ?: return
        if (_state.value !is ConnState.Connected) return
        if (dst <= 0) return
        val blocks = DmrSms.buildGps(srcId, dst, loc.first, loc.second)
        val sid = nextStreamId()
        scope.launch(Dispatchers.IO) {
            // Первый блок — заголовок данных (dataType 6), остальные — блоки данных (dataType 7).
            blocks.forEachIndexed { k, block ->
                try {
                    val pkt = buildDataHeader(k, srcId, dst, repeaterId, sid, terminator = false, privateCall = true, slot = txSlot)
                    // Same nibble rewrite as sendSms. Send errors here are ignored, and nothing
                    // reports a failure to the caller.
                    pkt[15] = ((pkt[15].toInt() and 0xF0) or (if (k == 0) 6 else 7)).toByte()
                    block.copyInto(pkt, 20)
                    send(pkt)
                } catch (_: Throwable) {}
                delay(60)
            }
            android.util.Log.i("TalvaLia", "txGps to=$dst lat=${loc.first} lon=${loc.second}")
        }
    }

    /** Отписка: два заголовка и терминатор приватного вызова на 4000. */
    private suspend fun unlinkBurst() {
        // Also called from runConnection right after login when autoUnlink is set.
        if (_state.value !is ConnState.Connected) return
        val sid = nextStreamId()
        // Both headers use seq 0. The terminator follows after an extra 60 ms with seq 1.
        repeat(2) { k ->
            try { send(buildDataHeader(0, srcId, 4000, repeaterId, sid, terminator = false, privateCall = true, slot = txSlot)) } catch (_: Throwable) {}
            delay(60)
        }
        delay(60)
        try { send(buildDataHeader(1, srcId, 4000, repeaterId, sid, terminator = true, privateCall = true, slot = txSlot)) } catch (_: Throwable) {}
        emit(str(R.string.core_bm_unlink_dyn))
    }

    /** Упаковка 27-байтного AMBE-фрейма в 33-байтный DMR-кадр с заданным 7-байтным sync. */
    private fun packAmbe(a: ByteArray, sync: ByteArray): ByteArray {
        // The seven sync bytes sit in the middle, split around AMBE byte 13. With a[13]=0xAB,
        // sync[0]=0x12 and sync[6]=0x34, out[13] is 0xA2 and out[19] is 0x3B. a[0..12] land in
        // 0..12 and a[14..26] in 20..32.
        val out = ByteArray(33)
        // out[0..12] = a[0..12]
        for (i in 0..12) out[i] = a[i]
        // out[13] = младший ниббл sync[0] | старший ниббл a[13]
        out[13] = ((sync[0].toInt() and 0x0F) or (a[13].toInt() and 0xF0)).toByte()
        // out[14..18] = sync[1..5]
        for (i in 1..5) out[13 + i] = sync[i]
        // out[19] = старший ниббл sync[6] | младший ниббл a[13]
        out[19] = ((sync[6].toInt() and 0xF0) or (a[13].toInt() and 0x0F)).toByte()
        // out[20..32] = a[14..26]
        for (i in 14..26) out[6 + i] = a[i]
        return out
    }

    /**
     * Unsigned value 0..255, so byte 0xFF reads as 255 instead of −1.
     */
    private fun Byte.toU(): Int = this.toInt() and 0xFF
}
