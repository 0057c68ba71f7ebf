/*
 * Checks the pure helpers behind the map without drawing anything. AlertGeo.norm reduces a region
 * name to a key, and AlertGeo.load reads region outlines from the app's geojson through a
 * Robolectric context. AlertGeo.color picks a colour for an alert's threat, AlertGeo.centroidOf
 * picks label points, and mhz formats frequencies.
 */
package ru.talvalia.app

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.robolectric.RobolectricTestRunner
import ru.talvalia.app.ui.AlertGeo
import ru.talvalia.app.ui.mhz

/** The rules under the map: region names, alert colours, label points, frequencies. */
@RunWith(RobolectricTestRunner::class)
class MapRulesTest {
    @Test
    fun regionNamesMatchTheGeojson() {
        // norm lowercases, turns the hyphen into a space and drops status words, so a full
        // official name and a short name (Чувашия, Крым) reduce to one key.
        assertEquals("ханты мансийский", AlertGeo.norm("Ханты-Мансийский автономный округ — Югра"))
        assertEquals("чувашия", AlertGeo.norm("Чувашская Республика"))
        assertEquals("чувашия", AlertGeo.norm("Чувашия"))
        // Leading, trailing and repeated spaces vanish together with the word область.
        assertEquals("белгородская", AlertGeo.norm("  Белгородская   область "))
        assertEquals(AlertGeo.norm("Республика Крым"), AlertGeo.norm("крым"))
        // The loaded map is keyed by the same normalised names: exactly these eight regions.
        val geo = AlertGeo.load(ApplicationProvider.getApplicationContext())
        assertEquals(
            setOf("брянская", "курская", "белгородская", "воронежская", "ростовская", "краснодарский", "крым", "севастополь"),
            geo.keys,
        )
        // An alert for a region outside the geojson still gets a point from the table.
        assertEquals(GeoPoint(48.0, 37.8), AlertGeo.centroid.entries.first { AlertGeo.norm("Донецкая Народная Республика").contains(it.key) }.value)
    }

    @Test
    fun alertColourByThreatFirstMatchWins() {
        // The first matching threat decides. This text names both a missile danger and drones, and
        // it gets the missile colour rather than the drone colour.
        assertEquals(0xFFC1121F.toInt(), AlertGeo.color("Ракетная опасность и БПЛА"))
        assertEquals(0xFFFF8C1A.toInt(), AlertGeo.color("Угроза БПЛА"))
        assertEquals(0xFFE85D04.toInt(), AlertGeo.color("Артобстрел"))
        assertEquals(0xFFFFC300.toInt(), AlertGeo.color("Взлёт МиГ-31"))
        // Missing and unrecognised threat texts fall back to the same default colour.
        assertEquals(0xFFFF3B30.toInt(), AlertGeo.color(null))
        assertEquals(0xFFFF3B30.toInt(), AlertGeo.color("air"))
    }

    @Test
    fun centroidIsTheBoxCentreOfTheRingWithMostPoints() {
        // The ring with the most points wins: big has 5 against 3. Its box spans latitude 44..46
        // and longitude 33..36, which gives (45.0, 34.5). Inner points do not shift the result.
        val small = listOf(GeoPoint(10.0, 10.0), GeoPoint(11.0, 10.0), GeoPoint(11.0, 11.0))
        val big = listOf(GeoPoint(44.0, 33.0), GeoPoint(44.0, 36.0), GeoPoint(46.0, 36.0), GeoPoint(45.9, 33.0), GeoPoint(45.0, 33.1))
        assertEquals(GeoPoint(45.0, 34.5), AlertGeo.centroidOf(listOf(small, big)))
        assertNull(AlertGeo.centroidOf(emptyList()))
    }

    @Test
    fun frequencyInMhzTrimmed() {
        // Hertz are divided by a million and trailing zeros trimmed. 438 500 000 gives 438.5, an
        // exact 145 000 000 loses the point, and 439.1125 keeps four decimals. Zero and null give
        // no frequency.
        assertEquals("438.5", mhz(438_500_000))
        assertEquals("145", mhz(145_000_000))
        assertEquals("439.1125", mhz(439_112_500))
        assertNull(mhz(0))
        assertNull(mhz(null))
    }
}
