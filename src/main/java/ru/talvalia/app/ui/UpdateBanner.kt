/*
 * Shows an update card while container.updateInfo holds a release, and nothing once it is null.
 * The download runs in the app-wide scope through UpdateDownloader, which gets the downloading and
 * failed holders that drive the status line. loadedFor ties a finished file to the version it was
 * started for, so a file from another release is never offered for install.
 */
package ru.talvalia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.talvalia.app.AppContainer
import ru.talvalia.app.BuildConfig
import ru.talvalia.app.UpdateDownloader

/** Баннер доступного обновления: что нового, скачать (с прогрессом и проверкой sha256), установить, позже, пропустить. */
@Composable
fun UpdateBanner(container: AppContainer) {
    val info by container.updateInfo.collectAsState()
    val dl by container.updateDl.collectAsState()
    val apk by container.downloadedApk.collectAsState()
    val downloading = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }
    // Версия, для которой запускали загрузку: готовый файл другой версии не предлагаем.
    var loadedFor by rememberSaveable { mutableIntStateOf(0) }
    val u = info ?: return
    val s = dmr()
    val mandatory = u.mandatoryFor(BuildConfig.VERSION_CODE)
    // Notes from every change since the running version are flattened; if none come back, the
    // release's own notes are shown instead.
    val changes = u.changesSince(BuildConfig.VERSION_CODE).flatMap { it.notes }.ifEmpty { listOf(u.notes) }
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp).clip(RoundedCornerShape(12.dp))
            .background(s.surface).border(1.dp, s.line, RoundedCornerShape(12.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        T("Доступна версия ${u.versionName}" + if (mandatory) " · обязательное обновление" else "", Type.bodyStrong)
        // Blank notes are dropped before the first three are taken.
        changes.filter { it.isNotBlank() }.take(3).forEach { T("• $it", Type.small, s.tx2) }
        val p = dl
        // Order matters: a finished file for this version wins over progress. With read 512 and
        // total 2048 the line reads 25%. A total of 0 or less skips the division and shows the
        // plain label.
        val status = when {
            apk != null && loadedFor == u.versionCode -> "Загружено и проверено"
            downloading.value && p != null && p.total > 0 -> "Загрузка ${p.read * 100 / p.total}%"
            downloading.value -> "Загрузка…"
            failed.value && loadedFor == u.versionCode -> "Не удалось скачать или файл не прошёл проверку"
            else -> ""
        }
        if (status.isNotEmpty()) T(status, Type.small, if (failed.value) s.crit else s.tx2)
        val file = apk?.takeIf { loadedFor == u.versionCode }
        if (file != null) BtnPrimary("Установить", { container.installUpdate(file) }, Modifier.fillMaxWidth())
        else BtnPrimary("Скачать", {
            downloading.value = true
            loadedFor = u.versionCode
            failed.value = false
            // loadedFor survives recreation but downloading and failed do not. The job runs in
            // appScope, so it is not cancelled when the banner leaves the screen.
            container.appScope.launch { UpdateDownloader(container, downloading, failed).run() }
        }, Modifier.fillMaxWidth(), enabled = !downloading.value)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            BtnSecondary("Позже", { container.postponeUpdate() }, Modifier.weight(1f))
            // A mandatory update has no Skip, only Later.
            if (!mandatory) BtnSecondary("Пропустить", { container.skipUpdate(u.versionCode) }, Modifier.weight(1f))
        }
    }
}
