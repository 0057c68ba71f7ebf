/*
 * Renders round map-marker icons into bitmaps: a filled circle in a state colour, a white outline,
 * and a white glyph drawn from 24x24 SVG path data. hotspotBadge and userBadge choose a MapColors
 * colour from a boolean and use fixed glyphs, while alertBadge chooses a glyph from keywords in
 * the level text. All three go through badge, which makes a new bitmap on each call and wraps it
 * in a BitmapDrawable tied to the context's resources.
 */
package ru.talvalia.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable

import androidx.core.graphics.PathParser

/** Круглый бейдж с белой обводкой и белым глифом из SVG-пути 24x24. */
private fun badge(ctx: Context, bg: Int, glyph: String, stroke: Boolean, sizePx: Int, topDot: Boolean = false): BitmapDrawable {
    val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
    val cv = Canvas(bmp)
    val r = sizePx / 2f
    // The outline is 5.5% of the size, about 4.18 px for 76. Drawing both circles at radius r -
    // border keeps the centred stroke's outer half inside the bitmap edge.
    val border = sizePx * 0.055f
    cv.drawCircle(r, r, r - border, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = bg })
    cv.drawCircle(r, r, r - border, Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = border
    })
    // Glyph 24x24 → заданный размер, центрирован.
    val scale = sizePx * 0.54f / 24f
    val m = Matrix().apply { setScale(scale, scale) }
    val off = (sizePx - 24 * scale) / 2f
    m.postTranslate(off, off)
    val path = PathParser.createPathFromPathData(glyph).apply { transform(m) }
    cv.drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        if (stroke) {
            // The stroke is 2 units wide in glyph space, so it scales with the badge.
            style = Paint.Style.STROKE; strokeWidth = 2f * scale
            strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
        } else style = Paint.Style.FILL
    })
    // Точка на мачте.
    if (topDot) {
        // The dot sits at glyph point (12, 5.2), just above the mast line's top end at y = 7 in
        // the hotspot path.
        cv.drawCircle(12 * scale + off, 5.2f * scale + off, 1.9f * scale,
            Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE })
    }
    return BitmapDrawable(ctx.resources, bmp)
}

/** Хотспот: мачта + волны (stroke), цвет по состоянию онлайн/офлайн. */
fun hotspotBadge(ctx: Context, online: Boolean) = badge(
    ctx, if (online) MapColors.HS_ON else MapColors.HS_OFF,
    "M12 20.5V7 M8 10.5a6 6 0 0 1 8 0 M5.2 13a10 10 0 0 1 13.6 0", true, 76, topDot = true
)

/** Пользователь: силуэт, цвет зависит от наличия GPS. */
fun userBadge(ctx: Context, gps: Boolean) = badge(
    ctx, if (gps) MapColors.USR_GPS else MapColors.USR,
    "M12 7.2a3.4 3.4 0 1 0 0 6.8 3.4 3.4 0 0 0 0-6.8z M5.4 20a6.6 6.6 0 0 1 13.2 0z", false, 72
)

/** Бейдж тревоги по типу (классификация по тексту уровня). */
fun alertBadge(ctx: Context, color: Int, level: String?): BitmapDrawable {
    // A null level becomes an empty string, matches no pattern and gets the triangle.
    val l = (level ?: "").lowercase()
    // Branches are tested in order and the first match wins. Text that matches both the first and
    // second patterns gets the first glyph.
    val g = when {
        "ракет|баллист".toRegex().containsMatchIn(l) ->
            "M12 2c3 2.4 4.4 5.4 4.4 9.2L15 16H9l-1.4-4.8C7.6 7.4 9 4.4 12 2z M9 15l-2.6 4.2 2.6-1.6z M15 15l2.6 4.2-2.6-1.6z"
        "бпла|дрон|беспилот|шахед|герань".toRegex().containsMatchIn(l) ->
            "M5.2 3.8l15 15-1.6 1.6-15-15z M18.8 3.8l-15 15 1.6 1.6 15-15z M6 2.9a3.1 3.1 0 1 0 0 6.2 3.1 3.1 0 0 0 0-6.2z M18 2.9a3.1 3.1 0 1 0 0 6.2 3.1 3.1 0 0 0 0-6.2z M6 14.9a3.1 3.1 0 1 0 0 6.2 3.1 3.1 0 0 0 0-6.2z M18 14.9a3.1 3.1 0 1 0 0 6.2 3.1 3.1 0 0 0 0-6.2z M12 9.2a2.9 2.9 0 1 0 0 5.8 2.9 2.9 0 0 0 0-5.8z"
        "артиллер|обстрел|мино".toRegex().containsMatchIn(l) ->
            "M12 2l2.2 5.6L20 5l-2.6 5.8L23 13l-6 .6 1.4 6-4.4-4.2L9.6 20 11 13.6 5 13l5.2-2.4L8 5l4 2.6z"
        "авиа|взлет|взлёт|миг|су-|ту-".toRegex().containsMatchIn(l) ->
            "M2 13.5l20-6.5-7.5 14-2.2-5.8-6.1-1.7z"
        else -> "M12 3l10 18H2z" // общая тревога
    }
    // Alert badges are 100 px with filled glyphs, larger than the 76 px hotspot and 72 px user
    // badges.
    return badge(ctx, color, g, false, 100)
}
