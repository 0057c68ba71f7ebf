package ru.talvalia.app

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityLaunchTest {
    private val stubs = StubsRule()
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stubs).around(rule)

    @Test
    fun launcherShowsFirstScreen() {
        rule.onNodeWithContentDescription("Выход").assertIsDisplayed()
        stubs.signIn()
        rule.waitUntil(10_000) { rule.onAllNodes(androidx.compose.ui.test.hasContentDescription("RA3ABC, на связи")).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(stubs.master.peers.isNotEmpty())
    }
}
