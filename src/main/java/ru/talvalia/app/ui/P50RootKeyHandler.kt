/*
 * Handles key presses for the P50 screens by routing each key-down according to the current
 * screen. It can cycle groups, change the private target, navigate screens, move the cursor or run
 * the current ok action. Count, cursor and ok action are read from shared state at each press.
 * Every event is reported as consumed.
 */
package ru.talvalia.app.ui

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import ru.talvalia.app.AppContainer
import ru.talvalia.app.Channel
import ru.talvalia.app.portal.Talkgroup

internal class P50RootKeyHandler(
    private val container: AppContainer,
    private val onExit: () -> Unit,
    private val screenState: MutableState<P50Screen>,
    private val channelsState: State<List<Talkgroup>>,
    private val channelState: State<Channel?>,
    private val countState: MutableIntState,
    private val cursorState: MutableIntState,
    private val okActionState: MutableState<(Int) -> Unit>,
) : Function1<KeyEvent, Boolean> {
    override fun invoke(event: KeyEvent): Boolean = onKey(event.nativeKeyEvent)

    private fun onKey(e: AndroidKeyEvent): Boolean {
        // Key-up and other non-down events also return true, so they are consumed too.
        if (KeyEvent(e).type != KeyEventType.KeyDown) return true
        val key = e.keyCode
        val isRepeat = e.repeatCount > 0
        // Auto-repeat is honored only for up and down, so holding any other key acts once.
        if (isRepeat && !K.up(key) && !K.down(key)) return true

        when (p50RootScreen(screenState)) {
            P50Screen.HOME -> when {
                key == AndroidKeyEvent.KEYCODE_F5 || key == AndroidKeyEvent.KEYCODE_DPAD_RIGHT ->
                    p50RootCycleGroup(container, channelsState, channelState, +1)
                key == AndroidKeyEvent.KEYCODE_F6 || key == AndroidKeyEvent.KEYCODE_DPAD_LEFT ->
                    p50RootCycleGroup(container, channelsState, channelState, -1)
                K.ok(key) || key == AndroidKeyEvent.KEYCODE_DPAD_UP || key == AndroidKeyEvent.KEYCODE_DPAD_DOWN ->
                    p50RootGo(screenState, P50Screen.MENU)
                // F3 makes the last talker the private target, but only when a last talker exists
                // and its call was not a group call.
                key == AndroidKeyEvent.KEYCODE_F3 -> {
                    val last = container.radio.lastTalker.value
                    if (last != null && !last.group) container.radio.setPrivateTarget(last.srcId)
                }
                key == AndroidKeyEvent.KEYCODE_CALL -> container.radio.clearPrivateTarget()
            }
            P50Screen.EXIT -> when {
                K.ok(key) -> onExit()
                K.back(key) -> p50RootGo(screenState, P50Screen.MENU)
            }
            else -> when {
                K.back(key) -> {
                    // Back from the menu goes home. From any other list screen it returns to the
                    // menu.
                    val next = if (p50RootScreen(screenState) == P50Screen.MENU) P50Screen.HOME else P50Screen.MENU
                    p50RootGo(screenState, next)
                }
                K.up(key) -> if (p50RootCount(countState) > 0) {
                    // Cursor 0 with count 5 gives ((-1 % 5) + 5) % 5 = 4, which wraps to the last
                    // row. The added count keeps Kotlin's negative remainder in range.
                    p50RootSetCursor(cursorState, ((p50RootCursor(cursorState) - 1) % p50RootCount(countState) + p50RootCount(countState)) % p50RootCount(countState))
                }
                K.down(key) -> if (p50RootCount(countState) > 0) {
                    p50RootSetCursor(cursorState, (p50RootCursor(cursorState) + 1).mod(p50RootCount(countState)))
                }
                // The ok action receives the cursor index, which is not checked against count
                // here.
                K.ok(key) || key == AndroidKeyEvent.KEYCODE_CALL || key == AndroidKeyEvent.KEYCODE_DPAD_RIGHT ->
                    p50RootOkAction(okActionState).invoke(p50RootCursor(cursorState))
            }
        }
        return true
    }
}
