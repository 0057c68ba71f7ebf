/*
 * Draws an animated backdrop on a Compose Canvas: three fixed radial glows under five rings that
 * expand and fade from a slowly drifting centre. Two infinite linear transitions drive it. ph
 * loops every 7 s and sets ring radius and fade, while dr loops every 18 s and moves the rings'
 * centre. Every frame is drawn from scratch from those two values, and only the alpha of the dmr()
 * colours is changed.
 */
package ru.talvalia.app.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke

import kotlin.math.cos
import kotlin.math.sin

/**
 * Анимированные радиальные свечения + расходящиеся волновые кольца.
 * Прозрачный фон — рисуется под корневым контейнером.
 */
@Composable
fun RadioBackground(modifier: Modifier = Modifier) {
    val v = dmr()
    val tr = rememberInfiniteTransition(label = "bg")
    val ph by tr.animateFloat(
        0f,
        1f,
        infiniteRepeatable(tween(7000, easing = LinearEasing)),
        label = "ph"
    )
    val dr by tr.animateFloat(
        0f,
        1f,
        infiniteRepeatable(tween(18000, easing = LinearEasing)),
        label = "dr"
    )

    Canvas(modifier) {
        val W = size.width
        val H = size.height
        // Три радиальных блоба. Цвета берём из dmr() (accent / ok /
        // accent2), через .copy подставляем свой alpha.
        drawRect(
            brush = Brush.radialGradient(
                listOf(v.accent.copy(alpha = 0.16f), Color.Transparent),
                Offset(W * 0.22f, -H * 0.05f), W * 0.95f
            )
        )
        // This glow is centred just past the right edge, so only its left part shows.
        drawRect(
            brush = Brush.radialGradient(
                listOf(v.ok.copy(alpha = 0.07f), Color.Transparent),
                Offset(W * 1.05f, H * 0.14f), W * 0.75f
            )
        )
        // This glow is centred below the bottom edge and tints the lower area.
        drawRect(
            brush = Brush.radialGradient(
                listOf(v.accent2.copy(alpha = 0.06f), Color.Transparent),
                Offset(W * 0.50f, H * 1.05f), W * 0.80f
            )
        )
        // Центр колец медленно дрейфует.
        val cxb = W * (0.20f + 0.02f * sin(dr * 6.283f))
        // Since 6.283 ≈ 2π, one dr cycle moves the centre once around a closed loop within ±2% of
        // width and ±1% of height of (0.20W, 0.12H).
        val cyb = H * (0.12f + 0.01f * cos(dr * 6.283f))
        // Кольца расходятся от центра до 0.95 × maxDimension, затухая.
        val maxR = size.maxDimension * 0.95f
        // Rings are offset by a fifth of the phase. At ph = 0.9, ring 1 gets t = (0.9 + 0.2) % 1 =
        // 0.1, so its radius is 0.1·maxR and its alpha is 0.054.
        for (i in 0 until 5) {
            val t = (ph + i / 5f) % 1f
            // Alpha reaches zero just as a ring reaches maxR, so the % wrap back to radius 0
            // cannot be seen.
            drawCircle(
                color = v.accent.copy(alpha = (1f - t) * 0.06f),
                radius = t * maxR, center = Offset(cxb, cyb),
                style = Stroke(1.5f)
            )
        }
    }
}
