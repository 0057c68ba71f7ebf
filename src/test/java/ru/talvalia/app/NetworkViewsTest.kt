/*
 * Drives MainActivity against the stubs through the network screens. It covers the map after
 * location consent, with its markers, alert polygons and the GPS report sent after a PTT release.
 * It also covers the user's own hotspots, air recordings with transcripts, the live on-air list
 * and the de-duplication of live SMS. Map overlays are found by walking the window's view tree for
 * the osmdroid MapView. The GPS report's bursts are decoded back into IP bytes, and fields are
 * read at fixed offsets.
 */
package ru.talvalia.app

import android.Manifest
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.lifecycle.Lifecycle
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import ru.talvalia.app.protocol.DmrSms

/** Map, my hotspots, air recordings, live on-air - through MainActivity against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class NetworkViewsTest {
    private val stubs = StubsRule()
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stubs).around(rule)

    private fun shot(name: String) {
        rule.waitForIdle()
        File("target/screenshots").mkdirs()
        File("target/screenshots/$name.png").outputStream().use {
            rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }

    /** The screen inside the activity's content, where its entry point (Эфир, Профиль) will open it. */

    private fun grantPending() = answerPermissions(rule.activity, grant = true)

    /**
     * Waits up to 15 s for a node whose text equals the given text, or contains it when substring
     * is set.
     */
    private fun waitText(text: String, substring: Boolean = false) = rule.waitUntil(15_000) {
        rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Depth-first search: returns the view itself if it is a MapView, otherwise the first MapView
     * among its children in order, or null if there is none.
     */
    private fun View.mapView(): MapView? = this as? MapView
        ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).mapView() } }

    /** The gate, then the map with markers and alert zones; sharing on makes a PTT release send a GPS report. */
    @Test
    fun mapAfterConsentAndGpsReportOnPttRelease() {
        val lm = stubs.app.getSystemService(LocationManager::class.java)
        // Sets a last known GPS fix at 55.7, 37.6 stamped with the current time; the report
        // decoded below must carry these values.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 55.7; longitude = 37.6; time = System.currentTimeMillis()
        })
        grantPending()   // the start's own request (microphone, notifications)
        stubs.signIn()
        rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("Карта")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Карта").performClick()
        rule.onNodeWithText("Согласен, включить").performScrollTo().performClick()
        // The consent asks for location; the user allows approximate location only, and the app resumes.
        val coarse = Manifest.permission.ACCESS_COARSE_LOCATION
        // Only coarse location is granted. The check requires fine location to be in the set that
        // answerPermissions returns for this request.
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in answerPermissions(rule.activity, true, only = coarse))
        waitFor(what = "sharing on") { runBlocking { stubs.container.store.shareLocation.first() } }
        // Stepping to STARTED and then RESUMED replays the return to the app after the permission
        // dialog.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)

        fun overlays() = rule.activity.window.decorView.mapView()?.overlays.orEmpty().toList()
        fun titles() = overlays().filterIsInstance<Marker>().map { it.title }
        // Expects six markers and three polygons. Four markers are the named stations and hotspots
        // checked next, so two carry the ⚠ prefix.
        rule.waitUntil(15_000) { titles().size == 6 && overlays().count { it is Polygon } == 3 }
        // Titles are cut at ' · ' so that only the name part is compared.
        assertEquals(listOf("RA3ABC", "UA1XYZ", "Балкон", "Дача"), titles().filter { !it.startsWith("⚠") }.map { it.substringBefore(" · ") }.sorted())
        // Курская область: no point in the feed, so its zone is the region's outline from the geojson.
        assertTrue(overlays().any { it is Polygon && it.actualPoints.any { p -> p.latitude == 52.4 && p.longitude == 36.2 } })
        // The user moves the map to the west of Russia, where the stand-in's stations and alerts are.
        rule.runOnUiThread { rule.activity.window.decorView.mapView()!!.controller.apply { setZoom(5.5); setCenter(GeoPoint(53.5, 30.0)) } }
        shot("map")

        // Voice from 2503001 must reach the master first; the data call is awaited only after
        // pttUp.
        stubs.container.radio.pttDown()
        waitFor(what = "tx") { stubs.master.received.any { it.src == 2503001 } }
        stubs.container.radio.pttUp()
        waitFor(what = "GPS report") { stubs.master.dataCalls.any { it.src == 2503001 } }
        // Each burst is decoded to its payload. The first one is the data header and is dropped,
        // and the rest are joined in order into one IP packet.
        val blocks = stubs.master.dataCalls.first { it.src == 2503001 }.bursts.map { DmrSms.decode(it.payload) }
        val ip = blocks.drop(1).fold(ByteArray(0)) { a, b -> a + b }
        // Reads 4 bytes at offset o as a big-endian integer.
        fun int(o: Int) = (0 until 4).fold(0) { v, k -> (v shl 8) or (ip[o + k].toInt() and 0xFF) }
        // The top 16 bits of the word at offset 20 (bytes 20 and 21) must equal 4001.
        assertEquals(4001, int(20) ushr 16)   // LRRP port
        // Latitude is a 32-bit integer scaled so that 2^31 is 90 degrees; longitude is scaled so
        // that 2^31 is 180. For example, 55.7 degrees is carried as about 1 329 053 769.
        assertEquals(55.7, int(37) * 90.0 / 2147483648.0, 1e-6)
        assertEquals(37.6, int(41) * 180.0 / 2147483648.0, 1e-6)
    }

    @Test
    fun myHotspotsListed() {
        stubs.signIn()
        rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("Профиль")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Профиль").performClick()
        rule.onNodeWithText("Мои хотспоты").performScrollTo().performClick()
        // Дача is listed with its ID, frequency and range. Балкон appears on the map but is not
        // among this user's hotspots.
        waitText("Дача")
        rule.onNodeWithText("ID 250300101 · 438.8000 МГц · 5 км").assertExists()
        rule.onNodeWithText("Балкон").assertDoesNotExist()
        shot("hotspots")
    }

    @Test
    fun airRecordTranscriptShownWhenPlayed() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(6000, 0) }
        stubs.signIn()
        waitText("Записи эфира")
        rule.onNodeWithText("Записи эфира").performClick()
        waitText("R2DFE")
        rule.onNodeWithText("R2DFE").performClick()
        // The R2DFE record has no recognised speech. The UA1XYZ record shows its text, and the
        // stub must have seen the POST that asks to transcribe record 501.
        waitText("речь не распознана")
        rule.onNodeWithText("UA1XYZ").performClick()
        waitText("Всем добрый вечер, на связи Ирина")
        assertTrue("POST /app/v1/air/501/transcript" in stubs.portal.calls)
        shot("airrecs")
    }

    /**
     * Pushes an onair event with one calls entry per triple of source, destination and callsign.
     * Each event stands for the whole set of current calls.
     */
    private fun onair(vararg calls: Triple<Int, Int, String>) = stubs.portal.pushEvent("onair", buildJsonObject {
        putJsonArray("calls") { calls.forEach { (s, d, cs) -> addJsonObject { put("src", s); put("dst", d); put("callsign", cs) } } }
    })

    @Test
    fun onAirCallMovesToRecentWhenItEnds() {
        stubs.signIn()
        waitText("UA1XYZ")   // last heard from the portal
        onair(Triple(2509999, 2503, "R9LIVE"))
        waitText("R9LIVE")
        rule.onNodeWithText("Сейчас никто не говорит").assertDoesNotExist()
        // R9LIVE is missing from this event, so its call has ended and it moves to recent, while
        // UA1XYZ now shows on TG 91.
        onair(Triple(2501002, 91, "UA1XYZ"))
        waitText("TG 91 · с", substring = true)
        assertEquals(listOf(2509999L), stubs.container.live.recent.value.map { it.src })
        rule.onNodeWithText("R9LIVE").assertExists()
        shot("live")
    }

    @Test
    fun liveSmsLoggedOnceAndGroupSkipped() {
        stubs.signIn()
        fun sms(text: String, group: Boolean = false) = stubs.portal.pushEvent("sms", buildJsonObject {
            put("src", 2501002); put("callsign", "UA1XYZ"); put("text", text); if (group) put("is_group", true)
        })
        fun texts() = runBlocking { stubs.container.store.smsLog.first() }.filter { !it.outgoing }.map { it.text }
        // The wait on live.onair confirms the stream is open before any SMS is pushed.
        onair(Triple(2509999, 2503, "R9LIVE"))   // kept by the stand-in and sent when the stream opens
        waitFor(what = "stream") { stubs.container.live.onair.value.isNotEmpty() }
        sms("Первое")
        waitFor(what = "first") { "Первое" in texts() }
        sms("Первое"); sms("Всем", group = true); sms("Второе")
        // Второе is pushed last, so once it is logged the repeated Первое and the group message
        // before it have been handled. The repeat must add no second entry, and the group message
        // must not be logged.
        waitFor(what = "second") { "Второе" in texts() }
        assertEquals(1, texts().count { it == "Первое" })
        assertTrue("Всем" !in texts())
    }
}
