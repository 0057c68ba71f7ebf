package ru.talvalia.app

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import kotlinx.coroutines.launch
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (not part of the test suite; see README): the stand-ins come up, TalvaliaApp and MainActivity
 * start in Robolectric, the main looper runs for `start.seconds`, the screen goes to target/screen.png and the
 * radio log is printed. With `start.login`/`start.password` it signs in first, as the login screen does.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    private val stubs = StubsRule()
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stubs).around(rule)

    @Test
    fun run() {
        val c = stubs.container
        c.appScope.launch { c.radio.log.collect { println("[radio] $it") } }
        val login = System.getProperty("start.login")
        if (login != null) stubs.signIn(login, System.getProperty("start.password", ""))
        val end = System.currentTimeMillis() + 1000L * (System.getProperty("start.seconds")?.toLong() ?: 20L)
        waitFor(end - System.currentTimeMillis() + 5_000) { System.currentTimeMillis() > end }
        rule.waitForIdle()
        val bitmap = rule.onRoot().captureToImage().asAndroidBitmap()
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[start] screen saved to target/screen.png; radio state: ${c.radio.state.value}")
    }
}
