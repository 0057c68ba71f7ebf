/*
 * Shows the account's hotspots under a back header. produceState starts at null while the portal
 * call runs, which shows a loading text. After that comes either an empty message or a lazy list
 * keyed by hotspot id. BackHeader is internal so that other nested screens can use the same
 * header.
 */
package ru.talvalia.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.talvalia.app.AppContainer
import ru.talvalia.app.portal.Hotspot

/** Мои хотспоты: хотспоты аккаунта из портала. */
@Composable
fun HotspotsScreen(container: AppContainer, onBack: () -> Unit) {
    val c = dmr()
    // null marks loading and is distinct from an empty list returned by the portal.
    val list by produceState<List<Hotspot>?>(null) { value = container.portal.hotspots() }
    Column(Modifier.fillMaxSize()) {
        BackHeader("Мои хотспоты", onBack)
        // A local copy lets the when smart-cast the delegated state to non-null in the later
        // branches.
        val items = list
        when {
            items == null -> T("Загрузка…", Type.body, c.tx3, Modifier.padding(18.dp))
            items.isEmpty() -> T("Хотспотов пока нет", Type.body, c.tx3, Modifier.padding(18.dp))
            else -> LazyColumn(Modifier.fillMaxSize()) {
                items(items.size, HotspotKey(items) { (it as Hotspot).id }, HotspotContentType(items, HotspotNoContentType)) { i ->
                    with(HotspotItem(items, c)) { Item(i) }
                }
            }
        }
    }
}

/** Заголовок вложенного экрана со стрелкой «Назад». */
@Composable
internal fun BackHeader(title: String, onBack: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(start = 8.dp, top = 6.dp, end = 18.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // The Column is the tap target for onBack. Its 8 dp padding comes after clickable, so it
        // lies inside the touch area and widens it around the icon.
        Column(Modifier.a11yButton("Назад").clickable(onClick = onBack).padding(8.dp)) { DIcon(Ic.BACK, dmr().tx) }
        Spacer(Modifier.width(4.dp))
        T(title, Type.h2, dmr().tx)
    }
}
