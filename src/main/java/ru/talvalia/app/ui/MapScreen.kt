/*
 * Shows the activity map only when location sharing is on and a location permission is held;
 * otherwise a consent screen appears, and its button either turns sharing on or asks for the
 * permission. The permission flag is re-read both from the launcher result and on every resume,
 * and the sharing flag comes from the store, so the map appears as soon as both are true. While
 * the map is shown, map data is fetched once, active alerts are polled, and region geometry loads
 * in the background. The osmdroid view is built once, and its overlays are rebuilt only when that
 * combined input changes.
 */
package ru.talvalia.app.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon
import ru.talvalia.app.AppContainer
import ru.talvalia.app.portal.AlertRegion
import ru.talvalia.app.portal.MapData

/** Круглый пин цвета [argb] 42×42; [stroke] — цвет обводки, если задан. */
private fun dot(argb: Int, stroke: Int? = null): GradientDrawable = GradientDrawable().apply {
    // Sizes are in pixels and become the drawable's intrinsic size, so the pin does not scale with
    // screen density.
    shape = GradientDrawable.OVAL; setColor(argb); setSize(42, 42)
    if (stroke != null) setStroke(6, stroke)
}

/**
 * Карта активности на OSM: хотспоты, операторы и зоны тревог. Показывается
 * только при включённой передаче местоположения и выданном разрешении GPS.
 */
@Composable
fun MapScreen(container: AppContainer) {
    val c = dmr()
    val ctx = LocalContext.current
    // Starts as false until the store emits, so the first frame shows the consent screen even if
    // sharing is stored as on.
    val shareLocation by container.store.shareLocation.collectAsState(initial = false)
    // Only the coarse permission is checked, so approximate location is enough to open the map.
    var gpsGranted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    val allowed = shareLocation && gpsGranted
    // Set only after a launcher result, so the first tap always shows the system dialog and never
    // the settings screen.
    var askedGps by remember { mutableStateOf(false) }
    val gpsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        askedGps = true
        // Any granted entry counts. For example, FINE denied and COARSE granted gives true.
        gpsGranted = result.values.any { it }
        // Выданное разрешение сразу включает передачу местоположения.
        if (gpsGranted) container.setShareLocation(true)
    }

    // Chooses between the system dialog and the app settings screen. Before any answered request,
    // or while a rationale for fine location is still offered, the launcher runs. runCatching
    // ignores a failure to start the settings screen.
    fun requestLocation() {
        // Null when the context is not an Activity; in that case the launcher is always used.
        val host = ctx as? Activity
        if (askedGps && host != null &&
            !ActivityCompat.shouldShowRequestPermissionRationale(
                host, Manifest.permission.ACCESS_FINE_LOCATION,
            )
        ) {
            // Запрос уже отклонён без объяснения — системный диалог не покажется,
            // поэтому открываем настройки приложения.
            runCatching {
                host.startActivity(
                    Intent(
                        "android.settings.APPLICATION_DETAILS_SETTINGS",
                        Uri.parse("package:" + host.packageName),
                    ),
                )
            }
        } else gpsLauncher.launch(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ),
        )
    }

    // Null when the composition is not hosted in a ComponentActivity. In that case no resume
    // observer is registered, and the flag changes only through the launcher.
    val activity = ctx as? ComponentActivity
    DisposableEffect(activity) {
        // The user may grant the permission in app settings and come back, so it is re-read on
        // every resume rather than only after the launcher result. Approximate location is enough,
        // as in the launcher result.
        val resumed = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                gpsGranted = ContextCompat.checkSelfPermission(
                    ctx, Manifest.permission.ACCESS_COARSE_LOCATION,
                ) == PackageManager.PERMISSION_GRANTED
            }
        }
        activity?.lifecycle?.addObserver(resumed)
        // Keyed on activity: a new host gets a new observer, and onDispose removes the old one so
        // its lifecycle stops writing into this state.
        onDispose { activity?.lifecycle?.removeObserver(resumed) }
    }
    // Fetched once each time allowed becomes true; no request is made while the consent screen is
    // shown.
    val data by produceState(MapData(), allowed) {
        if (allowed) value = container.portal.map()
    }
    // Активные тревоги: обновляются каждые 30 с, без согласия не запрашиваются.
    val alerts by produceState(emptyList<AlertRegion>(), allowed) {
        if (!allowed) return@produceState
        // This loop ends only when produceState cancels it, which happens when allowed changes or
        // the screen leaves composition.
        while (true) { value = container.portal.alertsActive(); delay(30_000) }
    }
    // Maps a region key to that region's polygons, each a list of points. It stays null until
    // loading finishes, and until then alerts fall back to centre pins.
    var geo by remember { mutableStateOf<Map<String, List<List<GeoPoint>>>?>(null) }
    // Геометрия регионов грузится один раз в фоне.
    LaunchedEffect(Unit) { geo = withContext(Dispatchers.IO) { loadAlertGeo(ctx) } }

    // Children stack in order: the consent screen or map first, then the header and the legend
    // drawn on top.
    Box(Modifier.fillMaxSize().background(c.bg), contentAlignment = Alignment.TopStart) {
        if (!allowed) {
            // Без согласия не грузим позиции других станций и не подключаем OSM.
            PrivacyGate(onEnable = {
                if (gpsGranted) container.setShareLocation(true)
                else requestLocation()
            })
        } else AndroidView(
            // MapView рисует плитки и за своими границами — обрезаем, чтобы не залезать на панели.
            modifier = Modifier.fillMaxSize().clipToBounds(),
            factory = { mapCtx ->
                Configuration.getInstance().apply {
                    // UA — имя пакета; кэш плиток — в cacheDir.
                    userAgentValue = mapCtx.packageName
                    // These values are set before the MapView below is created, so the view is
                    // built with this user agent and cache location.
                    osmdroidBasePath = mapCtx.cacheDir
                    osmdroidTileCache = File(mapCtx.cacheDir, "osm-tiles")
                }
                MapView(mapCtx).apply {
                    setTileSource(TileSourceFactory.MAPNIK)
                    setMultiTouchControls(true)
                    // Кнопки +/- скрыты, масштаб меняется жестами.
                    zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
                    // Zoom and centre apply only when the view is created; update never moves the
                    // camera.
                    controller.setZoom(4.5)
                    controller.setCenter(GeoPoint(61.0, 90.0))   // ~центр России
                }
            },
            update = { map ->
                // Перестраиваем оверлеи только при смене данных карты, тревог
                // или после загрузки геометрии.
                val key = Triple(data, alerts, geo != null)
                if (map.tag == key) return@AndroidView
                map.tag = key
                map.overlays.clear()
                // Тревоги: полигоны региона, если геометрия найдена, иначе пин в
                // известном центре региона. Точка из feed рисуется кругом 12 км,
                // и пин ставится в неё.
                alerts.forEach { a ->
                    val col = AlertGeo.color(a.level)
                    // Keeps the alert colour's RGB and replaces its alpha with 0x40, so the region
                    // fill is translucent; for example, 0xFF112233 becomes 0x40112233. The 12 km
                    // circle below uses 0x50, which is slightly more opaque.
                    val fillArgb = (col and 0x00FFFFFF) or 0x40000000
                    // This key shadows the cache key above. It is used both for the geometry
                    // lookup and for the substring match against AlertGeo.centroid keys.
                    val key = AlertGeo.norm(a.region)
                    // If geometry is not loaded yet or has no entry for the key, the list is empty
                    // and the alert falls back to a centroid pin.
                    val polys = geo?.get(key).orEmpty()
                    // A var because a feed point replaces it. Without polygons, the first
                    // AlertGeo.centroid entry whose key is contained in the region key is used,
                    // and the value is null if none matches.
                    var label: GeoPoint? = if (polys.isNotEmpty()) {
                        polys.forEach { poly ->
                            Polygon(map).apply {
                                points = poly
                                fillPaint.color = fillArgb
                                outlinePaint.color = col
                                outlinePaint.strokeWidth = 3f
                                infoWindow = null
                            }.also { map.overlays.add(it) }
                        }
                        // A region may have several polygons; centroidOf turns them all into a
                        // single label position.
                        AlertGeo.centroidOf(polys)
                    } else AlertGeo.centroid.entries.firstOrNull { key.contains(it.key) }?.value
                    // Feed coordinates take precedence over the polygon or centroid position, but
                    // only when both lat and lon are present.
                    if (a.lat != null && a.lon != null) {
                        val center = GeoPoint(a.lat, a.lon)
                        label = center
                        val region = Polygon(map).apply {
                            // The radius is in metres, so 12_000.0 draws the 12 km circle.
                            points = Polygon.pointsAsCircle(center, 12_000.0)
                            fillPaint.color = (col and 0x00FFFFFF) or 0x50000000
                            outlinePaint.color = col
                            outlinePaint.strokeWidth = 2f
                            infoWindow = null
                        }
                        map.overlays.add(region)
                    }
                    // With no position at all, the polygons stay on the map but this alert gets no
                    // marker.
                    val pos = label ?: return@forEach
                    Marker(map).apply {
                        // An anchor of 0.5, 0.5 centres the icon on the point instead of placing
                        // it above the point like a pin.
                        position = pos; setAnchor(0.5f, 0.5f)
                        icon = alertBadge(ctx, col, a.level)
                        // For example, city X, region Y and level Z give "⚠ X · Y · Z"; with no
                        // city and no level the title is "⚠ Y".
                        val base = a.city?.let { "$it · ${a.region}" } ?: a.region
                        val lvl = a.level?.let { " · $it" } ?: ""
                        title = "⚠ $base$lvl"
                    }.also { map.overlays.add(it) }
                }
                data.hotspots.forEach { h ->
                    if (h.lat == 0.0 && h.lon == 0.0) return@forEach
                    // Hotspots at exactly 0,0 are skipped above, so only those with another
                    // position get a marker.
                    Marker(map).apply {
                        position = GeoPoint(h.lat, h.lon)
                        setAnchor(0.5f, 0.5f)
                        icon = hotspotBadge(ctx, h.online)
                        // Both values go through mhz, so a null or non-positive frequency counts
                        // as missing.
                        val freq = mhz(h.rx_freq)
                        val txMhz = mhz(h.tx_freq)
                        // Examples: RX missing and TX 145.5 gives "TX 145.5 МГц". Equal values or
                        // a missing TX give "145.5 МГц", and different values give "RX 438.5 · TX
                        // 431.1 МГц". Both missing gives null.
                        val freqLine = when {
                            freq == null -> txMhz?.let { "TX $it МГц" }
                            txMhz == null || txMhz == freq -> "$freq МГц"
                            else -> "RX $freq · TX $txMhz МГц"
                        }
                        // Without a name, the title falls back to "HS" plus the DMR id, followed
                        // by the online or offline suffix.
                        title = "${h.name ?: "HS ${h.dmr_id}"}" +
                            if (h.online) " · онлайн" else " · офлайн"
                        // The frequency line and a non-blank location are joined with a newline.
                        // If both are missing, the empty string becomes null and no snippet is
                        // set.
                        snippet = listOfNotNull(freqLine, h.location?.takeIf { it.isNotBlank() })
                            .joinToString("\n")
                            .takeIf { it.isNotBlank() }
                    }.also { map.overlays.add(it) }
                }
                data.users.forEach { u ->
                    if (u.lat == 0.0 && u.lon == 0.0) return@forEach
                    // Users follow the same 0,0 skip rule. The title uses the callsign or "ID"
                    // plus the id, with a GPS suffix when u.gps is true.
                    Marker(map).apply {
                        position = GeoPoint(u.lat, u.lon)
                        setAnchor(0.5f, 0.5f)
                        icon = userBadge(ctx, u.gps)
                        title = "${u.callsign ?: "ID ${u.id}"}" + if (u.gps) " · GPS" else ""
                    }.also { map.overlays.add(it) }
                }
                map.invalidate()
            },
        )
        // Заголовок поверх карты.
        Box(
            Modifier.fillMaxWidth().background(c.bg)
                .padding(start = 18.dp, end = 60.dp, top = 10.dp, bottom = 10.dp),
        ) { T("Карта", Type.h1, c.tx) }
        // The legend appears only together with the map, at the bottom-left above the navigation
        // bar.
        if (allowed) MapLegend(Modifier.align(Alignment.BottomStart))
    }
}

/**
 * Converts hertz to megahertz with up to four decimals, then drops trailing zeros and a leftover
 * separator; null or non-positive input gives null. For example, 145_500_000 gives "145.5000",
 * then "145.5"; 430_000_000 gives "430.0000", "430.", then "430". The separator depends on the
 * default locale, which is why a comma is trimmed too.
 */
internal fun mhz(hz: Long?): String? = hz?.takeIf { it > 0 }?.let {
    String.format("%.4f", it / 1_000_000.0).trimEnd('0').trimEnd('.', ',')
}

/** Экран согласия на передачу местоположения; без него карта не показывается. */
@Composable
private fun PrivacyGate(onEnable: () -> Unit) {
    val c = dmr()
    // The column scrolls so the text and button stay reachable on small screens, and the bottom
    // padding keeps the button clear of the navigation bar.
    Column(
        Modifier.fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(start = 22.dp, top = 56.dp, end = 22.dp)
            .padding(bottom = bottomNavClearance()),
    ) {
        DIcon(Ic.SHIELD, c.accent, size = 40.dp)
        Spacer(Modifier.height(12.dp))
        T("Карта работает на взаимности", Type.h2, c.tx)
        Spacer(Modifier.height(6.dp))
        T(
            "Чтобы видеть на карте других операторов, включите передачу своего местоположения. Прежде чем согласиться, прочитайте, что именно уходит на сервер.",
            Type.body, c.tx2,
        )
        Spacer(Modifier.height(16.dp))
        Column(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(c.surface)
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The first two facts, in the warning colour, describe what is sent and who sees it.
            // The last two, in the ok and neutral colours, describe turning sharing off.
            GateFact(
                Ic.MAP, c.warn,
                "Координаты уходят при каждом выходе в эфир",
                "Когда вы отпускаете PTT, приложение отправляет вашу текущую точку на сервер. Пока вы молчите, координаты не передаются.",
            )
            GateFact(
                Ic.EYE, c.warn,
                "Вашу точку видят все операторы сети",
                "На карте рядом с точкой показывается ваш позывной.",
            )
            GateFact(
                Ic.CHECK, c.ok,
                "Выключить можно в любой момент",
                "Тумблер «Делиться местоположением» в Настройках. Передача прекратится сразу.",
            )
            GateFact(
                Ic.INFO, c.tx3,
                "Что остаётся после выключения",
                "Мы не храним историю перемещений, только последнюю точку. Она останется на сервере и после выключения, пока её не удалят.",
            )
        }
        Spacer(Modifier.height(18.dp))
        // onEnable decides the action: if permission is already granted it only turns sharing on;
        // otherwise it starts the permission request.
        BtnPrimary("Согласен, включить", onClick = onEnable, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(10.dp))
        T(
            "Без согласия карта недоступна, остальные разделы работают как обычно.",
            Type.small, c.tx3, Modifier.fillMaxWidth(), TextAlign.Center,
        )
        Spacer(Modifier.height(12.dp))
    }
}

@Composable
private fun GateFact(icon: Ic, tint: Color, title: String, body: String) {
    val c = dmr()
    Row(verticalAlignment = Alignment.Top) {
        DIcon(icon, tint, size = 17.dp)
        Spacer(Modifier.width(11.dp))
        Column(Modifier.weight(1f)) {
            T(title, Type.bodyStrong, c.tx)
            Spacer(Modifier.height(2.dp))
            T(body, Type.small, c.tx3)
        }
    }
}

@Composable
private fun MapLegend(modifier: Modifier) {
    val c = dmr()
    // The background is at 90% opacity so the map shows faintly through it, and the bottom padding
    // lifts the legend 12 dp above the navigation clearance.
    Column(
        modifier
            .padding(start = 12.dp, bottom = bottomNavClearance() + 12.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(c.bg.copy(alpha = 0.9f))
            .border(1.dp, c.line2, RoundedCornerShape(12.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Hotspot and user colours come from MapColors, while the alert swatches below use colours
        // fixed in this function.
        LegendPair(
            Ic.HOTSPOT,
            Color(MapColors.HS_ON),
            Color(MapColors.HS_OFF),
            "Хотспот · онлайн/офлайн",
        )
        LegendPair(
            Ic.PROFILE,
            Color(MapColors.USR_GPS),
            Color(MapColors.USR),
            "Оператор · GPS/профиль",
        )
        T("Тревоги", Type.label, c.tx3, Modifier.padding(top = 2.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top) {
            LegendDot(Color(0xFFC1121F), "Ракета")
            LegendDot(Color(0xFFFF8C1A), "БПЛА")
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top) {
            LegendDot(Color(0xFFE85D04), "Обстрел")
            LegendDot(Color(0xFFFFC300), "Авиация")
        }
    }
}

@Composable
private fun LegendBadge(icon: Ic, fill: Color) {
    Box(
        Modifier.size(17.dp).clip(CircleShape).background(fill),
        contentAlignment = Alignment.Center,
    ) { DIcon(icon, Color.White, size = 11.dp) }
}

@Composable
private fun LegendPair(icon: Ic, online: Color, offline: Color, label: String) {
    val c = dmr()
    Row(verticalAlignment = Alignment.CenterVertically) {
        LegendBadge(icon, online)
        Spacer(Modifier.width(3.dp))
        LegendBadge(icon, offline)
        Spacer(Modifier.width(7.dp))
        T(label, Type.small, c.tx)
    }
}

@Composable
private fun LegendDot(fill: Color, label: String) {
    val c = dmr()
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(12.dp).clip(RoundedCornerShape(3.dp)).background(fill),
        )
        Spacer(Modifier.width(6.dp))
        T(label, Type.small, c.tx)
    }
}
