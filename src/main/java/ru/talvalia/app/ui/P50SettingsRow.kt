/*
 * Draws one settings entry as a P50 row from a title and value pair, choosing the icon only from
 * the row's position in the list.
 */
package ru.talvalia.app.ui

import androidx.compose.runtime.Composable

internal class P50SettingsRow(
    private val rows: List<Pair<String, String>>,
) {
    @Composable
    fun invoke(i: Int, selected: Boolean) {
        P50Row(
            icon = when (i) {
                0 -> Ic.MOON
                1 -> Ic.VOLUME
                else -> Ic.TEXT
            },
            title = rows[i].first,
            line2 = rows[i].second,
            selected = selected,
        )
    }
}
