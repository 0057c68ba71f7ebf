package ru.talvalia.app.ui

/** Запись эфира. */
data class AirRecord(
    val time: Long, val src: Long, val dst: Int,
    val group: Boolean, val callsign: String?, val dur: Int, val airId: Long,
)
