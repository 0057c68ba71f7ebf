/*
 * Draws an Ic entry in a given color and size. Entries with a brandPath are parsed once and scaled
 * onto a Canvas; the rest are painted from their drawable with a tint.
 */
package ru.talvalia.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Иконка в цвете темы. Брендовый glyph — отрисовывается его path. */
@Composable
fun DIcon(ic: Ic, color: Color, size: Dp = 24.dp, stroke: Float = 1.8f) {
    if (ic.brandPath != null) {
        // Keyed on ic, so the string is parsed again only when a different icon is passed in.
        val path = remember(ic) {
            PathParser().parsePathString(ic.brandPath).toPath()
        }
        Canvas(Modifier.size(size)) {
            // fill из 24×24 viewBox под любой размер площадки
            val s = this.size.minDimension / 24f
            val cs = drawContext.size
            // The scale is wrapped in save/restore and the saved size is put back, so drawing
            // after this glyph is not left scaled, even if drawPath throws.
            drawContext.canvas.save()
            try {
                drawContext.transform.scale(s, s, Offset.Zero)
                drawPath(path, color)
            } finally {
                drawContext.canvas.restore()
                drawContext.size = cs
            }
        }
    } else {
        Icon(
            painter = painterResource(ic.res),
            contentDescription = null,
            tint = color,
            modifier = Modifier.size(size),
        )
    }
}
