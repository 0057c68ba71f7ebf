/*
 * Draws one hotspot row for a lazy list: the index selects an entry from the fixed items list, so
 * it must be within that list's bounds. The row shows a name line, a metadata line with ID,
 * frequency and coverage, and an online marker, then a divider below.
 */
package ru.talvalia.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.talvalia.app.portal.Hotspot

// Hotspot row: icon is c.accent and dot is c.ok when online, both c.tx3 otherwise.
class HotspotItem(
    private val items: List<Hotspot>,
    private val c: DmrColors,
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        val h = items[index]
        // Only an exact "online" status counts as online; any other string, including other
        // casing, gets the offline colors.
        val online = h.status == "online"
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DIcon(Ic.HOTSPOT, if (online) c.accent else c.tx3, size = 26.dp)
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives the text column all leftover width, which keeps the dot at the
            // row's end.
            Column(Modifier.weight(1f)) {
                // A blank name falls back to "HS " plus the DMR id.
                T(h.name.ifBlank { "HS ${h.dmr_id}" }, type = Type.bodyStrong, color = c.tx, maxLines = 1)
                val meta = buildString {
                    append("ID ${h.dmr_id}")
                    // The frequency is divided by 1e6 and shown with four decimals, so 145500000
                    // becomes 145.5000; format uses the default locale, so the separator may be a
                    // comma.
                    if (h.rx_freq > 0) append(" · ${"%.4f".format(h.rx_freq / 1e6)} МГц")
                    // toInt truncates toward zero, so 12.9 shows as 12 км; values of zero or below
                    // are left out.
                    if (h.coverage_km > 0) append(" · ${h.coverage_km.toInt()} км")
                }
                T(meta, type = Type.small, color = c.tx2, maxLines = 1)
            }
            Dot(if (online) c.ok else c.tx3, size = 10.dp)
        }
        Divider()
    }
}
