/*
 * Three UI tests on a signed-in app check on-screen actions against the stub master, the stub
 * portal, the radio's state and the stored settings. Picking a channel subscribes to it, targets
 * it and persists across activity recreation. Choosing a scan group reaches the portal, and
 * clearing it stores zero. A private call from a contact goes to that id and keeps its target
 * through a reconnect, then is listed in the journal and cleared from it.
 */
package ru.talvalia.app

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ChannelsContactsJournalTest {
    private val stubs = StubsRule()
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stubs).around(rule)
    /**
     * A getter, so each use reads the container from the rule at that moment.
     */
    private val c get() = stubs.container

    /**
     * Returns false rather than failing when nothing matches, so it can sit inside waitUntil.
     */
    private fun has(m: SemanticsMatcher) = rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    /**
     * Waits up to 10 s for a tab with that description before clicking it.
     */
    private fun tab(title: String) { rule.waitUntil(10_000) { has(hasContentDescription(title)) }; rule.onNodeWithContentDescription(title).performClick() }
    private fun shot(name: String) {
        // Lets pending composition settle before the capture.
        rule.waitForIdle()
        val bmp = rule.onRoot().captureToImage().asAndroidBitmap()
        File("target/screenshots").mkdirs()
        File("target/screenshots/$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun pickedChannelIsSubscribedTargetedAndSurvivesRecreate() {
        stubs.signIn()
        tab("Каналы")
        rule.waitUntil(10_000) { has(hasText("Москва")) }
        shot("channels")
        rule.onNodeWithText("Москва").performClick()
        waitFor(what = "subscription to 2503") { 2503 in stubs.master.subscriptions }
        // true marks a group target and the number is the channel's TG.
        waitFor(what = "TX target") { c.radio.txTarget.value == (true to 2503) }
        assertEquals(2503, runBlocking { c.store.channelTg.first() })
        tab("Эфир")
        assertEquals(Channel(2503, "Москва"), c.channel.value)
        // After recreation the selection must come back from what was stored.
        rule.activityRule.scenario.recreate()
        tab("Каналы")
        rule.waitUntil(10_000) { has(hasText("Москва") and isSelected()) }
        assertEquals("Москва", runBlocking { c.store.channelName.first() })
    }

    @Test
    fun scanPickReachesPortalAndClearStoresZero() {
        stubs.signIn()
        tab("Каналы")
        rule.waitUntil(10_000) { has(hasText("Эхо")) }
        rule.onNodeWithText("Группа сканирования").performClick()
        // Matched inside the dialog because the same name also shows in the list behind it.
        rule.waitUntil(5_000) { has(hasText("Эхо") and hasAnyAncestor(isDialog())) }
        rule.onNode(hasText("Эхо") and hasAnyAncestor(isDialog())).performClick()
        waitFor(what = "portal scan TG") { stubs.portal.scanTg == 9990 }
        assertEquals(9990, runBlocking { c.store.scanTg.first() })
        assertEquals(true, c.radio.scanActive.value)
        rule.onNodeWithContentDescription("Выключить сканирование").performClick()
        // Clearing writes 0, not null, both in the store and at the portal.
        waitFor(what = "scan TG cleared") { runBlocking { c.store.scanTg.first() } == 0 && stubs.portal.scanTg == 0 }
        assertEquals(false, c.radio.scanActive.value)
    }

    @Test
    fun privateCallToContactGoesToItsIdAndJournalListsItThenClears() {
        stubs.signIn()
        tab("Контакты")
        rule.waitUntil(10_000) { has(hasContentDescription("Приватный вызов UA1XYZ")) }
        shot("contacts")
        rule.onNodeWithContentDescription("Приватный вызов UA1XYZ").performClick()
        // The call button also switched to the Air tab.
        rule.onNodeWithContentDescription("Эфир").assertIsSelected()
        // false marks a private target, aimed at the contact's id.
        assertEquals(false to 2501002, c.radio.txTarget.value)
        c.radio.pttDown()
        c.radio.pttUp()
        waitFor(what = "private call at the master") { stubs.master.received.any { it.dst == 2501002 && !it.group && it.isTerminator } }
        // The master drops the peer; after the app reconnects and subscribes again, PTT still goes where the card says.
        val sent = stubs.master.received.size
        stubs.master.kickPeer()
        // A longer timeout covers the reconnect; a group packet to 6 after the kick shows the app
        // subscribed again.
        waitFor(20_000, "resubscribed") { stubs.master.received.drop(sent).any { it.group && it.dst == 6 } }
        rule.onNodeWithText("Вернуться в группу", substring = true).assertExists()
        assertEquals(false to 2501002, c.radio.txTarget.value)
        tab("Журнал")
        rule.waitUntil(10_000) { has(hasText("приват · UA1XYZ", substring = true)) }
        shot("journal")
        // Clearing asks for confirmation, answered by the Очистить button.
        rule.onNodeWithContentDescription("Очистить журнал").performClick()
        rule.onNodeWithText("Очистить").performClick()
        rule.waitUntil(10_000) { has(hasText("Журнал пуст")) }
        assertEquals(emptyList<Any>(), runBlocking { c.store.callLog.first() })
    }
}
