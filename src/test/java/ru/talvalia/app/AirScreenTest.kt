/*
 * Drives the voice path end to end under Robolectric. A synthetic microphone tone is sent while
 * the PTT bar is held, and the stub master plays it back as ID 9990. The test then checks the
 * talker display, level and spectrum, AudioTrack output, tones, call-log entries and a screenshot.
 * It ends by holding PTT and dropping the link, expecting transmission to stop.
 */
package ru.talvalia.app

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowToneGenerator
import ru.talvalia.app.service.MessageService
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.sin

/** The microphone as Robolectric's AudioRecord gives it: a 440 Hz tone at real-time pace. */
fun feedMicTone() = ShadowAudioRecord.setSourceProvider {
    // t persists across reads, so the sine keeps its phase from one buffer to the next.
    object : ShadowAudioRecord.AudioRecordSource {
        var t = 0
        override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
            // At 8000 samples per second, n samples take n/8 ms: a 160-sample read sleeps 20 ms.
            Thread.sleep(n / 8L)
            // Amplitude 6000 within the 16-bit range; t counts samples, so 440·t/8000 cycles gives
            // a 440 Hz tone at an 8 kHz rate.
            for (i in 0 until n) a[off + i] = (6000 * sin(2 * Math.PI * 440 * t++ / 8000)).toInt().toShort()
            return n
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AirScreenTest {
    /**
     * The outer rule wraps the compose rule, so the stubs exist before MainActivity launches and
     * are torn down after it finishes.
     */
    private val stubs = StubsRule()
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stubs).around(rule)

    @Test
    fun holdingPttSendsVoiceThatComesBackAndIsHeard() {
        val c = stubs.container
        feedMicTone()
        val played = AtomicInteger()
        ShadowAudioTrack.addAudioDataListener { _, bytes, _ -> played.addAndGet(bytes.size) }
        // The PTT tone setting is switched on before sign-in; the tone-count assertion further
        // down depends on it.
        runBlocking { c.store.setPttTone(true) }
        stubs.signIn()
        assertTrue(stubs.master.peers.isNotEmpty())
        waitFor(5_000, "service started") { shadowOf(stubs.app).peekNextStartedService() != null }
        assertEquals(MessageService::class.java.name, shadowOf(stubs.app).nextStartedService.component?.className)

        val bar = rule.onNodeWithContentDescription("Передача")
        // The press is made only after the bar's state description says it is ready to talk.
        rule.waitUntil(10_000) {
            rule.onAllNodesWithContentDescription("Передача").fetchSemanticsNodes().firstOrNull()
                ?.config?.getOrElseNullable(SemanticsProperties.StateDescription) { null } == "можно говорить"
        }
        bar.performTouchInput { down(center) }
        rule.waitUntil(10_000) { stubs.master.received.count { it.isVoice } >= 30 }  // ~1.8 s: whole seconds on both entries
        bar.performTouchInput { up() }

        // the parrot plays it back: talker shown with level and spectrum, audio written to the AudioTrack
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("ID 9990")).fetchSemanticsNodes().isNotEmpty() }
        // A progress value above zero on the level node and any non-zero spectrum bin show that
        // the returned audio reached the meters.
        rule.waitUntil(5_000) {
            rule.onAllNodes(hasContentDescription("Уровень") and SemanticsMatcher("level above zero") {
                it.config[SemanticsProperties.ProgressBarRangeInfo].current > 0f
            }).fetchSemanticsNodes().isNotEmpty() && c.radio.spectrum.value.any { it > 0f }
        }
        val bitmap = rule.onRoot().captureToImage().asAndroidBitmap()
        File("target/screenshots").mkdirs()
        File("target/screenshots/air.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertTrue(played.get() > 0)
        assertTrue(ShadowToneGenerator.getPlayedTones().size >= 2)

        // the journal: TX with its duration, RX from the parrot with BER and loss once it has ended
        waitFor(10_000, "both call-log entries") {
            val log = runBlocking { c.store.callLog.first() }
            log.any { it.outgoing && it.durationSec >= 1 } && log.any { !it.outgoing && it.who == "9990" && it.durationSec >= 1 }
        }
        val rx = runBlocking { c.store.callLog.first() }.first { !it.outgoing }
        // The first incoming entry is the playback; with a clean loopback its BER and loss are
        // both zero.
        assertEquals(0, rx.ber); assertEquals(0, rx.loss)

        // A press still held when the link drops ends the transmission.
        rule.waitUntil(10_000) { c.radio.talker.value == null }
        bar.performTouchInput { down(center) }
        waitFor(5_000, "tx") { c.radio.ptt.value }
        // No up() is sent: the drop alone has to turn ptt off.
        stubs.master.kickPeer()
        rule.waitUntil(5_000) { !c.radio.ptt.value }
    }
}
