package ru.talvalia.app.protocol

/**
 * Текущий говорящий: источник, адресат, слот, тип вызова, потери (%), BER (-1 — нет данных)
 * и позывной из Talker Alias.
 */
data class TalkerInfo(
    val srcId: Int,
    val dstId: Int,
    val slot: Int,
    val group: Boolean,
    val lossPct: Int = 0,
    val ber: Int = -1,
    val alias: String? = null,
)
