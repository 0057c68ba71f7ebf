package ru.talvalia.app.protocol

import android.util.Log
import ru.talvalia.app.protocol.EmbeddedLc.bitsToBytes
import ru.talvalia.app.protocol.EmbeddedLc.bytesToBits

/**
 * Пакетные данные DMR (ETSI TS 102 361-1): заголовок данных и блоки rate 1/2 без подтверждения
 * с CRC-32 сообщения; каждый 12-байтный блок кодируется BPTC(196,96) в 33-байтный бёрст со
 * слот-типом (Golay 20,8) и data-sync. Внутри — IPv4/UDP (SAP 4): SMS как Motorola TMS на порт
 * 4007 (текст UTF-16LE), GPS-отчёт как LRRP на порт 4001.
 */
object DmrSms {
    private const val TAG = "TalvaLia"
    private const val DT_DATA_HEADER = 6
    private const val DT_RATE12 = 7
    private const val DPF_UNCONFIRMED = 2
    private const val SAP_IP = 4
    private const val CC = 1                         // цветовой код слот-типа; мастер его не проверяет
    private const val DATA_SYNC = 0xDFF57D75DF5DL    // data sync (BS)
    private const val HEADER_CRC_MASK = 0xCCCC
    private const val TMS_PORT = 4007
    private const val LRRP_PORT = 4001

    // проверочные биты Hamming(15,11) и (13,9): какие инфо-биты входят в каждый из 4 битов чётности
    private val H15 = arrayOf(intArrayOf(0, 1, 2, 3, 5, 7, 8), intArrayOf(1, 2, 3, 4, 6, 8, 9),
        intArrayOf(2, 3, 4, 5, 7, 9, 10), intArrayOf(0, 1, 2, 4, 6, 7, 10))
    private val H13 = arrayOf(intArrayOf(0, 1, 3, 5, 6), intArrayOf(0, 1, 2, 4, 6, 7),
        intArrayOf(0, 1, 2, 3, 5, 7, 8), intArrayOf(0, 2, 4, 5, 8))
    // матрица BPTC: индекс 0 и первые 3 клетки строки 0 — резерв, 9 строк × 11 инфо-столбцов
    private val INFO = IntArray(96).also { var p = 0; for (r in 0 until 9) for (c in (if (r == 0) 3 else 0) until 11) it[p++] = 1 + r * 15 + c }

    @Volatile private var ipId = 0
    @Volatile private var tmsSeq = 0

    /** SMS: заголовок данных, затем блоки (бёрсты по 33 байта). */
    fun build(src: Int, dst: Int, text: String): List<ByteArray> {
        // TMS: длина, заголовок без запроса подтверждения, адрес 0 байт, номер, CR LF, текст
        val tms = byteArrayOf(0, 0, 0xA0.toByte(), 0, (0x80 or (tmsSeq++ and 0x1F)).toByte(), 0x04, 0x0D, 0, 0x0A, 0) +
            text.toByteArray(Charsets.UTF_16LE)
        put16(tms, 0, tms.size - 2)
        return bursts(src, dst, udp(src, dst, TMS_PORT, tms))
    }

    /** GPS-отчёт LRRP (Triggered Location Data, точка 2D). */
    fun buildGps(src: Int, dst: Int, lat: Double, lon: Double): List<ByteArray> {
        val lrrp = ByteArray(17)
        lrrp[0] = 0x0D; lrrp[1] = 15; lrrp[2] = 0x22; lrrp[3] = 4; put32(lrrp, 4, src)
        lrrp[8] = 0x66
        put32(lrrp, 9, Math.round(lat * 2147483648.0 / 90.0).coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong()).toInt())
        put32(lrrp, 13, Math.round(lon * 2147483648.0 / 180.0).coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong()).toInt())
        return bursts(src, dst, udp(src, dst, LRRP_PORT, lrrp))
    }

    /** 12 байт из бёрста: снять перемежение BPTC(196,96) и исправить ошибки Хэмминга. */
    fun decode(burst: ByteArray): ByteArray {
        val bits = bytesToBits(burst)
        // биты 0..97 и 166..263 бёрста; между ними слот-тип и синхро
        val m = IntArray(196) { val k = it * 181 % 196; if (k < 98) bits[k] else bits[k + 68] }
        for (pass in 0 until 5) {
            var fixed = false
            for (c in 0 until 15) if (hamming(m, IntArray(13) { 1 + it * 15 + c }, H13, true)) fixed = true
            for (r in 0 until 9) if (hamming(m, IntArray(15) { 1 + r * 15 + it }, H15, true)) fixed = true
            if (!fixed) break
        }
        return bitsToBytes(IntArray(96) { m[INFO[it]] })
    }

    /** Заголовок данных: (число блоков, байтов заполнения) или null при плохом CRC/не том формате. */
    fun parseHeader(h: ByteArray): Pair<Int, Int>? {
        if (get16(h, 10) != crc16(h) xor HEADER_CRC_MASK) return null
        if (h[0].toInt() and 0x0F != DPF_UNCONFIRMED) return null
        return (h[8].toInt() and 0x7F) to ((h[0].toInt() and 0x10) or (h[1].toInt() and 0x0F))
    }

    /** Текст TMS из n блоков; null — битый CRC-32 или не TMS. */
    fun parseSms(blocks: List<ByteArray>, n: Int, pad: Int): String? {
        val data = blocks.take(n).fold(ByteArray(0)) { a, b -> a + b }
        val len = data.size - 4
        if (len < 0 || Integer.reverseBytes(get32(data, len)) != crc32(data, len)) return null
        val ip = data.copyOf((len - pad).coerceAtLeast(0))
        if (ip.size < 28 || ip[9].toInt() != 17) return null
        val udp = (ip[0].toInt() and 0x0F) * 4
        if (ip.size < udp + 12 || get16(ip, udp + 2) != TMS_PORT) return null
        // TMS: 2 байта длины, заголовок, длина адреса и адрес, номер с битами продолжения, затем текст
        var off = udp + 8 + 4 + (ip[udp + 11].toInt() and 0xFF)
        while (off < ip.size && ip[off].toInt() and 0x80 != 0) off++
        off++
        if (off > ip.size) return null
        return String(ip, off, ip.size - off, Charsets.UTF_16LE).trim { it <= ' ' }.ifEmpty { null }
    }

    /** Проверка: бёрсты SMS (с одним испорченным битом) декодируются обратно в тот же текст. */
    fun selfTest(): Boolean {
        val text = "Проверка SMS 73"
        val bursts = build(2500001, 2500002, text)
        bursts[1][3] = (bursts[1][3].toInt() xor 0x10).toByte()
        val hdr = parseHeader(decode(bursts[0]))
        val got = hdr?.let { parseSms(bursts.drop(1).map { b -> decode(b) }, it.first, it.second) }
        val ok = hdr?.first == bursts.size - 1 && got == text
        if (ok) Log.i(TAG, "DmrSms selfTest OK: ${bursts.size} бёрстов")
        else Log.w(TAG, "DmrSms selfTest FAIL: hdr=$hdr text=$got")
        return ok
    }

    // --- сборка ---

    private fun bursts(src: Int, dst: Int, pdu: ByteArray): List<ByteArray> {
        val n = (pdu.size + 4 + 11) / 12
        val pad = n * 12 - 4 - pdu.size
        val data = pdu.copyOf(n * 12)
        putLe32(data, n * 12 - 4, crc32(data, n * 12 - 4))
        val h = ByteArray(12)
        // G/I = 0 (индивидуальный), A = 0, HC = 0, старший бит POC, DPF; затем SAP и POC
        h[0] = ((pad and 0x10) or DPF_UNCONFIRMED).toByte()
        h[1] = ((SAP_IP shl 4) or (pad and 0x0F)).toByte()
        put24(h, 2, dst); put24(h, 5, src)
        h[8] = (0x80 or n).toByte()   // F: сообщение целиком; блоков далее
        h[9] = 0x08                   // FSN: последний фрагмент
        put16(h, 10, crc16(h) xor HEADER_CRC_MASK)
        return listOf(burst(h, DT_DATA_HEADER)) + (0 until n).map { burst(data.copyOfRange(it * 12, it * 12 + 12), DT_RATE12) }
    }

    private fun udp(src: Int, dst: Int, port: Int, payload: ByteArray): ByteArray {
        val p = ByteArray(28 + payload.size)
        p[0] = 0x45; put16(p, 2, p.size); put16(p, 4, ipId++); p[8] = 64; p[9] = 17
        // адреса радиосети: 12.<DMR ID>
        put32(p, 12, (12 shl 24) or (src and 0xFFFFFF)); put32(p, 16, (12 shl 24) or (dst and 0xFFFFFF))
        put16(p, 10, fold(sum16(p, 0, 20)))
        put16(p, 20, port); put16(p, 22, port); put16(p, 24, 8 + payload.size)
        payload.copyInto(p, 28)
        // псевдозаголовок: адреса, протокол, длина UDP
        val c = fold(sum16(p, 12, 20) + 17 + 8 + payload.size + sum16(p, 20, p.size))
        put16(p, 26, if (c == 0) 0xFFFF else c)
        return p
    }

    private fun burst(info: ByteArray, dataType: Int): ByteArray {
        val m = IntArray(196)
        val b = bytesToBits(info)
        for (i in 0 until 96) m[INFO[i]] = b[i]
        for (r in 0 until 9) hamming(m, IntArray(15) { 1 + r * 15 + it }, H15, false)
        for (c in 0 until 15) hamming(m, IntArray(13) { 1 + it * 15 + c }, H13, false)
        val bits = IntArray(264)
        for (i in 0 until 196) { val k = i * 181 % 196; bits[if (k < 98) k else k + 68] = m[i] }
        val st = golay2087((CC shl 4) or dataType)
        for (i in 0 until 10) { bits[98 + i] = (st shr (19 - i)) and 1; bits[156 + i] = (st shr (9 - i)) and 1 }
        for (i in 0 until 48) bits[108 + i] = ((DATA_SYNC ushr (47 - i)) and 1L).toInt()
        return bitsToBytes(bits)
    }

    // --- коды ---

    /** Считает (fix = false) или проверяет и исправляет одну ошибку (fix = true) кода Хэмминга по индексам idx. */
    private fun hamming(m: IntArray, idx: IntArray, sets: Array<IntArray>, fix: Boolean): Boolean {
        val k = idx.size - 4
        var syn = 0
        for (j in 0 until 4) {
            var p = 0
            for (i in sets[j]) p = p xor m[idx[i]]
            if (!fix) m[idx[k + j]] = p else if (p != m[idx[k + j]]) syn = syn or (1 shl j)
        }
        if (syn == 0) return false
        val pos = idx.indices.firstOrNull { i ->
            syn == (if (i >= k) 1 shl (i - k) else (0 until 4).sumOf { j -> if (i in sets[j]) 1 shl j else 0 })
        } ?: return false
        m[idx[pos]] = m[idx[pos]] xor 1
        return true
    }

    /** Golay(20,8): 8 бит данных, 11 бит остатка от деления на g(x) = 0xC75, бит чётности. */
    private fun golay2087(v: Int): Int {
        var r = v shl 11
        for (i in 18 downTo 11) if (r and (1 shl i) != 0) r = r xor (0xC75 shl (i - 11))
        val cw = (v shl 11) or r
        return (cw shl 1) or (Integer.bitCount(cw) and 1)
    }

    /** CRC-CCITT первых 10 байт, инвертированный (маску накладывает вызывающий). */
    private fun crc16(d: ByteArray): Int {
        var crc = 0
        for (i in 0 until 10) {
            crc = crc xor ((d[i].toInt() and 0xFF) shl 8)
            repeat(8) { crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1 }
        }
        return crc.inv() and 0xFFFF
    }

    /** CRC-32 сообщения (B.3.9) по байтам, переставленным попарно; в блоке лежит младшим байтом вперёд. */
    private fun crc32(d: ByteArray, n: Int): Int {
        var crc = 0
        for (i in 0 until n) {
            val b = d[i xor 1].toInt()
            for (k in 0 until 8) {
                val top = (crc ushr 31) xor ((b shr (7 - k)) and 1)
                crc = crc shl 1
                if (top != 0) crc = crc xor 0x04C11DB7
            }
        }
        return crc
    }

    private fun sum16(d: ByteArray, from: Int, to: Int): Int {
        var s = 0
        for (i in from until to step 2) s += ((d[i].toInt() and 0xFF) shl 8) or (if (i + 1 < to) d[i + 1].toInt() and 0xFF else 0)
        return s
    }
    private fun fold(sum: Int): Int { var s = sum; while (s ushr 16 != 0) s = (s and 0xFFFF) + (s ushr 16); return s.inv() and 0xFFFF }

    private fun put16(d: ByteArray, o: Int, v: Int) { d[o] = (v ushr 8).toByte(); d[o + 1] = v.toByte() }
    private fun put24(d: ByteArray, o: Int, v: Int) { d[o] = (v ushr 16).toByte(); put16(d, o + 1, v) }
    private fun put32(d: ByteArray, o: Int, v: Int) { put16(d, o, v ushr 16); put16(d, o + 2, v) }
    private fun putLe32(d: ByteArray, o: Int, v: Int) = put32(d, o, Integer.reverseBytes(v))
    private fun get16(d: ByteArray, o: Int) = ((d[o].toInt() and 0xFF) shl 8) or (d[o + 1].toInt() and 0xFF)
    private fun get32(d: ByteArray, o: Int) = (get16(d, o) shl 16) or get16(d, o + 2)
}
