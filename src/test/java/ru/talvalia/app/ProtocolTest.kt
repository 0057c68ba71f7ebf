/*
 * Drives the Homebrew client over a real loopback UDP socket, with a hand-run Peer playing the
 * master. The Peer answers the login handshake, reads the frames the client sends, and feeds it
 * frames to receive. login() walks RPTL, then the salted SHA-256 RPTK, then RPTC, in that order,
 * and later steps rely on the Connected state it leaves. The TOT case instead runs the
 * RadioController against the stub master from StubsRule, on a virtual-time test scheduler. The
 * HomebrewClient instances run in one supervised scope, which stop() cancels after each test.
 */
package ru.talvalia.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.talvalia.app.data.Server
import ru.talvalia.app.data.ServerType
import ru.talvalia.app.protocol.ConnParams
import ru.talvalia.app.protocol.ConnState
import ru.talvalia.app.protocol.DmrVoice
import ru.talvalia.app.protocol.HomebrewClient
import ru.talvalia.app.protocol.RadioController
import stubs.master.Dmrd
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketAddress
import java.security.MessageDigest

/** Rules under the radio jobs: login/config and DMRD framing, AMBE packing, loss counting, TOT. */
@RunWith(RobolectricTestRunner::class)
class ProtocolTest {
    @get:Rule
    val stubs = StubsRule()
    /**
     * SupervisorJob keeps one failing client coroutine from cancelling the others in the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** The test's side of the UDP link, answering the login by hand. */
    private class Peer {
        // Port 0 takes any free loopback port, which login hands to the client. The 5 s timeout
        // makes a missing frame fail with an exception instead of hanging.
        val sock = DatagramSocket(0, InetAddress.getLoopbackAddress()).apply { soTimeout = 5000 }
        // Set from every received packet so send() replies to the client's own address, which is
        // known only after its first frame.
        lateinit var from: SocketAddress
        // Skips packets whose leading bytes don't match tag. minOf keeps a packet shorter than the
        // tag from reading past its end.
        fun next(tag: String): ByteArray {
            while (true) {
                val p = DatagramPacket(ByteArray(512), 512)
                sock.receive(p); from = p.socketAddress
                val d = p.data.copyOf(p.length)
                if (String(d, 0, minOf(tag.length, d.size), Charsets.US_ASCII) == tag) return d
            }
        }
        fun send(b: ByteArray) = sock.send(DatagramPacket(b, b.size, from))
    }

    /**
     * Reads n bytes from at as a big-endian unsigned number, e.g. bytes 00 00 5B give 91.
     */
    private fun ByteArray.int(at: Int, n: Int) = (at until at + n).fold(0) { v, i -> (v shl 8) or (this[i].toInt() and 0xFF) }
    /**
     * The tag followed by id as four big-endian bytes, the shape of the RPTACK replies sent below.
     */
    private fun cmd(tag: String, id: Int) = tag.toByteArray() + byteArrayOf((id ushr 24).toByte(), (id ushr 16).toByte(), (id ushr 8).toByte(), id.toByte())

    private fun login(hb: HomebrewClient, m: Peer, autoUnlink: Boolean = false): ByteArray {
        hb.connect(ConnParams("ra3abc", 2503001, "127.0.0.1", m.sock.localPort, "pw", colorCode = 3, essid = 5, autoUnlink = autoUnlink, freq = "438800000"))
        // 250300105 is the radio id 2503001 times 100 plus the essid 5. It is the id the checks
        // expect in RPTL, RPTC, the DMRD frames and RPTCL.
        val id = 250300105
        assertEquals(id, m.next("RPTL").int(4, 4))
        val salt = byteArrayOf(1, 2, 3, 4)
        m.send("RPTACK".toByteArray() + salt)
        val rptk = m.next("RPTK")
        // RPTK holds the tag and id in its first 8 bytes, then the SHA-256 of the salt followed by
        // the password.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(salt + "pw".toByteArray()), rptk.copyOfRange(8, 40))
        m.send(cmd("RPTACK", id))
        val rptc = m.next("RPTC")
        m.send(cmd("RPTACK", id))
        // login returns only once the client reports Connected, so a test can transmit straight
        // away.
        waitFor(5_000, "connected") { hb.state.value == ConnState.Connected }
        return rptc
    }

    @Test
    fun rptcAndDmrdFramingCarryTheAmbeFrames() {
        val m = Peer()
        val hb = HomebrewClient(scope)
        val rptc = login(hb, m)
        assertEquals(302, rptc.size)
        assertEquals(250300105, rptc.int(4, 4))
        // The lowercase login comes out upper-cased and space-padded to eight characters, and the
        // one freq value appears twice.
        assertEquals("RA3ABC  438800000438800000013 ", String(rptc, 8, 30, Charsets.US_ASCII))

        hb.txStart(91, group = true)
        val hdr = m.next("DMRD")
        // Byte 15 is the flag byte. The private-call header checked further down differs from this
        // group header only by 0x40.
        assertEquals(0xA1, hdr[15].toInt() and 0xFF)
        // Source id in 3 bytes at offset 5, destination in 3 bytes at 8, repeater id in 4 bytes at
        // 11.
        assertEquals(listOf(2503001, 91, 250300105), listOf(hdr.int(5, 3), hdr.int(8, 3), hdr.int(11, 4)))
        // A second DMRD is read and dropped before the voice frames.
        m.next("DMRD")
        // Since 37 is odd, the 27 bytes are all different, so bits landing in the wrong place
        // break the round trip.
        val ambe = ByteArray(27) { (it * 37 + 11).toByte() }
        repeat(7) { hb.txVoice(ambe, 91, group = true) }
        val voice = List(7) { m.next("DMRD") }
        // A sync frame and then 0x81 to 0x85 make a cycle of six, and the seventh frame starts it
        // again with 0x90.
        assertEquals(listOf(0x90, 0x81, 0x82, 0x83, 0x84, 0x85, 0x90), voice.map { it[15].toInt() and 0xFF })
        assertEquals((1..7).toList(), voice.map { it[4].toInt() })
        // Every voice frame keeps the header's stream id from bytes 16 to 19 and is 55 bytes long:
        // 20 of header, the 33-byte payload, and 2 more.
        assertTrue(voice.all { it.int(16, 4) == hdr.int(16, 4) && it.size == 55 })
        // the voice sync sits in the middle of frame 0 only, the AMBE bits around it
        assertArrayEquals(byteArrayOf(0x55, 0xFD.toByte(), 0x7D, 0xF7.toByte(), 0x5F), voice[0].copyOfRange(34, 39))
        // Frame 1 has zeros where frame 0 carries the sync.
        assertArrayEquals(ByteArray(5), voice[1].copyOfRange(34, 39))
        // extractAmbe on the 33-byte payload gives pieces whose concatenation is exactly the 27
        // bytes sent.
        for (v in voice) assertArrayEquals(ambe, DmrVoice.extractAmbe(v.copyOfRange(20, 53)).reduce { a, b -> a + b })
        // A payload of the wrong length yields no pieces.
        assertTrue(DmrVoice.extractAmbe(ByteArray(32)).isEmpty())

        hb.txEnd(91, group = true)
        val end = List(2) { m.next("DMRD") }
        assertEquals(listOf(0xA2, 0xA2), end.map { it[15].toInt() and 0xFF })
        // The terminator goes on with the sequence after the seventh voice frame, at 8.
        assertEquals(8, end[0][4].toInt())
        hb.txStart(2501002, group = false)
        // A private call gets the group header value with bit 0x40 set.
        assertEquals(0xE1, m.next("DMRD")[15].toInt() and 0xFF)
        hb.disconnect()
        // The RPTCL tag is five bytes, so the id starts at offset 5.
        assertEquals(250300105, m.next("RPTCL").int(5, 4))
    }

    @Test
    fun disconnectDuringTheUnlinkPauseEndsIdle() {
        val hb = HomebrewClient(scope)
        login(hb, Peer(), autoUnlink = true)
        hb.disconnect()
        // With autoUnlink set, disconnect lands in the pause after connecting. The 600 ms wait
        // gives anything still pending time to change the state before checking it stays Idle.
        Thread.sleep(600)
        assertEquals(ConnState.Idle, hb.state.value)
    }

    @Test
    fun lossCountsSeqGapsWithinAStream() {
        val m = Peer()
        val hb = HomebrewClient(scope)
        val frames = java.util.concurrent.atomic.AtomicInteger()
        // Counts frames passed to onVoice; the final check expects only those of accepted streams.
        hb.onVoice = { _, _ -> frames.incrementAndGet() }
        login(hb, m)
        fun rx(seq: Int, stream: Int, src: Int = 2501002) =
            m.send(Dmrd(seq, src, 91, 250300105, 2, true, 1, 0, stream, ByteArray(33)).bytes())
        // 250, 251, 254: 2 lost of 5; then 1 after the byte wraps: 4 of 8; a repeat and a jump over 10 don't count
        for ((seq, loss) in listOf(250 to 0, 251 to 0, 254 to 40, 1 to 50, 1 to 44, 100 to 40)) {
            rx(seq, 7)
            // srcId is checked too, so a result for another talker can't satisfy the wait.
            waitFor(2_000, "loss $loss after seq $seq") { hb.talker.value?.lossPct == loss && hb.talker.value?.srcId == 2501002 }
        }
        // another stream while this one is fresh is ignored; later it starts clean
        rx(0, 8, src = 2502003)
        // A plain sleep, since the check is that nothing changes.
        Thread.sleep(400)
        assertEquals(2501002, hb.talker.value?.srcId)
        rx(5, 8, src = 2502003)
        // Stream 8's first accepted frame is seq 5, yet loss is 0: the count starts from the new
        // stream's first accepted frame.
        waitFor(2_000, "new stream") { hb.talker.value?.srcId == 2502003 && hb.talker.value?.lossPct == 0 }
        // Six frames of stream 7 plus the accepted one of stream 8 make 7; the ignored frame is
        // not handed on.
        waitFor(2_000, "frames handed on") { frames.get() == 7 }
        hb.disconnect()
    }

    @Test
    fun totReleasesPttAfterThreeMinutes() {
        // The stub master must accept the secret that connect passes below.
        stubs.master.peerSecret = { "pw" }
        feedMicTone()
        // Unconfined: a store edit's transform runs in its caller's context, and no test step would run it later.
        val ts = TestScope(UnconfinedTestDispatcher())
        val radio = RadioController(ts, stubs.container.store, stubs.app)
        radio.connect(Server("t", "T", ServerType.HBLINK, "127.0.0.1", stubs.master.port, "RA3ABC", 2503001, "pw"))
        // The controller's coroutines run on the test scheduler, so each poll runs what is due
        // while the real network exchange goes on.
        waitFor(10_000, "connected") { ts.testScheduler.runCurrent(); radio.state.value == ConnState.Connected }
        radio.pttDown(viaScreen = true)
        assertTrue(radio.ptt.value)
        // In virtual time, PTT is still held at 179 s and released by 181 s, so the limit lies
        // between.
        ts.testScheduler.advanceTimeBy(179_000); ts.testScheduler.runCurrent()
        assertTrue(radio.ptt.value)
        assertFalse(radio.totFired.value)
        ts.testScheduler.advanceTimeBy(2_000); ts.testScheduler.runCurrent()
        assertFalse(radio.ptt.value)
        assertTrue(radio.totFired.value)
        // The release must also send a terminator from our id to the master.
        waitFor(5_000, "terminator") { stubs.master.received.any { it.isTerminator && it.src == 2503001 } }
        // a new press clears the flag
        radio.pttDown(viaScreen = true)
        assertFalse(radio.totFired.value)
        radio.pttUp()
        // ts is outside the shared scope, so the controller and ts are ended here by hand.
        radio.release()
        ts.cancel()
    }

    @org.junit.After
    fun stop() = scope.cancel()
}
