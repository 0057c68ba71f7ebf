package ru.talvalia.app.ui

/** Цвета маркеров карты. */
object MapColors {
    /**
     * Hex ARGB literals above 0x7FFFFFFF are Long, so toInt() keeps the same 32-bit colour.
     */
    val HS_ON = 0xFF1F7A4D.toInt()   // хотспот активен
    val HS_OFF = 0xFF515966.toInt()  // хотспот выключен
    val USR_GPS = 0xFFFF6A3D.toInt() // пользователь с GPS
    val USR = 0xFF3157A0.toInt()     // пользователь без GPS
}
