/*
 * Shows one of three UIs depending on sign-in state and device: the P50 root, the sign-in screens,
 * or the main tab screen, plus a corner exit button off P50. The portal's signed-in flow drives
 * that choice, and nothing is drawn until it first emits. A tap on an SMS notification arrives as
 * an intent, whether at creation or later, and its chat goes into the container's pendingChat.
 * MainScreen watches pendingChat and switches to the Messages tab. Every key event goes to the
 * container's PTT handler before normal dispatch.
 */
package ru.talvalia.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.launch
import ru.talvalia.app.notify.SmsNotifier
import ru.talvalia.app.protocol.ConnState
import ru.talvalia.app.service.PttKey
import ru.talvalia.app.ui.AirScreen
import ru.talvalia.app.ui.ChannelsScreen
import ru.talvalia.app.ui.ContactsScreen
import ru.talvalia.app.ui.JournalScreen
import ru.talvalia.app.ui.MapScreen
import ru.talvalia.app.ui.MessagesScreen
import ru.talvalia.app.ui.P50Root
import ru.talvalia.app.ui.ProfileScreen
import ru.talvalia.app.ui.SignInScreens
import ru.talvalia.app.ui.T
import ru.talvalia.app.ui.TalvaliaTheme
import ru.talvalia.app.ui.TopBar
import ru.talvalia.app.ui.Type
import ru.talvalia.app.ui.UpdateBanner
import ru.talvalia.app.ui.a11yButton
import ru.talvalia.app.ui.dmr

/** Точка входа UI: P50-навигатор, экраны входа или главный экран с вкладками. */
class MainActivity : ComponentActivity() {
    /**
     * Read from the Application on every access; the application object must be TalvaliaApp or
     * this cast throws.
     */
    private val container: AppContainer get() = (application as TalvaliaApp).container
    /**
     * Registered as a field initializer because launchers must be registered before the activity
     * starts; the grant result is ignored.
     */
    private val askPermissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val c = container
        // Covers the launching intent; onNewIntent covers notification taps that reach an existing
        // instance.
        openChatFrom(intent)
        // A null bundle means a fresh launch, so resume does not re-run after rotation; it runs on
        // appScope, so leaving the activity does not cancel it.
        if (savedInstanceState == null) c.appScope.launch { c.portal.resume() }
        // Only missing permissions are requested: on API 33+ with the microphone already granted,
        // this is just POST_NOTIFICATIONS; below 33 it can only be RECORD_AUDIO.
        val wanted = listOfNotNull(
            Manifest.permission.RECORD_AUDIO,
            if (Build.VERSION.SDK_INT >= 33) Manifest.permission.POST_NOTIFICATIONS else null,
        ).filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (wanted.isNotEmpty()) askPermissions.launch(wanted.toTypedArray())
        // Upper-casing makes the model match case-insensitive, e.g. "p50 pro" becomes "P50 PRO"
        // and matches.
        val p50 = BuildConfig.P50 || Build.MODEL.uppercase().contains("P50")
        // Shuts the whole container down before finishing, so exit stops more than this screen.
        val exit = { c.shutdown(); finish() }
        setContent {
            // Starts as null, which renders nothing (the null branch) until the portal reports
            // sign-in state.
            val signedIn by c.portal.signedIn.collectAsState(initial = null)
            // The P50 root is used only once signed in; a signed-out P50 still gets the standard
            // sign-in screens.
            if (p50 && signedIn == true) {
                P50Root(c, exit)
            } else {
                val mode by c.store.mode.collectAsState(initial = "system")
                TalvaliaTheme(mode) {
                    Box(Modifier.fillMaxSize().background(dmr().bg).safeDrawingPadding()) {
                        when (signedIn) {
                            true -> MainScreen(c)
                            false -> SignInScreens(c)
                            null -> Unit
                        }
                        // На P50 выход — в его меню; ✕ в углу перехватил бы фокус клавиш вниз.
                        if (!p50) Box(
                            Modifier.align(Alignment.TopEnd).padding(8.dp).a11yButton("Выход").clickable { exit() }
                                .padding(6.dp),
                        ) { T("✕", Type.h2, dmr().tx2) }
                    }
                }
            }
        }
    }

    /**
     * Receives later intents when this instance is reused, such as a second notification tap.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openChatFrom(intent)
    }

    /** Тап по уведомлению SMS: открыть этот чат. */
    private fun openChatFrom(intent: Intent?) {
        // Only the pair's second element is stored; if parsing yields null, any earlier pending
        // chat stays as it is.
        SmsNotifier.parseChatExtra(intent)?.let { container.pendingChat.value = it.second }
    }

    override fun onResume() {
        super.onResume()
        container.onAppResumed()
        container.checkUpdateOnForeground()
        PttKey.push(this)
    }

    override fun onPause() {
        super.onPause()
        // The foreground flag is cleared directly here, while the resume side goes through
        // onAppResumed().
        container.appForeground = false
        PttKey.push(this)
    }

    /**
     * If the PTT handler returns true, the event is consumed and skips normal dispatch, Back
     * included.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        container.ptt.handle(event) || super.dispatchKeyEvent(event)
}

/** Главный экран: верхняя панель, баннер обновления, содержимое вкладки и панель вкладок. */
@Composable
private fun MainScreen(c: AppContainer) {
    // rememberSaveable keeps the tab across recreation; 0..5 select screens below, and any other
    // value shows Profile.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    val pending by c.pendingChat.collectAsState()
    // Keyed on the chat value: each new non-null pending chat switches to Messages (2), while the
    // same value again does not re-fire.
    LaunchedEffect(pending) { if (pending != null) tab = 2 }
    val user by c.portal.user.collectAsState(initial = null)
    val state by c.radio.state.collectAsState()
    Column(Modifier.fillMaxSize()) {
        // Callsign is empty until the user loads; the indicator is on only for
        // ConnState.Connected.
        TopBar(user?.callsign ?: "", state is ConnState.Connected)
        UpdateBanner(c)
        // weight(1f) gives the tab content all height left between the banner and the tab bar.
        Box(Modifier.weight(1f)) {
            when (tab) {
                0 -> AirScreen(c)
                1 -> ChannelsScreen(c)
                2 -> MessagesScreen(c)
                // Starting a private call from Contacts jumps to the Air tab (0).
                3 -> ContactsScreen(c, onPrivateCall = { tab = 0 })
                4 -> JournalScreen(c)
                5 -> MapScreen(c)
                else -> ProfileScreen(c)
            }
        }
        TabBar(tab) { tab = it }
    }
}
