package ru.talvalia.app.ui

import androidx.compose.runtime.Composable

/** Строка пункта списка; выход выделен цветом. */
internal fun p50ItemRow(
    items: List<Triple<Ic, String, P50Screen>>,
    c: DmrColors,
): @Composable (Int, Boolean) -> Unit = { i, hl ->
    P50Row(
        ic = items[i].first, title = items[i].second, sub = null, hl = hl,
        titleColor = if (items[i].third == P50Screen.EXIT) c.crit else null,
    )
}
