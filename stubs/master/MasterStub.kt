// Stands in for the Homebrew (MMDVM) master that HomebrewClient logs in to over UDP: login with salt and
// SHA-256(salt + secret), config, ping, options, close, and a parrot that sends the peer's DMRD back
// as another station would (voice after its terminator, SMS/data sent to the parrot id).
package stubs.master

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * One DMRD packet: "DMRD", seq, src(3), dst(3), peer(4), flags, stream id(4), 33-byte burst.
 * Flags: bit 7 slot 2, bit 6 private call, bits 4..5 frame type (0/1 voice, 2 data),
 * low nibble data type (1 LC header, 2 terminator, 6 data header, 7 data block) or voice frame index.
 */
data class Dmrd(
    val seq: Int, val src: Int, val dst: Int, val peer: Int, val slot: Int, val group: Boolean,
    val frameType: Int, val dataType: Int, val streamId: Int, val payload: ByteArray,
) {
    val isVoice get() = frameType == 0 || frameType == 1
    val isTerminator get() = frameType == 2 && dataType == 2
    val isData get() = frameType == 2 && dataType != 1 && dataType != 2

    /** 55 bytes; bytes 53 (BER) and 54 (RSSI) stay zero. */
    fun bytes(): ByteArray {
        val p = ByteArray(55)
        "DMRD".toByteArray(Charsets.US_ASCII).copyInto(p)
        p[4] = seq.toByte()
        for (i in 0..2) { p[5 + i] = (src ushr (16 - 8 * i)).toByte(); p[8 + i] = (dst ushr (16 - 8 * i)).toByte() }
        for (i in 0..3) { p[11 + i] = (peer ushr (24 - 8 * i)).toByte(); p[16 + i] = (streamId ushr (24 - 8 * i)).toByte() }
        p[15] = ((if (slot == 2) 0x80 else 0) or (if (group) 0 else 0x40) or (frameType shl 4) or (dataType and 0x0F)).toByte()
        payload.copyInto(p, 20, 0, minOf(33, payload.size))
        return p
    }

    companion object {
        fun parse(d: ByteArray): Dmrd? {
            if (d.size < 53 || !d.startsWith("DMRD")) return null
            val f = d.u(15)
            return Dmrd(d.u(4), d.int(5, 3), d.int(8, 3), d.int(11, 4), if (f and 0x80 != 0) 2 else 1,
                f and 0x40 == 0, (f ushr 4) and 3, f and 0x0F, d.int(16, 4), d.copyOfRange(20, 53))
        }
    }
}

/** A finished data transmission (SMS or GPS report): its bursts in order. */
data class DataCall(val src: Int, val dst: Int, val streamId: Int, val bursts: List<Dmrd>)

class MasterStub(val secret: String, port: Int = 0, val parrotId: Int = 9990) {
    var port: Int = port
        private set
    /** A peer's own secret (e.g. the portal's per-account one); null means [secret]. */
    @Volatile var peerSecret: (peerId: Int) -> String? = { null }
    /** Where events go; main prints them. */
    @Volatile var log: (String) -> Unit = {}

    private class Peer(val id: Int, var addr: SocketAddress, val salt: ByteArray) {
        var authed = false; var connected = false; var callsign = ""
    }
    private class Stream(val peer: Int) { val packets = ArrayList<Dmrd>(); var lastMs = System.currentTimeMillis() }

    private val allPeers = ConcurrentHashMap<Int, Peer>()
    private val _received = CopyOnWriteArrayList<Dmrd>()
    private val _subscriptions = CopyOnWriteArrayList<Int>()
    private val _options = CopyOnWriteArrayList<String>()
    private val _dataCalls = CopyOnWriteArrayList<DataCall>()

    /** Ids of the peers that finished login and config. */
    val peers: Set<Int> get() = allPeers.values.filter { it.connected }.map { it.id }.toSet()
    /** Every DMRD the peers sent, parsed. */
    val received: List<Dmrd> get() = _received
    /** Talkgroups subscribed by group bursts and group calls; a private call to 4000 clears them. */
    val subscriptions: List<Int> get() = _subscriptions
    /** RPTO option strings as received. */
    val options: List<String> get() = _options
    /** Data transmissions (SMS, GPS reports). */
    val dataCalls: List<DataCall> get() = _dataCalls
    fun callsign(peerId: Int): String? = allPeers[peerId]?.callsign

    private var socket: DatagramSocket? = null
    // One thread does all protocol work, so peers and streams need no locks.
    private var exec: ScheduledExecutorService? = null
    private val streams = HashMap<Int, Stream>()
    /** Ended streams and when they ended: a repeated id is dropped only for a few seconds after. */
    private val finished = LinkedHashMap<Int, Long>()
    private val rnd = SecureRandom()

    fun start(): MasterStub {
        val s = DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), port))
        socket = s; port = s.localPort
        val ex = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "master-stub").apply { isDaemon = true } }
        exec = ex
        ex.scheduleWithFixedDelay({ finishIdle() }, 100, 100, TimeUnit.MILLISECONDS)
        Thread({
            val buf = ByteArray(1024)
            while (!s.isClosed) {
                val p = DatagramPacket(buf, buf.size)
                try { s.receive(p) } catch (_: Exception) { break }
                val data = p.data.copyOf(p.length); val from = p.socketAddress
                ex.execute { try { handle(data, from) } catch (e: Exception) { log("error: $e") } }
            }
        }, "master-stub-rx").apply { isDaemon = true }.start()
        log("master on 127.0.0.1:$port, parrot $parrotId")
        return this
    }

    fun stop() {
        exec?.shutdownNow(); exec = null
        socket?.close(); socket = null
        allPeers.clear()
    }

    /** Sends MSTCL to the peer (all connected peers when id is null) and forgets it. */
    fun kickPeer(id: Int? = null) {
        exec?.submit {
            for (p in allPeers.values.filter { it.connected && (id == null || it.id == id) }) {
                send(p.addr, cmd("MSTCL", p.id)); allPeers.remove(p.id); log("kicked ${p.id}")
            }
        }?.get()
    }

    private fun handle(d: ByteArray, from: SocketAddress) {
        when {
            d.startsWith("DMRD") -> Dmrd.parse(d)?.let { dmrd(it) }
            d.startsWith("RPTL") && d.size >= 8 -> {
                val salt = ByteArray(4).also { rnd.nextBytes(it) }
                allPeers[d.int(4, 4)] = Peer(d.int(4, 4), from, salt)
                send(from, "RPTACK".toByteArray(Charsets.US_ASCII) + salt)
            }
            d.startsWith("RPTK") && d.size >= 40 -> {
                val id = d.int(4, 4); val p = allPeers[id]
                val key = (peerSecret(id) ?: secret).toByteArray(Charsets.UTF_8)
                val want = p?.let { MessageDigest.getInstance("SHA-256").digest(it.salt + key) }
                if (p != null && p.addr == from && want!!.contentEquals(d.copyOfRange(8, 40))) {
                    p.authed = true; send(from, cmd("RPTACK", id))
                } else { allPeers.remove(id); send(from, cmd("MSTNAK", id)); log("login of $id refused") }
            }
            d.startsWith("RPTCL") && d.size >= 9 -> { allPeers.remove(d.int(5, 4))?.let { log("peer ${it.id} closed") } }
            d.startsWith("RPTC") && d.size >= 8 -> {
                val id = d.int(4, 4); val p = allPeers[id]
                if (p != null && p.authed && p.addr == from) {
                    if (!p.connected) log("peer $id connected")
                    p.connected = true
                    p.callsign = String(d, 8, minOf(8, d.size - 8), Charsets.US_ASCII).trim()
                    send(from, cmd("RPTACK", id))
                } else send(from, cmd("MSTNAK", id))
            }
            d.startsWith("RPTPING") && d.size >= 11 -> {
                val id = d.int(7, 4)
                send(from, cmd(if (allPeers[id]?.connected == true) "MSTPONG" else "MSTNAK", id))
            }
            d.startsWith("RPTO") && d.size >= 8 -> {
                val id = d.int(4, 4)
                if (allPeers[id]?.connected == true) {
                    _options.add(String(d, 8, d.size - 8, Charsets.US_ASCII)); send(from, cmd("RPTACK", id))
                } else send(from, cmd("MSTNAK", id))
            }
        }
    }

    private fun dmrd(p: Dmrd) {
        if (allPeers[p.peer]?.connected != true) return
        _received.add(p)
        // the repeated terminator of a just finished stream; later the id may start a new stream
        if ((finished[p.streamId] ?: 0L) > System.currentTimeMillis() - 3000) return
        val s = streams.getOrPut(p.streamId) { Stream(p.peer) }
        s.packets.add(p); s.lastMs = System.currentTimeMillis()
        if (p.isTerminator) finish(p.streamId)
    }

    /** Streams with no terminator end after a pause: data after 500 ms, voice after 1 s. */
    private fun finishIdle() {
        val now = System.currentTimeMillis()
        streams.filter { (_, s) -> now - s.lastMs > (if (s.packets.any { it.isVoice }) 1000 else 500) }
            .keys.forEach { finish(it) }
    }

    private fun finish(streamId: Int) {
        val s = streams.remove(streamId) ?: return
        finished[streamId] = System.currentTimeMillis()
        if (finished.size > 256) finished.remove(finished.keys.first())
        val f = s.packets.first()
        val voice = s.packets.filter { it.isVoice }
        val data = s.packets.filter { it.isData }
        if (f.group && f.dst > 0 && f.dst !in _subscriptions) { _subscriptions.add(f.dst); log("subscribed TG ${f.dst}") }
        if (!f.group && f.dst == 4000 && voice.isEmpty() && data.isEmpty()) { _subscriptions.clear(); log("unlinked") }
        if (data.isNotEmpty()) {
            _dataCalls.add(DataCall(f.src, f.dst, streamId, data))
            log("data ${f.src} -> ${f.dst}: ${data.size} bursts")
            if (f.dst == parrotId) playBack(s.peer, f, data, lc = false)
        }
        if (voice.isNotEmpty()) {
            log("voice ${f.src} -> ${if (f.group) "TG " else ""}${f.dst}: ${voice.size} frames, parrot plays it back")
            playBack(s.peer, f, voice, lc = true)
        }
    }

    /** Sends [body] back from the parrot with a fresh stream id, 60 ms apart, half a second after the end. */
    private fun playBack(peer: Int, f: Dmrd, body: List<Dmrd>, lc: Boolean) {
        val sid = rnd.nextInt().let { if (it == 0) 1 else it }
        val dst = if (f.group) f.dst else f.src
        val lcBurst = ByteArray(33).also { DATA_SYNC.copyInto(it, 13) }
        fun lc(dt: Int) = Dmrd(0, parrotId, dst, peer, f.slot, f.group, 2, dt, sid, lcBurst)
        val out = (if (lc) listOf(lc(1), lc(1)) else emptyList()) +
            body.map { it.copy(src = parrotId, dst = dst, peer = peer, streamId = sid) } +
            (if (lc) listOf(lc(2), lc(2)) else emptyList())
        out.forEachIndexed { i, p ->
            exec?.schedule({ allPeers[peer]?.let { send(it.addr, p.copy(seq = i and 0xFF).bytes()) } },
                500L + 60L * i, TimeUnit.MILLISECONDS)
        }
    }

    private fun send(to: SocketAddress, b: ByteArray) {
        try { socket?.send(DatagramPacket(b, b.size, to)) } catch (e: Exception) { log("send: $e") }
    }

    private fun cmd(tag: String, id: Int) = tag.toByteArray(Charsets.US_ASCII) +
        byteArrayOf((id ushr 24).toByte(), (id ushr 16).toByte(), (id ushr 8).toByte(), id.toByte())

    companion object {
        private val DATA_SYNC = byteArrayOf(0x0D, 0xFF.toByte(), 0x57, 0xD7.toByte(), 0x5D, 0xF5.toByte(), 0xD0.toByte())
    }
}

private fun ByteArray.u(i: Int) = this[i].toInt() and 0xFF
private fun ByteArray.int(at: Int, n: Int): Int { var v = 0; for (i in at until at + n) v = (v shl 8) or u(i); return v }
private fun ByteArray.startsWith(tag: String) =
    size >= tag.length && tag.indices.all { this[it] == tag[it].code.toByte() }

/** Runs the master on its own: `MasterStub SECRET [PORT [PARROT_ID]]`. */
fun main(args: Array<String>) {
    val m = MasterStub(args.getOrElse(0) { "hbsecret" }, args.getOrNull(1)?.toInt() ?: 62031,
        args.getOrNull(2)?.toInt() ?: 9990)
    m.log = { println("[master] $it") }
    m.start()
    Runtime.getRuntime().addShutdownHook(Thread { m.stop() })
    Thread.currentThread().join()
}
