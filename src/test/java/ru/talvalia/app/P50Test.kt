/*
 * Checks the keypad-only interface used when the device model is HYTERA P50, driving everything
 * with key events. The run covers sign-in by code, the menu, talk groups, font size, a learned PTT
 * key and exit. A second test checks the P50RootKeyHandler rules for cursor wrap and auto-repeat.
 * The rule chain sets up the stubs, then the model, then launches the activity, so MainActivity
 * sees the P50 model from the start.
 */
package ru.talvalia.app

import android.graphics.Bitmap
import android.view.InputDevice
import android.view.KeyEvent
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.hasText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowInputEvent
import ru.talvalia.app.ui.P50RootKeyHandler
import ru.talvalia.app.ui.P50Screen
import java.io.File

/** Навигатор P50: запуск на устройстве P50 и управление только клавишами. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w240dp-h320dp-hdpi")
class P50Test {
    private val stubs = StubsRule()
    private val model = object : ExternalResource() { override fun before() = ShadowBuild.setModel("HYTERA P50") }
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stubs).around(model).around(rule)

    /**
     * A fake keypad that reports both keyboard and DPAD sources; every event sent by key carries
     * it.
     */
    private val pad = InputDevice.Builder().setId(1).setName("keypad").setSources(InputDevice.SOURCE_KEYBOARD or InputDevice.SOURCE_DPAD).build()

    /** A keypad press as the device delivers it: through the window, which leaves touch mode on DPAD. */
    private fun key(code: Int) {
        rule.runOnUiThread {
            for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
                // Each event is stamped with the pad's id and sources, and its device is set on
                // the shadow. It is sent through the view root rather than the activity, so it
                // takes the window's route, including leaving touch mode.
                val e = KeyEvent(0, 0, action, code, 0, 0, pad.id, 0, 0, pad.sources)
                Shadow.extract<ShadowInputEvent>(e).setDevice(pad)
                rule.activity.window.decorView.viewRootImpl.dispatchInputEvent(e)
            }
        }
        // waitForIdle lets Compose apply the resulting state before the next key is sent.
        rule.waitForIdle()
    }

    private fun waitText(text: String) = rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun shot(name: String) {
        val out = File("target/screenshots/$name.png").apply { parentFile.mkdirs() }
        out.outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun keypadRun() {
        // Нет входа: экран входа; вниз мимо полей (выключенная «Войти» пропускается) к «Войти по коду», ОК.
        waitText("Войти по коду")
        repeat(3) { key(KeyEvent.KEYCODE_DPAD_DOWN) }
        key(KeyEvent.KEYCODE_ENTER)
        // The portal stub records the user code once the app requests it; confirming it as ra3abc
        // completes sign-in.
        waitFor(what = "device code") { stubs.portal.state.lastUserCode != null }
        assertTrue(stubs.portal.confirmDevice("ra3abc"))
        waitText("На связи")
        // Меню -> Группы -> ОК на строке ниже текущей группы.
        key(KeyEvent.KEYCODE_ENTER); waitText("Журнал вызовов")
        shot("p50-menu")
        // DPAD_CENTER acts as OK, just like ENTER, and opens the groups list.
        key(KeyEvent.KEYCODE_DPAD_CENTER); waitText("Эхо")
        key(KeyEvent.KEYCODE_DPAD_DOWN); key(KeyEvent.KEYCODE_DPAD_DOWN)
        key(KeyEvent.KEYCODE_ENTER)
        // Two downs and OK must subscribe the master to 9990 and make it the current channel.
        waitFor(what = "subscription") { stubs.master.subscriptions.contains(9990) }
        assertEquals(9990, stubs.container.channel.value.tg)
        waitText("Эхо"); waitText("ОК: меню")
        shot("p50-home")
        // Назад из меню возвращает на главный экран.
        key(KeyEvent.KEYCODE_ENTER); waitText("Журнал вызовов")
        key(KeyEvent.KEYCODE_BACK); waitText("ОК: меню")
        // Настройки: третья строка меняет масштаб шрифта.
        key(KeyEvent.KEYCODE_ENTER); repeat(4) { key(KeyEvent.KEYCODE_DPAD_DOWN) }
        key(KeyEvent.KEYCODE_ENTER); waitText("Размер шрифта")
        key(KeyEvent.KEYCODE_DPAD_DOWN); key(KeyEvent.KEYCODE_DPAD_DOWN); key(KeyEvent.KEYCODE_ENTER)
        waitText("крупный")
        // The 'крупный' choice is stored as a font scale of 1.3.
        assertEquals(1.3f, runBlocking { stubs.container.store.p50Font.first() }, 0.001f)
        // Назначенная PTT-клавиша передаёт через PttInput раньше навигатора.
        key(KeyEvent.KEYCODE_BACK); key(KeyEvent.KEYCODE_BACK)
        // The key is set through the store. The wait makes sure PttInput has picked it up before
        // F1 is sent.
        runBlocking { stubs.container.store.setPttKeyCode(KeyEvent.KEYCODE_F1) }
        waitFor { stubs.container.ptt.keyCode == KeyEvent.KEYCODE_F1 }
        // F1 goes straight to the activity's dispatchKeyEvent. The screen must show transmission,
        // and release must end PTT with voice having reached the master on 9990.
        rule.runOnUiThread { rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1)) }
        waitText("Передача")
        rule.runOnUiThread { rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F1)) }
        waitFor(what = "ptt up") { !stubs.container.radio.ptt.value }
        assertTrue(stubs.master.received.any { it.dst == 9990 && it.isVoice })
        // Выход: вверх по кругу на последнюю строку меню, ОК, ОК.
        key(KeyEvent.KEYCODE_ENTER); key(KeyEvent.KEYCODE_DPAD_UP); key(KeyEvent.KEYCODE_ENTER)
        waitText("Закрыть TalvaLia?")
        key(KeyEvent.KEYCODE_ENTER)
        // Confirming finishes the activity and marks the container as exited.
        assertTrue(rule.activity.isFinishing)
        assertTrue(stubs.container.exited)
    }

    @Test
    fun cursorWrapsAndRepeatsOnlyScroll() {
        val screen = mutableStateOf(P50Screen.MENU)
        val count = mutableIntStateOf(3)
        val cursor = mutableIntStateOf(0)
        val oks = mutableListOf<Int>()
        // Builds the handler on bare states: three rows, the cursor on 0, and an OK callback that
        // records the row index.
        val h = P50RootKeyHandler(stubs.container, {}, screen, mutableStateOf(emptyList()), mutableStateOf(null),
            count, cursor, mutableStateOf({ i: Int -> oks += i }))
        fun press(code: Int, repeat: Int = 0, action: Int = KeyEvent.ACTION_DOWN) =
            h(androidx.compose.ui.input.key.KeyEvent(KeyEvent(0, 0, action, code, repeat)))
        // Up from 0 wraps to 2, and down from 2 wraps to 0.
        press(KeyEvent.KEYCODE_DPAD_UP); assertEquals(2, cursor.intValue)
        press(KeyEvent.KEYCODE_DPAD_DOWN); assertEquals(0, cursor.intValue)
        // Автоповтор листает, а ОК и «назад» с повтором глотаются.
        press(KeyEvent.KEYCODE_F6, repeat = 3); assertEquals(1, cursor.intValue)
        // A repeated OK is consumed (the handler returns true) but does not call back, and a
        // repeated back does not leave the menu.
        assertTrue(press(KeyEvent.KEYCODE_ENTER, repeat = 1)); assertEquals(emptyList<Int>(), oks)
        press(KeyEvent.KEYCODE_BACK, repeat = 1); assertEquals(P50Screen.MENU, screen.value)
        // OK fires only on a key down without repeat, calling back with the cursor row, 1.
        press(KeyEvent.KEYCODE_ENTER, action = KeyEvent.ACTION_UP); assertEquals(emptyList<Int>(), oks)
        press(KeyEvent.KEYCODE_ENTER); assertEquals(listOf(1), oks)
        // With zero rows, down leaves the cursor where it was instead of wrapping.
        count.intValue = 0; press(KeyEvent.KEYCODE_DPAD_DOWN); assertEquals(1, cursor.intValue)
    }
}
