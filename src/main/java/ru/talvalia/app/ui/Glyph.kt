/*
 * Holds SVG path data for brand glyphs drawn in a 24×24 viewBox as compile-time string constants;
 * the object is private, so these values can be reached only from within this file.
 */
package ru.talvalia.app.ui

/**
 * SVG-пути брендовых глифов (viewBox 24×24).
 */
private object Glyph {
    /**
     * Each value is SVG path data, and one string may hold several subpaths, each started by its
     * own M command, as DRONE does.
     */
    const val PLANE = "M2 13.5l20-6.5-7.5 14-2.2-5.8-6.1-1.7z";
    const val BURST = "M12 2l2.2 5.6L20 5l-2.6 5.8L23 13l-6 .6 1.4 6-4.4-4.2L9.6 20 11 13.6 5 13l5.2-2.4L8 5l4 2.6z";
    const val DRONE = "M5.2 3.8l15 15-1.6 1.6-15-15z M18.8 3.8l-15 15 1.6 1.6 15-15z M6 2.9a3.1 3.1 0 1 0 0 6.2 3.1 3.1 0 0 0 0-6.2z M18 2.9a3.1 3.1 0 1 0 0 6.2 3.1 3.1 0 0 0 0-6.2z M6 14.9a3.1 3.1 0 1 0 0 6.2 3.1 3.1 0 0 0 0-6.2z M18 14.9a3.1 3.1 0 1 0 0 6.2 3.1 3.1 0 0 0 0-6.2z M12 9.2a2.9 2.9 0 1 0 0 5.8 2.9 2.9 0 0 0 0-5.8z";
    const val PERSON = "M12 7.2a3.4 3.4 0 1 0 0 6.8 3.4 3.4 0 0 0 0-6.8z M5.4 20a6.6 6.6 0 0 1 13.2 0z";
    const val ROCKET = "M12 2c3 2.4 4.4 5.4 4.4 9.2L15 16H9l-1.4-4.8C7.6 7.4 9 4.4 12 2z M9 15l-2.6 4.2 2.6-1.6z M15 15l2.6 4.2-2.6-1.6z";
    const val ANT_STROKE = "M12 20.5V7 M8 10.5a6 6 0 0 1 8 0 M5.2 13a10 10 0 0 1 13.6 0";
    const val WARN = "M12 3l10 18H2z";
}
