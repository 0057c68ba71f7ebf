package ru.talvalia.app.protocol

/** Сигналометр и связь: уровень 0..1, идёт ли эфир, пинг и джиттер до мастера (мс). */
data class Telemetry(
    val level: Float = 0f,
    val active: Boolean = false,
    val pingMs: Int = 0,
    val jitterMs: Float = 0f,
)
