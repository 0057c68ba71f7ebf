/*
 * Exercises the profile screen through MainActivity against the stubs. Each setting is checked
 * against the object it drives, read with the reflection helper field. A learned PTT key is driven
 * both from the activity and from the module's broadcasts. The update banner goes through
 * download, install, failure and a skip that must survive a new container. The file also holds
 * helpers used by other tests: field, micInRealTime, which makes the shadowed microphone block
 * like real hardware, and quiet, which waits for the parrot to finish.
 */
package ru.talvalia.app

import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.view.KeyEvent
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock
import ru.talvalia.app.audio.AudioEngine
import ru.talvalia.app.input.PttInput
import ru.talvalia.app.service.PttKey
import java.io.File
import java.time.Duration

/** Профиль, баннер обновления и клавиши PTT через MainActivity против стабов. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ProfileTest {
    private val stubs = StubsRule()
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stubs).around(rule)
    private val c get() = stubs.container

    /**
     * Clears the microphone source set by micInRealTime so it does not carry over into later
     * tests.
     */
    @After
    fun micOff() = ShadowAudioRecord.clearSource()

    private fun openProfile() {
        stubs.signIn()
        until { rule.onAllNodes(hasContentDescription("Профиль")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Профиль").performClick()
    }
    private fun tap(text: String) = tap(rule.onNodeWithText(text))
    /**
     * Scrolls the node into view first, because the profile is a scrolling list.
     */
    private fun tap(node: SemanticsNodeInteraction) = node.performScrollTo().performClick()
    /** Ждёт через правило Compose (оно продвигает корутины экрана), прогоняя и главный поток. */
    private fun until(cond: () -> Boolean) = rule.waitUntil(15_000) { ShadowLooper.idleMainLooper(); cond() }
    private fun shown(text: String) = until { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Keys go to the activity's dispatchKeyEvent on the UI thread; press sends a down and then an
     * up.
     */
    private fun key(action: Int, code: Int) = rule.runOnUiThread { rule.activity.dispatchKeyEvent(KeyEvent(action, code)) }
    private fun press(code: Int) { key(KeyEvent.ACTION_DOWN, code); key(KeyEvent.ACTION_UP, code) }
    private fun shot(name: String) {
        rule.waitForIdle()
        val bmp = rule.onRoot().captureToImage().asAndroidBitmap()
        File("target/screenshots").mkdirs()
        File("target/screenshots/$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun eachSettingDrivesWhatItControls() {
        openProfile()
        val audio = c.radio.field<AudioEngine>("audio")
        // Starting values: microphone gain 1.2, receive gain 1 and the PTT tone off.
        until { audio.micGain == 1.2f && audio.rxGain == 1f && !c.radio.field<Boolean>("pttToneOn") }
        tap(rule.onNodeWithContentDescription("Микрофон: громче"))
        tap(rule.onNodeWithContentDescription("Приём: тише"))
        // One tap each. The microphone goes from 1.2 to 1.5, compared with a tolerance because the
        // float sum is inexact, and receive goes from 1 to 0.5, shown as 50%.
        until { kotlin.math.abs(audio.micGain - 1.5f) < 1e-4f && audio.rxGain == 0.5f }
        shown("Приём: 50%")
        tap("Звук PTT")
        until { c.radio.field("pttToneOn") }
        tap("Выравнивание приёма")
        tap("Звук в гарнитуру")
        // The two switches turn the receive leveller on and headset audio off.
        until { audio.rxLevelerEnabled && !audio.headsetAudio }
        // Без разрешения включение спрашивает его: отказ оставляет выключенным, согласие включает.
        tap("Делиться местоположением")
        // Turning sharing on asks for permission. A denial leaves the stored flag false, and a
        // grant turns sharing on.
        answerPermissions(rule.activity, grant = false)
        rule.waitForIdle()
        assertFalse(runBlocking { c.store.shareLocation.first() })
        tap("Делиться местоположением")
        answerPermissions(rule.activity, grant = true)
        until { c.shareOn }
        tap("Кнопки громкости")
        tap("Переключение")
        // Both taps turn off their setting: volume-key PTT and hold mode.
        until { !c.ptt.volumeKeys && !c.ptt.hold }
        tap("Тёмная")
        until { runBlocking { c.store.mode.first() } == "dark" }
        // The swipe down brings the list back to the top before the screenshot.
        rule.onNode(hasScrollAction()).performTouchInput { swipeDown() }
        shot("profile")
    }

    @Test
    fun learnedKeyAndModuleKeyDriveTransmission() {
        openProfile()
        // Makes the microphone block in real time while transmitting.
        micInRealTime()
        val f1 = KeyEvent.KEYCODE_F1
        tap("Назначить клавишу")
        // The container's headset field is set while a key is being learned and cleared once F1
        // has been taken.
        until { c.field<Any?>("headset") != null }
        press(f1)
        shown("Клавиша PTT: F1")
        until { c.ptt.keyCode == f1 && c.field<Any?>("headset") == null }
        // Удержание (по умолчанию): нажал — эфир, отпустил — стоп после паузы.
        key(KeyEvent.ACTION_DOWN, f1)
        // In hold mode, key down starts transmission at once. The stop after release comes later,
        // hence the wait.
        assertTrue(c.radio.ptt.value)
        key(KeyEvent.ACTION_UP, f1)
        until { !c.radio.ptt.value }
        // Переключение: первое нажатие включает, второе выключает.
        tap("Переключение")
        until { !c.ptt.hold }
        // quiet waits for the parrot's replay of the previous transmission to end. The shadow
        // clock is moved on by a second before each press.
        quiet(c)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        press(f1)
        assertTrue(c.radio.ptt.value)
        // Twice the hold grace period passes after the release and TX must still be on; only the
        // second press ends it.
        Thread.sleep(2 * PttInput.HOLD_GRACE_MS)
        assertTrue("toggle keeps TX after release", c.radio.ptt.value)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        press(f1)
        assertFalse(c.radio.ptt.value)
        // В фоне клавишу присылает модуль: PTT_HELLO → настройки модулю, PTT_KEY → эфир.
        tap("Удержание")
        until { c.ptt.hold }
        // With the module package installed and the activity moved back to CREATED, the app is in
        // the background.
        shadowOf(stubs.app.packageManager).installPackage(PackageInfo().apply { packageName = PttKey.MODULE })
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        assertFalse(c.appForeground)
        // PTT_HELLO must make the app broadcast the module's CONFIG with the learned key code and
        // foreground set to false.
        stubs.app.sendBroadcast(Intent("ru.talvalia.app.PTT_HELLO").setPackage(stubs.app.packageName))
        until {
            shadowOf(stubs.app).broadcastIntents.any {
                it.action == "${PttKey.MODULE}.CONFIG" && it.getIntExtra("key", 0) == f1 && !it.getBooleanExtra("foreground", true)
            }
        }
        quiet(c)
        // PTT_KEY carries the key action and code: down starts transmission and up stops it.
        fun moduleKey(action: Int) = stubs.app.sendBroadcast(Intent("ru.talvalia.app.PTT_KEY").setPackage(stubs.app.packageName)
            .putExtra("action", action).putExtra("code", f1))
        moduleKey(KeyEvent.ACTION_DOWN)
        until { c.radio.ptt.value }
        moduleKey(KeyEvent.ACTION_UP)
        until { !c.radio.ptt.value }
    }

    @Test
    fun updateGoesFromBannerToInstallOrFailureAndSkipSurvivesRestart() {
        openProfile()
        // Sets the stub's offer, taps the check and waits for the banner. A mandatory offer adds a
        // suffix, so 112 shows 'Доступна версия 1.5.112 · обязательное обновление'.
        fun check(code: Int, mandatory: Boolean, badHash: Boolean) {
            stubs.portal.setUpdate(code, mandatory, badHash)
            tap("Проверить обновления")
            shown("Доступна версия 1.5.$code" + if (mandatory) " · обязательное обновление" else "")
        }
        check(111, mandatory = false, badHash = false)
        shown("Доступно обновление")
        shot("banner")
        rule.onNodeWithText("Скачать").performClick()
        shown("Установить")
        rule.onNodeWithText("Установить").performClick()
        // Install starts a VIEW intent for an APK served through the app's FileProvider, with read
        // permission granted.
        val install = shadowOf(stubs.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("ru.talvalia.app.fileprovider", install.data!!.authority)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        check(112, mandatory = true, badHash = true)
        // A mandatory offer has no skip button.
        assertTrue(rule.onAllNodes(hasText("Пропустить")).fetchSemanticsNodes().isEmpty())
        rule.onNodeWithText("Скачать").performClick()
        // The bad hash fails the download, and no APK is kept, neither in state nor in the cache
        // directory.
        shown("Не удалось скачать или файл не прошёл проверку")
        assertNull(c.downloadedApk.value)
        assertFalse(File(stubs.app.cacheDir, "update.apk").exists())

        check(113, mandatory = false, badHash = false)
        // The failure belonged to 1.5.112.
        assertTrue(rule.onAllNodes(hasText("Не удалось", substring = true)).fetchSemanticsNodes().isEmpty())
        // Skipping 1.5.113 hides the banner.
        rule.onNodeWithText("Пропустить").performClick()
        rule.waitUntil { rule.onAllNodes(hasText("Доступна версия", substring = true)).fetchSemanticsNodes().isEmpty() }
        // Перезапуск: новый контейнер на том же хранилище проверяет обновление при старте.
        val again = AppContainer(stubs.app)
        try {
            until { again.field<Long>("lastCheckMs") > 0 }
            val info = runBlocking { again.updateApi.check()!! }
            assertEquals(113, info.versionCode)
            // The portal still offers 113, but the stored skip makes shouldOffer false, and no
            // offer is published.
            assertFalse(runBlocking { again.shouldOffer(info) })
            assertNull(again.updateInfo.value)
        } finally {
            // The second container's scope, live stream and radio are shut down even when an
            // assertion fails.
            again.appScope.cancel(); again.live.stop(); again.radio.release()
        }
    }
}

/**
 * Reads a private field by name through reflection. The cast is unchecked, so a wrong type fails
 * only where the value is used.
 */
@Suppress("UNCHECKED_CAST")
internal fun <T> Any.field(name: String): T = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

/** Микрофон отдаёт тишину в реальном времени (8000 сэмплов в секунду), как настоящий. */
internal fun micInRealTime() = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
    override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
        // Sleeps one millisecond per 8 samples, i.e. 8000 per second, so a read of 160 samples
        // takes 20 ms. The full requested count is returned without writing any samples.
        Thread.sleep(sizeInShorts / 8L)
        return sizeInShorts
    }
})

/** Ждёт, пока попугай мастера отыграет прошлую передачу и линия 1,5 с свободна. */
internal fun quiet(c: AppContainer) {
    // busy holds the last moment a talker was seen. The wait ends after 1.5 s without a talker, or
    // fails after 20 s.
    var busy = System.currentTimeMillis()
    waitFor(20_000, "quiet line") {
        if (c.radio.talker.value != null) busy = System.currentTimeMillis()
        System.currentTimeMillis() - busy > 1500
    }
}
