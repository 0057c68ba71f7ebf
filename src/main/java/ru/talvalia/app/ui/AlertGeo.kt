/*
 * Provides region shapes, region name normalization and threat colors. load parses the GeoJSON
 * asset once into outer contours keyed by norm(name) and keeps them in a shared cache. centroidOf
 * picks a label point from those contours, and color maps threat text to an ARGB int.
 */
package ru.talvalia.app.ui

import android.content.Context

import java.util.Locale

import kotlin.math.max
import kotlin.math.min

import org.json.JSONArray
import org.json.JSONObject
import org.osmdroid.util.GeoPoint

/**
 * Границы регионов из assets/ru-regions.geojson, нормализация названий и цвета тревог.
 */
object AlertGeo {
    // слова, убираемые из названий регионов при нормализации
    private val STRIP = listOf(
        "республика", "область", "край", "автономный округ", "автономная область",
        "народная", "ао", "югра", "якутия", "север",
    )
    /** Готовые координаты для некоторых регионов. */
    val centroid: Map<String, GeoPoint> = mapOf(
        "крым" to GeoPoint(45.3, 34.4), "севастополь" to GeoPoint(44.6, 33.5),
        "донецкая" to GeoPoint(48.0, 37.8), "луганская" to GeoPoint(48.6, 39.3),
        "запорожская" to GeoPoint(47.0, 35.4), "херсонская" to GeoPoint(46.6, 33.0),
    )

    /**
     * Example: "Ханты-Мансийский автономный округ — Югра" lowercases and turns dashes into spaces,
     * loses "автономный округ" and "югра", then collapses whitespace to "ханты мансийский".
     */
    fun norm(name: String): String {
        var s = name.trim().lowercase(Locale.ROOT).replace("ё", "е")
            .replace(Regex("[—–-]"), " ")
        // Replacement is by plain substring in list order, not by whole word.
        for (k in STRIP) s = s.replace(k, " ")
        // Splits on whitespace and drops blanks, so runs of spaces left by the stripping collapse
        // to single spaces.
        val joined = s.split(Regex("\\s+")).filter { it.isNotBlank() }.joinToString(" ")
        return if (joined == "чувашская") "чувашия" else joined
    }

    /** цвет по типу угрозы */
    fun color(level: String?): Int = when {
        // The first matching branch wins, so "ракета и БПЛА" gives red 0xFFC1121F. Null or
        // unmatched text gives 0xFFFF3B30, and toInt() turns these ARGB longs into negative ints.
        Regex("ракет|баллист").containsMatchIn((level ?: "").lowercase(Locale.ROOT)) -> 0xFFC1121F.toInt()
        Regex("бпла|дрон|беспилот|шахед|герань").containsMatchIn((level ?: "").lowercase(Locale.ROOT)) -> 0xFFFF8C1A.toInt()
        Regex("артиллер|обстрел|мино").containsMatchIn((level ?: "").lowercase(Locale.ROOT)) -> 0xFFE85D04.toInt()
        Regex("авиа|взлет|взлёт|миг|су-|ту-").containsMatchIn((level ?: "").lowercase(Locale.ROOT)) -> 0xFFFFC300.toInt()
        else -> 0xFFFF3B30.toInt()
    }

    @Volatile private var cache: Map<String, List<List<GeoPoint>>>? = null

    /** Нормализованное название региона → внешние контуры; разбирается один раз и кэшируется. */
    fun load(ctx: Context): Map<String, List<List<GeoPoint>>> {
        cache?.let { return it }
        val map = HashMap<String, MutableList<List<GeoPoint>>>()
        // Any failure, such as a missing asset or malformed JSON, stops parsing. The partial map
        // is still cached, so there is no retry.
        try {
            val json = ctx.assets.open("ru-regions.geojson").bufferedReader().use { it.readText() }
            val feats = JSONObject(json).getJSONArray("features")
            for (i in 0 until feats.length()) {
                val f = feats.getJSONObject(i)
                val nkey = norm(f.getJSONObject("properties").optString("name"))
                if (nkey.isBlank()) continue
                val geom = f.getJSONObject("geometry")
                // The entry is created before the geometry type is checked, so other types leave
                // an empty list. Names that normalize alike merge their contours.
                val list = map.getOrPut(nkey) { mutableListOf() }
                when (geom.getString("type")) {
                    "Polygon" -> ringOuter(geom.getJSONArray("coordinates"))?.let { list += it }
                    "MultiPolygon" -> {
                        val polys = geom.getJSONArray("coordinates")
                        for (p in 0 until polys.length()) ringOuter(polys.getJSONArray(p))?.let { list += it }
                    }
                }
            }
        } catch (_: Throwable) {}
        cache = map
        return map
    }

    /** geojson = [lng, lat]; osmdroid GeoPoint(lat, lng). */
    private fun ringOuter(polyCoords: org.json.JSONArray): List<GeoPoint>? {
        if (polyCoords.length() == 0) return null
        // Only the first (outer) ring is read; holes are ignored.
        val ring = polyCoords.getJSONArray(0)
        val out = ArrayList<GeoPoint>(ring.length())
        for (i in 0 until ring.length()) {
            val pt = ring.getJSONArray(i)
            // GeoJSON stores [lng, lat], so the indexes are swapped for GeoPoint.
            out += GeoPoint(pt.getDouble(1), pt.getDouble(0))
        }
        // Rings with fewer than three points are dropped.
        return if (out.size >= 3) out else null
    }

    /** Центр рамки самого большого контура (а не усреднение вершин). */
    fun centroidOf(polys: List<List<GeoPoint>>): GeoPoint? {
        // "Largest" here means the most vertices, not the largest area.
        val poly = polys.maxByOrNull { it.size } ?: return null
        // The starting extremes are inverted so that the first point sets all four bounds.
        var minLat = 90.0; var maxLat = -90.0; var minLng = 180.0; var maxLng = -180.0
        for (p in poly) {
            minLat = min(minLat, p.latitude); maxLat = max(maxLat, p.latitude)
            minLng = min(minLng, p.longitude); maxLng = max(maxLng, p.longitude)
        }
        // Example: a box spanning latitude 44 to 46 and longitude 33 to 36 gives (45.0, 34.5).
        return GeoPoint((minLat + maxLat) / 2, (minLng + maxLng) / 2)
    }
}
