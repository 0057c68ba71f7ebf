package ru.talvalia.app

import android.app.Activity
import android.content.Intent
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import ru.talvalia.app.data.dataStore
import ru.talvalia.app.protocol.ConnState
import stubs.master.MasterStub
import stubs.portal.PortalStub
import java.io.File

/**
 * One test's world: the master and portal stand-ins on this machine and a clean app store; afterwards the
 * app's loops are stopped (Robolectric keeps one process, and so one DataStore, for all tests).
 * Put it outside the activity rule: `RuleChain.outerRule(stubs).around(compose)`.
 */
class StubsRule : ExternalResource() {
    lateinit var master: MasterStub
    lateinit var portal: PortalStub
    val app: TalvaliaApp get() = ApplicationProvider.getApplicationContext()
    val container: AppContainer get() = app.container

    override fun before() {
        runBlocking { app.dataStore.edit { it.clear() } }
        master = MasterStub("-").start()
        val dir = File(System.getProperty("stubs.dir", "stubs"))
        portal = PortalStub(
            File(dir, "portal/seed.json"), File(System.getProperty("stubs.keystore")), "changeit",
            "127.0.0.1", master.port,
        ).start()
        master.peerSecret = { id -> portal.state.peerSecrets()[id.toLong()] }
    }

    override fun after() {
        container.exited = true
        container.appScope.cancel()
        runCatching { container.live.stop() }
        runCatching { container.radio.release() }
        portal.stop()
        master.stop()
        // the next test's app is made before its before(): leave it a clean store
        runBlocking { app.dataStore.edit { it.clear() } }
    }

    /** Signs in through the portal as the login screen does, and waits for the radio connection and the live stream. */
    fun signIn(login: String = "ra3abc", password: String = "radio123") {
        runBlocking { container.portal.signIn(login, password) }
        waitFor { container.radio.state.value is ConnState.Connected && portal.openStreams > 0 }
    }
}

/** The user answers [activity]'s pending system permission dialog, granting all it asks (or just [only]) or refusing; returns what it asked. */
fun answerPermissions(activity: Activity, grant: Boolean, only: String? = null): List<String> {
    val a = shadowOf(activity)
    val req = a.nextStartedActivityForResult
    val names = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
    val perms = req.intent.getStringArrayExtra(names)!!
    val ok = perms.map { grant && (only == null || it == only) }
    shadowOf(activity.application).grantPermissions(*perms.filterIndexed { i, _ -> ok[i] }.toTypedArray())
    a.receiveResult(req.intent, Activity.RESULT_OK, Intent().putExtra(names, perms)
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(perms.size) { if (ok[it]) 0 else -1 }))
    return perms.toList()
}

/** Runs the main looper until [cond] holds, or fails after [ms]. */
fun waitFor(ms: Long = 15_000, what: String = "condition", cond: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!cond()) {
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
}
