package ru.talvalia.app.protocol

/**
 * Extraction of the 3×9-byte AMBE frames from a 33-byte burst payload.
 *
 * AMBE bit indices per burst (216 bits total):
 *   bits   0..107  — first half
 *   bits 108..155  — skipped
 *   bits 156..263  — second half
 * Concatenated in order: [0..107] + [156..263] → 216 bits = 3 × 72 bits = 3 × 9 bytes.
 *
 * Uses MSB-first bit ordering.
 */
object DmrVoice {
    fun extractAmbe(payload: ByteArray): List<ByteArray> {
        // Bit 263 lives in byte 32, so shorter payloads yield an empty list rather than throwing.
        if (payload.size < 33) return emptyList()

        val bits = BooleanArray(216)
        var idx = 0
        for (b in 0 until 108) bits[idx++] = getBit(payload, b)
        // 108 + 108 bits refill exactly 216.
        for (b in 156 until 264) bits[idx++] = getBit(payload, b)

        return (0 until 3).map { frame ->
            ByteArray(9).also { out ->
                for (i in 0 until 72) {
                    // Frame bit i goes MSB-first into byte i/8; i=9 gives byte 1, mask 0x40.
                    if (bits[frame * 72 + i]) out[i / 8] = (out[i / 8].toInt() or (0x80 ushr (i % 8))).toByte()
                }
            }
        }
    }

    private fun getBit(d: ByteArray, bit: Int): Boolean =
        (d[bit / 8].toInt() and 0xFF and (0x80 ushr (bit % 8))) != 0
}
