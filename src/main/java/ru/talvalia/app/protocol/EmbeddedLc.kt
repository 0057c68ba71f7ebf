/*
 * Recovers the link control embedded in voice bursts and turns Talker Alias messages carried in it
 * into a string. extractEmb takes a 32-bit fragment and its LCSS from each burst. Decoder.feed
 * chains fragments from FIRST through LAST into 128 bits. decodeEmbeddedLc de-interleaves them
 * into 9 checked bytes. onLc collects the alias header and blocks until enough characters exist
 * for decodeTalkerAlias. A Decoder keeps state between bursts and yields nothing more after its
 * first result until reset is called.
 */
package ru.talvalia.app.protocol

/**
 * Разбор EMB и встроенной LC, декодирование Talker Alias.
 */

object EmbeddedLc {

    /**
     * These are the values of the two-bit LCSS field, and feed ignores LCSS_SINGLE bursts.
     */
    const val LCSS_SINGLE = 0; const val LCSS_FIRST = 1; const val LCSS_LAST = 2; const val LCSS_CONT = 3

    class Emb(val lcss: Int, val cc: Int, val frag: IntArray)

    /** burst33 — 33 байта полезной нагрузки бёрста; CC и LCSS берутся из битов 108..114, фрагмент LC — из битов 116..147. */
    fun extractEmb(burst33: ByteArray): Emb {
        val bits = bytesToBits(burst33)
        /**
         * The burst needs at least 19 bytes for bit 147 to exist, and bit 112 is read nowhere.
         */
        val cc   = bits[108] shl 3 or (bits[109] shl 2) or (bits[110] shl 1) or bits[111]
        val lcss = (bits[113] shl 1) or bits[114]
        return Emb(lcss, cc, bits.copyOfRange(116, 148))   // bits[116..147]
    }

    class Lc(val lc: ByteArray, val flco: Int, val fid: Int, val csOk: Boolean)

    /** Из фрагментов 4 бёрстов (по 32 бита) собираем 72 инфо-бита + 5 бит CS. */
    fun decodeEmbeddedLc(onAir128: IntArray): Lc? {
        /**
         * Only exactly four 32-bit fragments are accepted; any other length gives null.
         */
        if (onAir128.size != 128) return null
        val info = IntArray(72) { onAir128[INFO_MAP[it]] }
        val lc9  = bitsToBytes(info)
        var cs = 0; for (cp in CS5_MAP) cs = (cs shl 1) or onAir128[cp]
        /**
         * csOk compares the received 5-bit checksum with the byte sum of the 9 LC bytes mod 31.
         */
        return Lc(lc9, lc9[0].toInt() and 0x3F, lc9[1].toInt() and 0xFF, fiveBitChecksum(lc9) == cs)
    }

    const val FLCO_TA_HEADER = 0x04; const val FLCO_TA_B1 = 0x05; const val FLCO_TA_B2 = 0x06; const val FLCO_TA_B3 = 0x07
    private const val TA_FMT_7BIT = 0; private const val TA_FMT_UTF16LE = 3

    /** Собирает Talker Alias (имя передающего) из заголовка и блоков. */
    fun decodeTalkerAlias(fmt: Int, len: Int, header: ByteArray, blocks: List<ByteArray>): String? {
        val data = header + blocks.fold(ByteArray(0)) { b, x -> b + x }
        if (data.isEmpty()) return null
        val s = if (fmt == TA_FMT_7BIT) {
            // 7-битные символы подряд, старший бит первым
            val bits = bytesToBits(data); val sb = StringBuilder(); var i = 0
            // Fewer than seven leftover bits are dropped: 6 bytes give 48 bits, so six characters
            // and 6 unused bits.
            while (i + 7 <= bits.size) { var c = 0; for (j in 0 until 7) c = (c shl 1) or bits[i + j]; sb.append(c.toChar()); i += 7 }
            sb.toString()
        } else {
            // Leading zero bytes are skipped; format 1 is ISO-8859-1, 2 is UTF-8 and any other
            // value here is UTF-16LE.
            String(data.dropWhile { it == 0.toByte() }.toByteArray(),
                when (fmt) { 1 -> Charsets.ISO_8859_1; 2 -> Charsets.UTF_8; else -> Charsets.UTF_16LE })
        }
        // The text is cut to len characters only when len is positive; NULs are removed, and an
        // empty result gives null.
        return (if (len > 0 && s.length > len) s.substring(0, len) else s).replace("\u0000", "").trimEnd().ifEmpty { null }
    }

    /** Stateful-декодер потока LC-фрагментов → строка Talker Alias. */
    class Decoder {
        @Volatile var result: String? = null; private set
        private var embBuf = ArrayList<Int>()
        private var taFmt = -1; private var taLen = 0; private var taHeader: ByteArray? = null
        /**
         * Blocks are keyed 1..3 (FLCO minus 4), so they come out in block order whatever order
         * they arrived in.
         */
        private val taBlocks = sortedMapOf<Int, ByteArray>()

        fun reset() { embBuf = ArrayList(); taFmt = -1; taLen = 0; taHeader = null; taBlocks.clear(); result = null }

        /** Подать бёрст (33 байта); вернёт строку, когда имя собрано. */
        fun feed(burst33: ByteArray): String? {
            if (result != null) return null
            val emb = extractEmb(burst33)
            when (emb.lcss) {
                LCSS_FIRST -> { embBuf = ArrayList(); for (b in emb.frag) embBuf.add(b) }
                LCSS_LAST, LCSS_CONT -> {
                    // A CONT or LAST burst without a preceding FIRST is dropped.
                    if (embBuf.isEmpty()) return null
                    for (b in emb.frag) embBuf.add(b)
                    if (emb.lcss == LCSS_LAST || embBuf.size >= 128) {
                        // A LAST that arrives before 128 bits are gathered discards the partial
                        // buffer.
                        val b128 = IntArray(128); if (embBuf.size < 128) { embBuf = ArrayList(); return null }
                        for (i in 0 until 128) b128[i] = embBuf[i]
                        embBuf = ArrayList()
                        val lc = decodeEmbeddedLc(b128) ?: return null
                        if (lc.csOk) return onLc(lc.lc)
                    }
                }
            }
            return null
        }

        private fun onLc(lc9: ByteArray): String? {
            val flco = lc9[0].toInt() and 0x3F
            when (flco) {
                // For example, byte 2 = 0x14 gives format 0 and length 10.
                FLCO_TA_HEADER -> { val b2 = lc9[2].toInt() and 0xFF; taFmt = b2 shr 6; taLen = (b2 shr 1) and 0x1F
                                    taHeader = lc9.copyOfRange(3, 9) }
                // Blocks received before any header are dropped, and each block keeps bytes 2..8.
                FLCO_TA_B1, FLCO_TA_B2, FLCO_TA_B3 -> if (taHeader != null) taBlocks[(lc9[0].toInt() and 0x3F) - FLCO_TA_HEADER] = lc9.copyOfRange(2, 9)
                else -> return null
            }
            val header = taHeader ?: return null
            val ordered = taBlocks.values.toList()
            var data = header + ordered.fold(ByteArray(0)) { b, x -> b + x }
            if (taFmt != TA_FMT_7BIT) data = stripLeadingNul(data)
            // In 7-bit format the 6 header bytes give 6 characters, and one more block makes 13
            // bytes, 104 bits, 14 characters, enough for length 10.
            val avail = when (taFmt) { TA_FMT_7BIT -> data.size * 8 / 7; TA_FMT_UTF16LE -> data.size / 2; else -> data.size }
            // A length of zero never completes, and a short alias waits for more blocks.
            if (taLen <= 0 || avail < taLen) return null
            result = decodeTalkerAlias(taFmt, taLen, header, ordered)
            return result
        }
    }

    // --- битовые утилиты ---
    internal fun bytesToBits(data: ByteArray): IntArray = IntArray(data.size * 8) { val b = data[it / 8].toInt() and 0xFF; (b shr (7 - it % 8)) and 1 }
    internal fun bitsToBytes(bits: IntArray): ByteArray { val out = ByteArray((bits.size + 7) / 8); for (i in bits.indices) if (bits[i] != 0) out[i shr 3] = (out[i shr 3].toInt() or (0x80 shr (i and 7))).toByte(); return out }
    /**
     * Inputs shorter than 9 bytes are left-padded with zeros; a byte sum of 100 gives 100 mod 31 =
     * 7.
     */
    private fun fiveBitChecksum(lc9in: ByteArray): Int { val lc9 = if (lc9in.size >= 9) lc9in else ByteArray(9 - lc9in.size) + lc9in; return ((0 until 9).sumOf { lc9[it].toInt() and 0xFF } and 0xFFFF) % 31 }
    private fun stripLeadingNul(raw: ByteArray): ByteArray { var i = 0; while (i < raw.size && raw[i] == 0.toByte()) i++; return if (i != 0) raw.copyOfRange(i, raw.size) else raw }

    // INFO_MAP — позиции 72 инфо-битов в 128-битном блоке, CS5_MAP — позиции 5 бит контрольной суммы.
    private val INFO_MAP: IntArray
    private val CS5_MAP: IntArray
    init {
        val info = ArrayList<Int>(72); val cs = ArrayList<Int>(5)
        for (i in 0 until 128) {
            // The 128 bits form 8 rows of 16 columns sent column by column, so cell (row, col)
            // sits at on-air position col*8+row.
            val col = i % 16; val row = i / 16; val p = col * 8 + row
            // Column 10 of rows 2..6 holds the five checksum bits. Skipping columns 11..15 and row
            // 7 leaves 7*11-5 = 72 info bits, taken in row order.
            val isRowParity = col >= 11 && row + 1 <= 7; val isChecksumBit = 3 <= row + 1 && row + 1 < 8 && col == 10; val isParityRow = row + 1 == 8
            if (isChecksumBit) cs.add(p) else if (!isRowParity && !isParityRow) info.add(p)
        }
        INFO_MAP = info.toIntArray(); CS5_MAP = cs.toIntArray()
    }
}
