package ru.talvalia.app.input

import android.os.SystemClock
import android.view.KeyEvent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

import ru.talvalia.app.data.AppStore
import ru.talvalia.app.protocol.RadioController

/**
 * External "PTT button" support. The user "learns" ONE keycode and we treat it
 * like our own PTT button.
 *
 * Two trigger modes (setting pttHold):
 *   - toggle: each press toggles TX on/off — first press starts, second stops.
 *   - hold (default): press starts TX, release stops it after HOLD_GRACE_MS.
 *
 * Optionally the volume keys toggle TX as well.
 *
 * Learning: we capture the next KeyEvent. A headset button reported through
 * onHeadsetPress is accepted too and bound as HEADSETHOOK.
 */
class PttInput(
    private val scope: CoroutineScope,
    private val store: AppStore,
    private val radio: RadioController,
    /** invoked when the bound key or the volume-keys setting changes */
    private val onConfig: () -> Unit = {},
) {
    // 0 means no key is bound. With 0, handle passes every non-volume key through.
    @Volatile var keyCode = 0
    @Volatile var hold = true           // toggle (false) vs hold (true, default)
    @Volatile var volumeKeys = false    // also treat volume up/down as PTT
    private val _learn = MutableStateFlow(false)
    val learn: StateFlow<Boolean> = _learn
    private val _lastKey = MutableStateFlow("")
    val lastKey: StateFlow<String> = _lastKey
    private var lastToggle = 0L

    // hold-mode release: the stop is delayed by HOLD_GRACE_MS, and a new press
    // inside that window cancels the pending stop.
    private var holdRelease: Job? = null

    init {
        scope.launch { store.pttKeyCode.collect { keyCode = it; onConfig() } }
        scope.launch { store.pttHold.collect { hold = it } }
        scope.launch { store.pttVolumeKeys.collect { volumeKeys = it; onConfig() } }
    }

    fun startLearn() { _learn.value = true }
    fun cancelLearn() { _learn.value = false }
    // keyCode itself is reset only when store.pttKeyCode emits 0.
    fun clear() { scope.launch { store.setPttKeyCode(0) }; _lastKey.value = "" }

    /** Whether headset media-button presses are wanted: while learning or when
     *  the bound key is a media key. */
    fun wantsHeadset(): Boolean = _learn.value || keyCode in MEDIA_CODES

    /** A KeyEvent from the Activity dispatcher. Returns true if consumed. */
    fun handle(e: KeyEvent): Boolean {
        val code = e.keyCode
        if (_learn.value) {
            // the first pressed key other than BACK becomes the PTT key; BACK is not consumed
            if (code != KeyEvent.KEYCODE_BACK && e.action == KeyEvent.ACTION_DOWN) {
                scope.launch { store.setPttKeyCode(code) }
                // keyCode is set directly so the next event matches before the store flow emits
                // the new value.
                keyCode = code; _lastKey.value = keyName(code); _learn.value = false
            }
            // While learning, every key except BACK is consumed, including the learned key's
            // ACTION_UP.
            return code != KeyEvent.KEYCODE_BACK
        }
        if (volumeKeys && (code == KeyEvent.KEYCODE_VOLUME_UP || code == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            // Act once per physical press (ACTION_DOWN), treating auto-repeat as
            // the same press. Always consume the key.
            if (e.action == KeyEvent.ACTION_DOWN && e.repeatCount == 0) toggle()
            return true
        }
        // Only the bound key (or any media key while a media key is bound)
        // triggers PTT; accepted keys are consumed.
        if (keyCode == 0) return false
        // Headsets may send different media codes for the same button, so any media code matches
        // once one is bound.
        val mine = code == keyCode || (code in MEDIA_CODES && keyCode in MEDIA_CODES)
        if (!mine) return false
        if (!hold) {
            // toggle mode — start on the first press, stop on the second
            if (e.action == KeyEvent.ACTION_DOWN && e.repeatCount == 0) toggle()
        } else when (e.action) {
            // hold mode — press starts, release stops after the grace delay;
            // a press inside that delay cancels the pending stop.
            KeyEvent.ACTION_DOWN -> {
                holdRelease?.cancel(); holdRelease = null
                // Auto-repeat keeps sending ACTION_DOWN while the key is held. This check stops
                // each repeat from calling pttDown again.
                if (!radio.ptt.value) radio.pttDown()
            }
            KeyEvent.ACTION_UP -> {
                holdRelease?.cancel()
                // pttUp runs unconditionally after the delay. If you release at t and press again
                // at t+100 ms, the DOWN branch cancels this job and TX continues without a break.
                holdRelease = scope.launch {
                    delay(HOLD_GRACE_MS)
                    radio.pttUp()
                }
            }
        }
        return true
    }

    /** A headset button press reported outside the KeyEvent dispatcher. While
     *  learning it is bound as HEADSETHOOK; otherwise it toggles TX when a
     *  media key is bound. */
    fun onHeadsetPress(name: String) {
        if (_learn.value) {
            scope.launch { store.setPttKeyCode(KeyEvent.KEYCODE_HEADSETHOOK) }
            keyCode = KeyEvent.KEYCODE_HEADSETHOOK
            _lastKey.value = "кнопка гарнитуры ($name)"; _learn.value = false
            return
        }
        // Only the bound key's kind matters here. Presses arriving this way toggle TX even when
        // hold mode is on.
        if (keyCode in MEDIA_CODES) toggle()
    }

    private fun toggle() {
        val now = SystemClock.uptimeMillis()
        // Volume keys, toggle mode and onHeadsetPress all share this window. A press at 1000 ms
        // and a second at 1200 ms is dropped, but one at 1400 ms acts.
        if (now - lastToggle < 350L) return   // ignore rapid double-delivery
        lastToggle = now
        if (!radio.ptt.value) radio.pttDown() else radio.pttUp()
    }

    companion object {
        // Key codes a headset media button may deliver.
        val MEDIA_CODES: Set<Int> = setOf(
            KeyEvent.KEYCODE_HEADSETHOOK,        // 79  the classic earbud button
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,   // 85
            KeyEvent.KEYCODE_MEDIA_PLAY,         // 126
            KeyEvent.KEYCODE_MEDIA_PAUSE,        // 127
            KeyEvent.KEYCODE_MEDIA_STOP,         // 86
            KeyEvent.KEYCODE_MEDIA_NEXT,         // 87
            KeyEvent.KEYCODE_MEDIA_PREVIOUS,     // 88
        )

        // Delay between a hold-mode key release and the end of TX.
        const val HOLD_GRACE_MS = 250L

        fun keyName(code: Int): String = when (code) {
            0 -> "не назначена"
            KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
            KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE,
            KeyEvent.KEYCODE_MEDIA_STOP -> "кнопка гарнитуры"
            KeyEvent.KEYCODE_MEDIA_NEXT -> "гарнитура, «вперёд»"
            KeyEvent.KEYCODE_MEDIA_PREVIOUS -> "гарнитура, «назад»"
            KeyEvent.KEYCODE_VOLUME_UP -> "громкость вверх"
            KeyEvent.KEYCODE_VOLUME_DOWN -> "громкость вниз"
            KeyEvent.KEYCODE_CAMERA -> "кнопка камеры"
            in KeyEvent.KEYCODE_F1..KeyEvent.KEYCODE_F12 -> "F${code - KeyEvent.KEYCODE_F1 + 1}"
            else -> KeyEvent.keyCodeToString(code).removePrefix("KEYCODE_").lowercase()
        }
    }
}
