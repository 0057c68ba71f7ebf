/*
 * Sends an SMS already split into bursts, framing each one like the GPS report: DMRD magic,
 * sequence number, source, destination, repeater id, flags, stream id, then the payload. Frames go
 * out in list order. A log line is always written afterwards, while the sent notice and onSent
 * depend on every send succeeding.
 */
package ru.talvalia.app.protocol

import android.util.Log
import kotlinx.coroutines.delay
import ru.talvalia.app.R

private suspend fun HomebrewClient.sendSmsCoroutine(bursts: List<Pair<Int, ByteArray>>, dst: Int, text: String,
                                            onSent: (() -> Unit)?, sid: Int) {
    var seq = 0
    var failed = false
    for ((code, payload) in bursts) {
        val frame = ByteArray(55)
        "DMRD".toByteArray(Charsets.US_ASCII).copyInto(frame, 0)
        // The sequence byte wraps after 255 because only its low eight bits are kept.
        frame[4] = seq.toByte()
        frame[5] = (srcId ushr 16).toByte(); frame[6] = (srcId ushr 8).toByte();  frame[7] = srcId.toByte()
        frame[8] = (dst ushr 16).toByte();   frame[9] = (dst ushr 8).toByte();    frame[10] = dst.toByte()
        frame[11] = (repeaterId ushr 24).toByte(); frame[12] = (repeaterId ushr 16).toByte()
        frame[13] = (repeaterId ushr 8).toByte();  frame[14] = repeaterId.toByte()
        frame[15] = (0x20 or 0x40 or (if (txSlot == 2) 0x80 else 0x00) or (code and 0x0F)).toByte()
        frame[16] = (sid ushr 24).toByte(); frame[17] = (sid ushr 16).toByte()
        frame[18] = (sid ushr 8).toByte();  frame[19] = sid.toByte()
        // The payload starts at byte 20, so at most 35 bytes fit in the frame.
        payload.copyInto(frame, 20)
        // A failed send is noted and the remaining bursts still go out, 60 ms apart.
        try { send(frame) } catch (_: Throwable) { failed = true }
        seq++
        delay(60)
    }
    Log.i("TalvaLia", "sendSms dst=$dst len=${text.length} bursts=${bursts.size}")
    // Reported as sent, and onSent is called, only when no send threw.
    if (failed) return
    emit(str(R.string.core_sms_sent, dst))
    onSent?.invoke()
}
