/*
 * Sends a prepared GPS report as 55-byte DMRD frames, one per burst, 60 ms apart. Every frame
 * carries a sequence number counted from zero, a 24-bit source and destination, a 32-bit repeater
 * id, a flags byte and the same stream id sid. Send errors are swallowed, and loc is used only in
 * the final log line.
 */
package ru.talvalia.app.protocol

import android.util.Log
import kotlinx.coroutines.delay

private suspend fun HomebrewClient.sendGpsReportCoroutine(bursts: List<Pair<Int, ByteArray>>, dst: Int,
                                                  loc: Pair<Double, Double>, sid: Int) {
    var seq = 0
    for ((code, payload) in bursts) {
        val frame = ByteArray(55)
        "DMRD".toByteArray(Charsets.US_ASCII).copyInto(frame, 0)
        frame[4] = seq.toByte()
        frame[5] = (srcId ushr 16).toByte(); frame[6] = (srcId ushr 8).toByte();  frame[7] = srcId.toByte()
        frame[8] = (dst ushr 16).toByte();   frame[9] = (dst ushr 8).toByte();    frame[10] = dst.toByte()
        frame[11] = (repeaterId ushr 24).toByte(); frame[12] = (repeaterId ushr 16).toByte()
        frame[13] = (repeaterId ushr 8).toByte();  frame[14] = repeaterId.toByte()
        val slotFlag = if (txSlot == 2) 0x80 else 0x00
        // Slot 2 adds 0x80, and only the low four bits of the burst's code are kept.
        frame[15] = (0x20 or 0x40 or slotFlag or (code and 0x0F)).toByte()
        frame[16] = (sid ushr 24).toByte(); frame[17] = (sid ushr 16).toByte()
        frame[18] = (sid ushr 8).toByte();  frame[19] = sid.toByte()
        payload.copyInto(frame, 20)
        try { send(frame) } catch (_: Throwable) {}
        seq++
        delay(60)
    }
    Log.i("TalvaLia", "sendGpsReport dst=$dst lat=${loc.first} lon=${loc.second} bursts=${bursts.size}")
}
