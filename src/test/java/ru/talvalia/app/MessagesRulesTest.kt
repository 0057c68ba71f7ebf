/*
 * Tests the rules below the messages screen without any UI. DmrSms builds and parses the bursts of
 * a text message, the store caps and merges the SMS log, and SmsNotifier assigns notification ids.
 * The store getter reads the container that StubsRule provides for each test.
 */
package ru.talvalia.app

import android.Manifest
import android.app.NotificationManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.talvalia.app.data.SmsLogEntry
import ru.talvalia.app.notify.SmsNotifier
import ru.talvalia.app.protocol.DmrSms

/** Правила под сообщениями: кодек DmrSms, пределы журнала SMS, слияние голосовых, id уведомлений. */
@RunWith(RobolectricTestRunner::class)
class MessagesRulesTest {
    @get:Rule
    val stubs = StubsRule()
    private val store get() = stubs.container.store

    /**
     * Mirrors the receive path. The first burst is the data header, and parseHeader yields the
     * block count and pad octets. The remaining bursts are decoded and joined into text. A refused
     * header returns null before any block is read.
     */
    private fun roundTrip(bursts: List<ByteArray>): String? {
        val (n, pad) = DmrSms.parseHeader(DmrSms.decode(bursts[0])) ?: return null
        assertEquals(bursts.size - 1, n)
        return DmrSms.parseSms(bursts.drop(1).map { DmrSms.decode(it) }, n, pad)
    }

    @Test
    fun smsRoundTripForLengthsAndAlphabets() {
        // Covers ASCII, Cyrillic, CJK with an emoji outside the 16-bit range, and a 241-character
        // text that needs many blocks ('QRV? 73 ' is 8 characters, times 30, plus K).
        val texts = listOf("73", "Привет, мир!", "SMS 你好 🚀 ok", "QRV? 73 ".repeat(30) + "K", "Ж".repeat(11))
        for (t in texts) {
            val bursts = DmrSms.build(2503001, 9990, t)
            // Every burst, the header included, is 33 bytes (264 bits).
            assert(bursts.all { it.size == 33 })
            // one bit error in each burst is corrected by BPTC(196,96)
            bursts.forEachIndexed { i, b -> b[i % 12] = (b[i % 12].toInt() xor (1 shl (i % 8))).toByte() }
            assertEquals(t, roundTrip(bursts))
        }
    }

    /** CRC-CCITT of the first 10 bytes, inverted, with the data header mask (ETSI TS 102 361-1 B.3.7, B.3.12). */
    private fun headerCrc(h: ByteArray): Int {
        // Bit-serial and most significant bit first, over 80 bits. When the outgoing top bit
        // differs from the data bit, the shifted register is XORed with 0x1021.
        var crc = 0
        for (i in 0 until 10) for (k in 7 downTo 0) {
            val top = (crc shr 15) xor ((h[i].toInt() shr k) and 1)
            crc = (crc shl 1) and 0xFFFF
            if (top != 0) crc = crc xor 0x1021
        }
        // Kotlin infix calls bind left to right, so this reads as (inverted CRC masked to 16 bits)
        // xor 0xCCCC.
        return crc.inv() and 0xFFFF xor 0xCCCC
    }

    @Test
    fun badHeaderOrBlockRefused() {
        // unconfirmed data header by hand: DPF 2, SAP 4 (IP), 5 pad octets, dst 9990, src 2503001, 3 blocks, last fragment
        val h = byteArrayOf(0x02, 0x45, 0, 0x27, 0x06, 0x26, 0x31, 0x59, 0x83.toByte(), 0x08, 0, 0)
        // Works on a copy of the header and writes the CRC big-endian into bytes 10 and 11.
        fun withCrc(crc: Int) = h.copyOf().also { it[10] = (crc shr 8).toByte(); it[11] = crc.toByte() }
        // With a correct CRC, parseHeader yields 3 blocks and 5 pad octets.
        assertEquals(3 to 5, DmrSms.parseHeader(withCrc(headerCrc(h))))
        // A single flipped CRC bit is enough for the header to be refused.
        assertNull(DmrSms.parseHeader(withCrc(headerCrc(h) xor 1)))
        // The CRC is recomputed over the changed first byte, so it is valid. The header is still
        // refused, so the format value alone rejects it.
        assertNull(DmrSms.parseHeader(withCrc(headerCrc(h.copyOf().also { it[0] = 0x03 })).also { it[0] = 0x03 }))
        // a block with more errors than the code corrects fails the message CRC-32
        val bursts = DmrSms.build(2503001, 9990, "Проверка связи")
        // Bytes 2..5 of the first data burst are fully inverted, which puts 32 bit errors in one
        // block.
        for (i in 2..5) bursts[1][i] = (bursts[1][i].toInt() xor 0xFF).toByte()
        assertNull(roundTrip(bursts))
    }

    private fun e(i: Int, dst: Int, id: Long = 0) =
        SmsLogEntry(1_000_000L + i, "", dst, "m$i", outgoing = false, serverId = "s", serverMsgId = id, kind = "voice")

    @Test
    fun smsLogCapsPerThreadAndTotal() = runBlocking {
        // Puts 250 voicemails in thread 1 with ids 1..250, then adds one local entry with the
        // latest time.
        store.mergeVoicemail(List(250) { e(it, 1, it + 1L) })
        store.addSmsLog(e(300, 1))
        var log = store.smsLog.first()
        // Per-thread cap of 200, newest first. From 251 entries the 51 oldest (m0..m50) are
        // dropped, so m300 and m249 lead and m51 is last.
        assertEquals(200, log.size)
        assertEquals(listOf("m300", "m249", "m51"), listOf(log[0].text, log[1].text, log.last().text))
        store.clearSmsLog()
        // 2000 entries over 10 threads is 200 each, inside the per-thread cap. One more in thread
        // 99 makes 2001, so the total cap of 2000 drops the oldest overall, m0, and m1 is left
        // last.
        store.mergeVoicemail(List(2000) { e(it, it % 10, it + 1L) })
        store.addSmsLog(e(5000, 99))
        log = store.smsLog.first()
        assertEquals(2000, log.size)
        assertEquals(listOf("m5000", "m1"), listOf(log[0].text, log.last().text))
    }

    @Test
    fun concurrentLogWritesKeepEveryMessage() = runBlocking {
        (1..20).map { i ->
            launch(Dispatchers.IO) { if (i % 2 == 0) store.addSmsLog(e(i, 3)) else store.mergeVoicemail(listOf(e(i, 3, i.toLong()))) }
        }.joinAll()
        // Ten adds and ten merges run in parallel on the IO pool. All 20 entries must survive, so
        // neither write may overwrite the other's result.
        assertEquals(20, store.smsLog.first().size)
    }

    @Test
    fun mergeVoicemailSkipsKnownAndIdless() = runBlocking {
        store.mergeVoicemail(listOf(e(1, 7, 11), e(2, 7, 12)))
        // Id 11 is already logged and id 0 counts as having no server id, so only 13 is added. The
        // log stays newest first.
        store.mergeVoicemail(listOf(e(1, 7, 11), e(3, 7, 13), e(4, 7, 0)))
        assertEquals(listOf(13L, 12L, 11L), store.smsLog.first().map { it.serverMsgId })
    }

    @Test
    fun notificationIdPerChat() {
        shadowOf(stubs.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val nm = stubs.app.getSystemService(NotificationManager::class.java)!!
        SmsNotifier.notifyIncoming(stubs.app, false, 91, "RA3ABC", "привет", 1L, 1)
        SmsNotifier.notifyIncoming(stubs.app, true, 91, "RA3ABC", "всем", 2L, 2)
        // Both threads of 91 (0x5B) get their own ids: the private one has 0x20000000 set and the
        // group one has 0x40000000. A third notification with id 2000 appears as well.
        assertEquals(setOf(0x2000005B, 0x4000005B, 2000), nm.activeNotifications.map { it.id }.toSet())
        SmsNotifier.cancelThread(stubs.app, false, 91)
        // Cancelling the private thread removes only its id; the group thread and 2000 remain.
        assertEquals(setOf(0x4000005B, 2000), nm.activeNotifications.map { it.id }.toSet())
    }
}
