package ru.talvalia.app.ui

import androidx.compose.ui.graphics.Color

/**
 * Палитра. Тёмная и светлая тема задают один и тот же набор токенов.
 */
data class DmrColors(
    val dark: Boolean,
    val bg: Color, val bg2: Color,
    val surface: Color, val surface2: Color,
    val fill: Color, val field: Color,
    val line: Color, val line2: Color,
    val tx: Color, val tx2: Color, val tx3: Color,
    val accent: Color, val accent2: Color,
    val ok: Color, val warn: Color, val crit: Color,
    val onAccent: Color = Color.White,
    val logoBg: Color = Color(0xFFC8401A),
    val scrim: Color,
) {
    /** Фон карточек диалогов. */
    val panel: Color get() = surface
}
