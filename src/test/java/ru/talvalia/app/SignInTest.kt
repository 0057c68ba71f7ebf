/*
 * Drives MainActivity's sign-in screens under Compose test rules against the stub portal and
 * master. The flows are password, device code, Telegram link, password recovery, SMS registration,
 * and sign-out followed by another account. Nodes are found by visible text or content
 * description, and text fields are replaced after being scrolled into view. Every wait goes
 * through until(), which advances the paused compose clock so the screens' delayed polls run.
 * Codes and tokens are read from the portal stub's state to finish each flow.
 */
package ru.talvalia.app

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.talvalia.app.protocol.ConnState
import ru.talvalia.app.ui.ProfileSignOut
import java.io.File

/** Sign-in screens through MainActivity against the portal and master stand-ins. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SignInTest {
    private val stubs = StubsRule()
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stubs).around(rule)

    private fun field(name: String, text: String) = rule.onNodeWithContentDescription(name).performScrollTo().performTextReplacement(text)
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    /** Waits for [cond], moving the test clock on so that the screens' poll delays run. */
    private fun until(cond: () -> Boolean) = rule.waitUntil(15_000) { cond().also { if (!it) rule.mainClock.advanceTimeBy(250) } }
    private fun waitText(text: String) = until { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * The main screen counts as reached once a node is described by the call sign with its
     * connected status.
     */
    private fun waitMain() = until { rule.onAllNodes(hasContentDescription("RA3ABC, на связи")).fetchSemanticsNodes().isNotEmpty() }
    private fun shot(name: String) {
        val bmp = rule.onRoot().captureToImage().asAndroidBitmap()
        // Writes under target/screenshots relative to the working directory, creating the folder
        // first.
        File("target/screenshots/$name.png").apply { parentFile!!.mkdirs() }.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** The screen shows once the store has answered that nobody is signed in. */
    @Before
    fun signInScreen() = waitText("Регистрация")

    @Test
    fun passwordSignIn() {
        // The exit button is present on the sign-in screen from the start.
        rule.onNodeWithContentDescription("Выход").assertIsDisplayed()
        field("Логин или позывной", "ra3abc")
        field("Пароль", "wrong")
        tap("Войти")
        // A wrong password leaves the form in place with the error.
        waitText("Неверный логин или пароль")
        shot("signin")
        // A pending account's message is shown, the screen stays.
        field("Логин или позывной", "rn6new")
        field("Пароль", "newbie12")
        tap("Войти")
        waitText("ожидает одобрения")
        field("Логин или позывной", "ra3abc")
        field("Пароль", "radio123")
        tap("Войти")
        waitMain()
        until { stubs.master.peers.isNotEmpty() }
        // One provisioning call in all, so the wrong and pending attempts made none.
        assertEquals(1, stubs.portal.provisioned)
        shot("main")
    }

    @Test
    fun deviceCodeSignIn() {
        tap("Войти по коду")
        // The code exists in the stub once the app has asked for it, and the screen must then show
        // it.
        until { stubs.portal.state.lastUserCode != null }
        waitText(stubs.portal.state.lastUserCode!!)
        // The stub confirms for ra3abc as a user would elsewhere, and the app's polling then signs
        // in.
        assertTrue(stubs.portal.confirmDevice("ra3abc"))
        waitMain()
    }

    @Test
    fun telegramSignInAndNewAccount() {
        val pm = shadowOf(rule.activity.packageManager)
        val tg = ComponentName("org.telegram.messenger", "Main")
        pm.addActivityIfNotPresent(tg)
        // Registers an activity for tg: VIEW intents so a handler exists for the link the app
        // opens.
        pm.addIntentFilterForActivity(tg, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("tg") })
        // A Telegram id with no account continues to registration with the link token.
        tap("Войти через Telegram")
        until { stubs.portal.state.lastTgToken != null }
        val first = stubs.portal.state.lastTgToken!!
        waitText(first)
        val opened = shadowOf(rule.activity).nextStartedActivity
        // The started intent opens the bot with the token as its start parameter.
        assertEquals("tg://resolve?domain=talvalia_test_bot&start=$first", opened.dataString)
        // 7770001 has no account, so the flow continues to registration.
        assertTrue(stubs.portal.confirmTelegram(7770001, "newcomer"))
        waitText("Telegram привязан")
        tap("Назад")
        // The link went with the registration that was left.
        tap("Регистрация")
        waitText("Привязать Telegram")
        tap("Назад")
        // The Telegram of an existing account signs in.
        tap("Войти через Telegram")
        // Waits for a fresh token, so the confirmation below belongs to this attempt.
        until { stubs.portal.state.lastTgToken != first }
        assertTrue(stubs.portal.confirmTelegram(5550001, "ra3abc"))
        waitMain()
    }

    @Test
    fun recoveryEndsSignedIn() {
        tap("Забыли пароль?")
        field("Логин или позывной", "ua1xyz")
        tap("Далее")
        // ua1xyz has no confirmed phone, so recovery stops here with a message.
        waitText("нет подтверждённого телефона")
        field("Логин или позывной", "ra3abc")
        tap("Далее")
        waitText("Куда отправить код?")
        tap("СМС")
        waitText("Введите код и новый пароль")
        // The code the stub sent is read from its state.
        field("Код", stubs.portal.state.recoverCode("ra3abc")!!)
        field("Новый пароль", "newpass9")
        tap("Сменить пароль и войти")
        waitMain()
        // The stub account's stored password is the new one.
        assertEquals("newpass9", stubs.portal.state.accounts.first { it.username == "ra3abc" }.password)
    }

    @Test
    fun registrationWithSmsEndsPending() {
        tap("Регистрация")
        waitText("Россия")
        field("Логин", "ub5new")
        field("Пароль", "secret77")
        field("Позывной", "UB5NEW")
        tap("Выбрать")
        tap("Тверь")
        field("Телефон", "+7 900 111-22-33")
        tap("Отправить код")
        waitText("Код отправлен")
        // The stub files the code under the phone's digits only.
        field("Код из СМС", stubs.portal.state.smsCode("79001112233")!!)
        tap("Подтвердить")
        waitText("Телефон подтверждён")
        tap("Зарегистрироваться")
        // Pending approval: back to the login form with the portal's message.
        waitText("ожидает одобрения администратора")
        rule.onNodeWithText("Вход").assertIsDisplayed()
        // lastBodies keeps the last request body for each method and path.
        val body = stubs.portal.lastBodies["POST /auth/v1/register"]!!
        // The body holds the country shown by default, the chosen city, and the phone exactly as
        // typed.
        assertTrue(body, body.contains("\"country_code\":\"RU\"") && body.contains("\"city\":\"Тверь\"") && body.contains("\"phone\":\"+7 900 111-22-33\""))
        assertTrue(stubs.portal.state.accounts.any { it.username == "ub5new" && !it.approved })
    }

    @Test
    fun signOutReturnsToSignIn() {
        stubs.signIn()
        waitMain()
        val c = stubs.container
        // Waits for messages to arrive first, so the empty log later shows that sign-out cleared
        // them.
        until { runBlocking { c.store.smsLog.first() }.isNotEmpty() }
        // As the profile button does: launched in the screen's scope, which goes away with the main screen.
        val screenScope = CoroutineScope(Dispatchers.Main)
        // The sign-out runs as a coroutine in that scope on the main thread.
        rule.runOnUiThread { screenScope.launch(block = ProfileSignOut(stubs.container)) }
        waitText("Войти по коду")
        // Cancelled once the sign-in screen is back, as the main screen's scope would be.
        screenScope.cancel()
        until { stubs.master.peers.isEmpty() }
        // The server list is cleared with the session.
        assertTrue(runBlocking { c.store.servers.first() }.isEmpty())
        assertTrue(c.radio.state.value !is ConnState.Connected)
        // Another account at once: none of the previous one's messages, and only its own live stream stays.
        field("Логин или позывной", "ua1xyz")
        field("Пароль", "qwerty12")
        tap("Войти")
        // The wait expects two open streams at first.
        until { c.radio.state.value is ConnState.Connected && stubs.portal.openStreams == 2 }
        assertTrue(runBlocking { c.store.smsLog.first() }.isEmpty())
        // Pings are pushed repeatedly until the portal counts a single stream, so the extra one
        // must close rather than stay open.
        until { stubs.portal.pushEvent("ping", JsonObject(emptyMap())); stubs.portal.openStreams == 1 }
    }
}
