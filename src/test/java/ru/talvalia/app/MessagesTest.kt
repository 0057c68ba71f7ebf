/*
 * Runs MainActivity on a Robolectric screen against the stubs and checks messaging end to end. A
 * text sent to 9990 comes back from the master's parrot as an unread thread with a notification,
 * and a voice message from the portal plays through MediaPlayer. The rule chain starts StubsRule
 * before the Compose rule launches the activity, so the container is in place at launch. Each wait
 * idles the main looper on every poll, and screenshots go to target/screenshots.
 */
package ru.talvalia.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.platform.app.InstrumentationRegistry
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/** Сообщения через MainActivity против заглушек: SMS через попугая мастера, голосовые портала. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MessagesTest {
    private val stubs = StubsRule()
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stubs).around(rule)

    private fun has(m: SemanticsMatcher) = rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    private fun count(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().size
    /**
     * Polls for up to 15 s. Idling the main looper first lets posted work, such as store updates,
     * reach the UI before each check.
     */
    private fun until(cond: () -> Boolean) = rule.waitUntil(15_000) { ShadowLooper.idleMainLooper(); cond() }
    private fun shot(name: String) {
        File("target/screenshots").mkdirs()
        File("target/screenshots/$name.png").outputStream()
            .use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun smsGoesThroughParrotWithNotification() {
        shadowOf(stubs.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val nm = stubs.app.getSystemService(NotificationManager::class.java)!!
        // Group summaries are filtered out, so only per-chat notifications are counted.
        fun chats() = nm.activeNotifications.filter { it.notification.flags and Notification.FLAG_GROUP_SUMMARY == 0 }
        stubs.signIn()
        val text = "Привет, попугай! 73"
        // Setting pendingChat opens the thread with 9990 directly; the delete-thread button shows
        // that it is open.
        stubs.container.pendingChat.value = 9990
        until { has(hasContentDescription("Удалить переписку")) }
        rule.onNodeWithContentDescription("Сообщение").performTextInput(text)
        rule.onNodeWithText("Отправить").performClick()
        rule.onNodeWithContentDescription("Назад").performClick()

        // the reply from the parrot: an unread thread in the list and one notification
        val unread = SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, "1 непрочитанных") and hasText("ID 9990")
        until { has(unread) }
        // single() also fails if the send produced more than one data call.
        val call = stubs.master.dataCalls.single()
        assertEquals(2503001 to 9990, call.src to call.dst)
        until { chats().size == 1 }
        shot("messages")

        // tap on the notification from another tab: the chat opens, is read, its notification goes
        rule.onNodeWithContentDescription("Эфир", useUnmergedTree = true).performClick()
        // The notification's PendingIntent is unwrapped to its saved Intent and handed to
        // onNewIntent, as a tap on it would do, while another tab is shown.
        val intent = shadowOf(chats().single().notification.contentIntent).savedIntent
        rule.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, intent) }
        // Two copies of the text appear: the one sent and the parrot's reply.
        until { count(text) == 2 }
        // Opening the thread must both clear its notification and mark every 9990 entry in the
        // store as read.
        until { chats().isEmpty() && runBlocking { stubs.container.store.smsLog.first() }.none { it.dst == 9990 && !it.read } }
        shot("thread")

        // Deleting the first message leaves one copy. Deleting the thread returns to the list and
        // removes all 9990 entries from the log.
        rule.onAllNodesWithContentDescription("Удалить сообщение")[0].performClick()
        until { count(text) == 1 }
        rule.onNodeWithContentDescription("Удалить переписку").performClick()
        until { has(hasContentDescription("Новое сообщение")) && runBlocking { stubs.container.store.smsLog.first() }.none { it.dst == 9990 } }
    }

    @Test
    fun voiceMessageFromPortalPlays() {
        val players = ArrayList<ShadowMediaPlayer>()
        // Every MediaPlayer created is captured, and each reports a 4000 ms duration, so playback
        // works without real audio.
        ShadowMediaPlayer.setCreateListener { _, sh -> players += sh }
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(4000, 0) }
        stubs.signIn()
        until { rule.onAllNodesWithContentDescription("Сообщения", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Сообщения", useUnmergedTree = true).performClick()
        // an SMS from the live stream; the new-message sheet opens the sender's thread
        stubs.portal.pushEvent("sms", buildJsonObject { put("src", 2501002); put("text", "QSL, 73") })
        until { has(hasText("QSL, 73")) }
        rule.onNodeWithContentDescription("Новое сообщение").performClick()
        // With the sheet open, UA1XYZ appears twice on screen. The last match is tapped, and the
        // thread it opens must hold the live SMS.
        until { count("UA1XYZ") == 2 }
        rule.onAllNodes(hasText("UA1XYZ")).onLast().performClick()
        until { has(hasContentDescription("Удалить переписку")) && has(hasText("QSL, 73")) }
        rule.onNodeWithContentDescription("Назад").performClick()
        // Back in the list, the portal's voice message shows with its transcript line.
        until { has(hasText("Голосовое: Алексей, перезвони вечером")) }
        rule.onNodeWithText("Голосовое: Алексей, перезвони вечером").performClick()
        rule.onNodeWithContentDescription("Воспроизвести").performClick()
        until { players.any { it.state == ShadowMediaPlayer.State.STARTED } }
        rule.onNodeWithContentDescription("Остановить").assertExists()

        // the address the player got is served by the portal for this token
        val url = "https://api.portal.example/app/v1/messages/103/audio"
        // The started player must use the message's audio address. The same address must answer
        // 200 with audio/wav for the stored portal token.
        assertEquals(DataSource.toDataSource(url), players.single { it.state == ShadowMediaPlayer.State.STARTED }.dataSource)
        val token = runBlocking { stubs.container.store.portalToken.first() }
        val conn = URL(url).openConnection() as HttpsURLConnection
        conn.setRequestProperty("Authorization", "Bearer $token")
        assertEquals(200 to "audio/wav", conn.responseCode to conn.contentType)
    }
}
