/*
 * Defines two fixed palettes, the Golos font family, a set of text styles, and a theme composable
 * that picks a palette by mode. TalvaliaTheme selects the palette, copies a few of its colors into
 * a Material 3 color scheme, and provides the palette through LocalDmr around MaterialTheme.
 * Descendants then read app colors with dmr(), while Material components read the matching scheme.
 * The Type styles do not depend on the palette and are built once, when the object is first used.
 */
package ru.talvalia.app.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import ru.talvalia.app.R

// Две палитры приложения: светлая и тёмная.

/** Светлая палитра. */
val LightColors = DmrColors(
    false,
    Color(0xFFF6F6F3),
    Color(0xFFFDFDFC),
    Color(0xFFFFFFFF),
    Color(0xFFECEBE6),
    Color(0xFFEFEEE9),
    Color(0xFFFFFFFF),
    Color(0xFFE1E0DA),
    Color(0xFFCFCDC6),
    Color(0xFF17191D),
    Color(0xFF545A63),
    Color(0xFF80858D),
    Color(0xFFC8401A),
    Color(0xFFB3380F),
    Color(0xFF1D7F46),
    Color(0xFFA16207),
    Color(0xFFC0262D),
    scrim = Color(0x8C0A0B0D),
)

/** Тёмная палитра. */
val DarkColors = DmrColors(
    true,
    Color(0xFF131517),
    Color(0xFF181A1D),
    Color(0xFF1C1F23),
    Color(0xFF24272C),
    Color(0xFF24272C),
    Color(0xFF181A1D),
    Color(0xFF2A2D32),
    Color(0xFF3A3E45),
    Color(0xFFE9E7E2),
    Color(0xFFA3A7AE),
    Color(0xFF7B8088),
    Color(0xFFE2501F),
    Color(0xFFFF7A4D),
    Color(0xFF4CC086),
    Color(0xFFE0A63A),
    Color(0xFFF06A6A),
    scrim = Color(0xB3000000),
)

/**
 * LightColors is the fallback when no TalvaliaTheme is above. Being static, a new value recomposes
 * the whole subtree.
 */
internal val LocalDmr = staticCompositionLocalOf { LightColors }

/** Шрифт Golos в четырёх начертаниях. */
val Golos = FontFamily(
    Font(R.font.golos_400, FontWeight.Normal),
    Font(R.font.golos_500, FontWeight.Medium),
    Font(R.font.golos_600, FontWeight.SemiBold),
    Font(R.font.golos_700, FontWeight.Bold),
)

/** Типографика: все стили — Golos. */
object Type {
    // Negative letter spacing tightens the wordmark; unlike the other base styles it sets no
    // lineHeight.
    val wordmark = TextStyle(fontFamily = Golos, fontWeight = FontWeight.Bold, fontSize = 24.sp, letterSpacing = (-0.5).sp)
    val h1 = TextStyle(fontFamily = Golos, fontWeight = FontWeight.Bold, fontSize = 26.sp, lineHeight = 32.sp)
    val h2 = TextStyle(fontFamily = Golos, fontWeight = FontWeight.SemiBold, fontSize = 20.sp, lineHeight = 26.sp)
    val title = TextStyle(fontFamily = Golos, fontWeight = FontWeight.SemiBold, fontSize = 17.sp, lineHeight = 22.sp)
    val body = TextStyle(fontFamily = Golos, fontWeight = FontWeight.Normal, fontSize = 15.sp, lineHeight = 20.sp)
    // bodyStrong is a copy of body, so it keeps the 15sp size and 20sp line height and changes
    // only the weight; editing body changes both styles.
    val bodyStrong = body.copy(fontWeight = FontWeight.SemiBold)
    val small = TextStyle(fontFamily = Golos, fontWeight = FontWeight.Normal, fontSize = 13.sp, lineHeight = 17.sp)
    val label = TextStyle(fontFamily = Golos, fontWeight = FontWeight.Medium, fontSize = 12.sp, lineHeight = 16.sp)
    // Built from label, so it is 12sp with a 16sp line height, with SemiBold weight and 0.6sp
    // letter spacing added.
    val captionStrong = label.copy(fontWeight = FontWeight.SemiBold, letterSpacing = 0.6.sp)
    // Моноширинные цифры (tnum) для номеров, позывных и времени.
    val mono = TextStyle(fontFamily = Golos, fontWeight = FontWeight.Medium, fontSize = 13.sp, lineHeight = 17.sp, fontFeatureSettings = "tnum")
}

/** Цвета текущей темы. Бери через `dmr()`. */
@Composable
fun dmr(): DmrColors = LocalDmr.current

/** Тема. mode: "system" — следовать устройству, "light"/"dark" — принудительно. */
@Composable
fun TalvaliaTheme(mode: String = "system", content: @Composable () -> Unit) {
    // Any mode other than exactly "light" or "dark" falls back to the device setting, including a
    // different case; for example, "Dark" follows the system.
    val dark = when (mode) {
        "light" -> false
        "dark" -> true
        else -> isSystemInDarkTheme()
    }
    // The same colors value feeds both LocalDmr and the Material scheme, so dmr() and Material
    // components never disagree on light or dark.
    val colors = if (dark) DarkColors else LightColors
    // Both branches pass the same seven colors; the choice of builder only decides the defaults
    // for Material roles not set here, such as secondary or tertiary.
    val scheme = if (dark) {
        darkColorScheme(
            primary = colors.accent,
            onPrimary = colors.onAccent,
            background = colors.bg,
            onBackground = colors.tx,
            surface = colors.surface,
            onSurface = colors.tx,
            error = colors.crit,
        )
    } else {
        lightColorScheme(
            primary = colors.accent,
            onPrimary = colors.onAccent,
            background = colors.bg,
            onBackground = colors.tx,
            surface = colors.surface,
            onSurface = colors.tx,
            error = colors.crit,
        )
    }
    // The palette is provided outside MaterialTheme, so content and anything MaterialTheme
    // composes read, via dmr(), the same palette the scheme was built from.
    CompositionLocalProvider(LocalDmr provides colors) {
        MaterialTheme(
            colorScheme = scheme,
            content = content,
        )
    }
}
