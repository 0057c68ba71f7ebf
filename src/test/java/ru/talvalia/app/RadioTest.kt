/*
 * Each test watches the radio's state flow together with the stub master's peer and frame lists.
 * The cases are a press while not connected, a rejected secret, and a dropped peer followed by
 * reconnect and then shutdown.
 */
package ru.talvalia.app

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.talvalia.app.protocol.ConnState
import ru.talvalia.app.service.MessageService

/** The connection through the real AppContainer against the stubs. */
@RunWith(RobolectricTestRunner::class)
class RadioTest {
    @get:Rule
    val stubs = StubsRule()

    @Test
    fun pttWhileNotConnectedDoesNothing() {
        val radio = stubs.container.radio
        feedMicTone()
        radio.pttDown(viaScreen = true)
        // pttDown is refused at once when there is no connection.
        assertFalse(radio.ptt.value)
        radio.pttUp()
        // Gives any stray frame time to arrive before checking that the master got none and no
        // call was logged.
        Thread.sleep(300)
        assertTrue(stubs.master.received.isEmpty())
        assertTrue(runBlocking { stubs.container.store.callLog.first() }.isEmpty())
    }

    @Test
    fun wrongSecretEndsInErrorWithPassRejected() {
        stubs.master.peerSecret = { "not-the-secret" }
        runBlocking { stubs.container.portal.signIn("ra3abc", "radio123") }
        val rejected = stubs.app.getString(R.string.core_conn_pass_rejected)
        // Error carries the localized pass-rejected text and is compared by value.
        waitFor(15_000, "pass rejected") { stubs.container.radio.state.value == ConnState.Error(rejected) }
        assertTrue(stubs.master.peers.isEmpty())
    }

    @Test
    fun masterClosingThePeerBringsReconnectAndExitStopsService() {
        val c = stubs.container
        stubs.signIn()
        waitFor(5_000, "service started") { shadowOf(stubs.app).peekNextStartedService() != null }
        assertEquals(MessageService::class.java.name, shadowOf(stubs.app).nextStartedService.component?.className)
        stubs.master.kickPeer()
        waitFor(5_000, "drop") { c.radio.state.value !is ConnState.Connected }
        // The long limit leaves room for the client to reconnect on its own after the drop.
        waitFor(20_000, "reconnect") { c.radio.state.value is ConnState.Connected && stubs.master.peers.isNotEmpty() }

        c.shutdown()
        // shutdown stops the message service started at sign-in.
        assertEquals(MessageService::class.java.name, shadowOf(stubs.app).nextStoppedService.component?.className)
        waitFor(5_000, "peer closed") { stubs.master.peers.isEmpty() && c.radio.state.value == ConnState.Idle }
    }
}
