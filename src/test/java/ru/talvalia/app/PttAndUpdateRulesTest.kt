/*
 * Checks the rules for offering an update and the hardware push-to-talk keys against the StubsRule
 * container. For updates these are skip, postpone and mandatory versions, plus which release notes
 * are shown. For PTT keys they are key labels, hold with its grace pause, toggle debounce, and
 * volume keys. Settings are written through the store, and each test waits until PttInput has
 * picked a setting up before pressing keys.
 */
package ru.talvalia.app

import android.view.KeyEvent
import android.view.KeyEvent.ACTION_DOWN
import android.view.KeyEvent.ACTION_UP
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSystemClock
import ru.talvalia.app.billing.UpdateApi
import ru.talvalia.app.input.PttInput
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PttAndUpdateRulesTest {
    @get:Rule
    val stubs = StubsRule()
    private val c get() = stubs.container

    /**
     * Clears the fed microphone source so it doesn't carry into the next test.
     */
    @After
    fun micOff() = ShadowAudioRecord.clearSource()

    @Test
    fun shouldOfferHonoursMandatorySkipAndPostpone() = runBlocking {
        val info = UpdateApi.Info(versionCode = 112, url = "https://x/a.apk")
        assertFalse("not newer", c.shouldOffer(info.copy(versionCode = 110)))
        assertTrue(c.shouldOffer(info))
        c.store.skipUpdate(112)
        assertFalse("skipped", c.shouldOffer(info))
        // With minSupported 112 the offer is mandatory, and the skip no longer hides it.
        assertTrue("mandatory ignores skip", c.shouldOffer(info.copy(minSupported = 112)))
        val now = System.currentTimeMillis()
        // A postpone names one version and a time until which that version is held back.
        c.store.postponeUpdate(113, now + 60_000)
        assertFalse("postponed", c.shouldOffer(info.copy(versionCode = 113)))
        assertTrue("postpone is per version", c.shouldOffer(info.copy(versionCode = 114)))
        // A deadline already 1 ms in the past ends the postpone.
        c.store.postponeUpdate(113, now - 1)
        assertTrue("postpone over", c.shouldOffer(info.copy(versionCode = 113)))
    }

    @Test
    fun changesSinceAndKeyNames() {
        val rel = listOf(108, 111, 113, 110).map { UpdateApi.Release(code = it) }
        // Only releases newer than 110 are kept, newest first: 113, then 111.
        assertEquals(listOf(113, 111), UpdateApi.Info(releases = rel).changesSince(110).map { it.code })
        // Code 0 gets the not-assigned label.
        assertEquals("не назначена", PttInput.keyName(0))
        assertEquals("F1", PttInput.keyName(KeyEvent.KEYCODE_F1))
        assertEquals("F12", PttInput.keyName(KeyEvent.KEYCODE_F12))
        assertEquals("кнопка гарнитуры", PttInput.keyName(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))
        assertEquals("гарнитура, «назад»", PttInput.keyName(KeyEvent.KEYCODE_MEDIA_PREVIOUS))
        assertEquals("громкость вверх", PttInput.keyName(KeyEvent.KEYCODE_VOLUME_UP))
        assertEquals("кнопка камеры", PttInput.keyName(KeyEvent.KEYCODE_CAMERA))
    }

    @Test
    fun holdGraceToggleDebounceAndVolumeKeys() {
        stubs.signIn()
        micInRealTime()
        val radio = c.radio
        val ptt = c.ptt
        runBlocking { c.store.setPttKeyCode(KeyEvent.KEYCODE_F1) }
        // The store write reaches PttInput asynchronously, so keys are pressed only once it reads
        // F1.
        waitFor { ptt.keyCode == KeyEvent.KEYCODE_F1 }
        fun key(action: Int, code: Int = KeyEvent.KEYCODE_F1) = ptt.handle(KeyEvent(action, code))
        // Удержание: повторное нажатие в паузе после отпускания не рвёт передачу.
        assertTrue(key(ACTION_DOWN))
        assertTrue(radio.ptt.value)
        key(ACTION_UP)
        key(ACTION_DOWN)
        // Sleeping twice the grace shows the re-press cancelled the pending stop.
        Thread.sleep(2 * PttInput.HOLD_GRACE_MS)
        assertTrue("re-press inside the grace", radio.ptt.value)
        key(ACTION_UP)
        // Key up only schedules the stop; ptt drops once the grace has run out.
        assertTrue("stop waits for the grace", radio.ptt.value)
        waitFor { !radio.ptt.value }
        // handle returns false for keys it doesn't take, leaving them to the system.
        assertFalse("other keys pass through", key(ACTION_DOWN, KeyEvent.KEYCODE_F2))
        // Переключение: второе нажатие раньше 350 мс отбрасывается.
        runBlocking { c.store.setPttHold(false) }
        waitFor { !ptt.hold }
        quiet(c)
        fun press(code: Int = KeyEvent.KEYCODE_F1, afterMs: Long) {
            // Moves the Robolectric system clock forward without real waiting, so press spacing is
            // exact.
            ShadowSystemClock.advanceBy(Duration.ofMillis(afterMs))
            key(ACTION_DOWN, code); key(ACTION_UP, code)
        }
        press(afterMs = 1000)
        assertTrue(radio.ptt.value)
        press(afterMs = 200)
        assertTrue("debounced", radio.ptt.value)
        // This press comes 400 ms after the last accepted one, so it toggles off. The debounce
        // counts from the accepted press, not from the dropped one 200 ms earlier.
        press(afterMs = 200)
        assertFalse(radio.ptt.value)
        // Кнопки громкости (по умолчанию включены) тоже переключают; выключены — проходят мимо.
        quiet(c)
        press(KeyEvent.KEYCODE_VOLUME_UP, 1000)
        assertTrue(radio.ptt.value)
        press(KeyEvent.KEYCODE_VOLUME_DOWN, 1000)
        assertFalse(radio.ptt.value)
        runBlocking { c.store.setPttVolumeKeys(false) }
        waitFor { !ptt.volumeKeys }
        // With volume keys off, handle lets them pass.
        assertFalse(key(ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
    }
}
