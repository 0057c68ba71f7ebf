/*
 * Shows the signed-in user's profile and the app settings, reading each setting from the store as
 * state with an initial value used until the first emission. Changes go out through setters, the
 * container or the store, mostly launched in the screen's coroutine scope, and the screen redraws
 * when the store emits the new value. A saveable flag swaps the whole screen for the hotspot list,
 * and a lifecycle observer rereads the state of the PTT key module each time the screen resumes.
 * The gain rows only step values and leave their limits to the store.
 */
package ru.talvalia.app.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.launch
import ru.talvalia.app.AppContainer
import ru.talvalia.app.BuildConfig
import ru.talvalia.app.R
import ru.talvalia.app.data.UiMode
import ru.talvalia.app.input.PttInput
import ru.talvalia.app.service.PttKey
import kotlin.math.roundToInt

/** Профиль: пользователь и настройки (тема, PTT, звук, геолокация, обновление, выход). */
@Composable
fun ProfileScreen(container: AppContainer) {
    // The flag survives configuration changes; while it is set, the hotspot screen replaces
    // everything and its close callback clears the flag.
    var hotspots by rememberSaveable { mutableStateOf(false) }
    if (hotspots) { HotspotsScreen(container) { hotspots = false }; return }
    val s = dmr()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val store = container.store
    // Every initial value below is shown only until the matching flow emits the stored value.
    val user by container.portal.user.collectAsState(initial = null)
    val mode by store.mode.collectAsState(initial = UiMode.NORMAL)
    val hold by store.pttHold.collectAsState(initial = true)
    val volumeKeys by store.pttVolumeKeys.collectAsState(initial = true)
    val tone by store.pttTone.collectAsState(initial = false)
    val mic by store.micGain.collectAsState(initial = 1.2f)
    val rx by store.rxGain.collectAsState(initial = 1f)
    val normalize by store.rxNormalize.collectAsState(initial = false)
    val headset by store.headsetAudio.collectAsState(initial = true)
    val share by store.shareLocation.collectAsState(initial = false)
    // Как согласие на вкладке «Карта»: включение без разрешения спрашивает его, отказ оставляет выключенным.
    val askLocation = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (result.values.any { it }) container.setShareLocation(true)
    }
    val keyCode by store.pttKeyCode.collectAsState(initial = 0)
    val learning by container.ptt.learn.collectAsState()
    val lastKey by container.ptt.lastKey.collectAsState()
    // These two holders are passed to checkUpdateAndReport as the update result text and the busy
    // flag of the check button.
    val msg = remember { mutableStateOf("") }
    val checking = remember { mutableStateOf(false) }
    // Модуль кнопки PTT ставят и включают в системе — состояние перечитываем при каждом возврате.
    var module by remember { mutableStateOf(0) }
    val lifecycle = LocalLifecycleOwner.current
    // An observer added while the screen is already resumed still receives ON_RESUME, since
    // lifecycle observers are brought up to the current state, so the value is set on first
    // display as well as after returning from the system settings.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME)
                module = if (!PttKey.installed(ctx)) 0 else if (!PttKey.enabled(ctx)) 1 else 2
        }
        lifecycle.lifecycle.addObserver(observer)
        ProfileScreenObserverDisposable(lifecycle, observer)
    }
    // The first element of each pair is the stored mode string and the second the localized label
    // shown in the tabs.
    val modes = listOf(
        "system" to stringResource(R.string.core_theme_system),
        "light" to stringResource(R.string.core_theme_light),
        "dark" to stringResource(R.string.core_theme_dark),
    )

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            val u = user
            AvatarImg(avatarUrl(u?.id, u?.avatar_updated_at), parseColor(u?.avatar_color, s.accent), 56.dp)
            Spacer(Modifier.width(14.dp))
            Column {
                T(u?.callsign ?: u?.username ?: "", Type.h2)
                u?.name?.takeIf { it.isNotBlank() }?.let { T(it, Type.body, s.tx2) }
                T("DMR ID ${u?.dmr_id ?: "—"}", Type.mono, s.tx2)
            }
        }

        Label("Оформление")
        // A stored mode that matches no key gives index -1, which coerceAtLeast turns into 0, the
        // system tab.
        SegTabs(modes.map { it.second }, modes.indexOfFirst { it.first == mode }.coerceAtLeast(0),
            { i -> scope.launch(block = ProfileMode(container, modes, i)) })

        Label("Кнопка PTT")
        // Tab 0 means hold and tab 1 toggle, matching the stored hold flag.
        SegTabs(listOf("Удержание", "Переключение"), if (hold) 0 else 1,
            { i -> scope.launch { PttHoldSetter(container, i)() } })
        ToggleRow("Кнопки громкости", "Громкость вверх или вниз включает и выключает передачу", volumeKeys,
            { scope.launch { PttVolumeKeysSetter(container, it)() } })
        ToggleRow("Звук PTT", "Сигнал при нажатии и отпускании", tone,
            { scope.launch { PttToneSetter(container, it)() } })
        // While learning, the prompt replaces the key name; otherwise the last captured key name
        // wins, and only when it is blank is the stored key code turned into a name.
        T("Клавиша PTT: " + if (learning) "нажмите нужную клавишу…" else lastKey.ifBlank { PttInput.keyName(keyCode) })
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            BtnSecondary(if (learning) "Отмена" else "Назначить клавишу",
                { if (learning) container.ptt.cancelLearn() else container.ptt.startLearn() })
            // Reset is offered only when a key is stored, code 0 meaning none, and not during
            // learning.
            if (keyCode != 0 && !learning) BtnSecondary("Сбросить", { container.ptt.clear() })
        }
        T(when (module) {
            0 -> "Модуль кнопки PTT не установлен"
            1 -> "Модуль кнопки PTT выключен в специальных возможностях"
            else -> "Модуль кнопки PTT работает"
        }, Type.small, s.tx2)
        // Module 0 opens the module download link, module 1 the accessibility settings;
        // runCatching keeps the screen alive if no activity can handle the intent.
        if (module < 2) BtnSecondary(if (module == 0) "Скачать модуль" else "Открыть специальные возможности", {
            runCatching {
                ctx.startActivity(if (module == 0) Intent(Intent.ACTION_VIEW, Uri.parse(PttKey.MODULE_URL))
                    else Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            }
        })

        Label("Звук")
        // The microphone steps by 0.3 and receive by 0.5; one press of plus on a microphone gain
        // of 1.2 asks for 1.5, shown as 150%.
        GainRow("Микрофон", mic, 0.3f) { scope.launch { MicGainSetter(container, it)() } }
        GainRow("Приём", rx, 0.5f) { scope.launch { RxGainSetter(container, it)() } }
        ToggleRow("Выравнивание приёма", "Тихие и громкие станции звучат ровно", normalize,
            { scope.launch { RxNormalizeSetter(container, it)() } })
        ToggleRow("Звук в гарнитуру", "Если гарнитура подключена; иначе динамик", headset,
            { scope.launch { store.setHeadsetAudio(it) } })

        Label("Сеть")
        ToggleRow("Делиться местоположением", "Координата уходит в эфир после передачи", share,
            { on ->
                if (on && ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    askLocation.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
                else container.setShareLocation(on)
            })
        ListRow("Мои хотспоты", null, { DIcon(Ic.HOTSPOT, s.accent) }, { DIcon(Ic.CHEVRON, s.tx3) }) { hotspots = true }

        Label("Приложение")
        T("Версия ${BuildConfig.VERSION_NAME}", Type.small, s.tx2)
        BtnSecondary(if (checking.value) "Проверяю…" else "Проверить обновления", {
            // The flag is set before launching, so taps during a running check start nothing new.
            if (!checking.value) {
                checking.value = true
                scope.launch { checkUpdateAndReport(container, msg, checking) }
            }
        })
        if (msg.value.isNotBlank()) T(msg.value, Type.small, s.tx2)
        // Sign-out is launched in the screen scope and drawn full width in the critical colour.
        BtnSecondary("Выйти из аккаунта", { scope.launch(block = ProfileSignOut(container)) },
            Modifier.fillMaxWidth(), s.crit)
    }
}

/** Усиление в процентах, кнопки −/+ шагом [step] (границы держит хранилище). */
@Composable
private fun GainRow(title: String, gain: Float, step: Float, onSet: (Float) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The label shows gain times 100 rounded, so 1.2 reads as 120%.
        T("$title: ${(gain * 100).roundToInt()}%", modifier = Modifier.weight(1f))
        BtnSecondary("−", { onSet(gain - step) }, Modifier.a11yButton("$title: тише"))
        Spacer(Modifier.width(8.dp))
        BtnSecondary("+", { onSet(gain + step) }, Modifier.a11yButton("$title: громче"))
    }
}
