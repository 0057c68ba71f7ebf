package ru.talvalia.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import ru.talvalia.app.billing.UpdateApi
import ru.talvalia.app.data.AppStore
import ru.talvalia.app.input.HeadsetSession
import ru.talvalia.app.input.PttInput
import ru.talvalia.app.notify.SmsNotifier
import ru.talvalia.app.portal.LiveStream
import ru.talvalia.app.portal.Member
import ru.talvalia.app.portal.PortalManager
import ru.talvalia.app.protocol.ConnState
import ru.talvalia.app.protocol.RadioController
import ru.talvalia.app.service.MessageService
import ru.talvalia.app.service.PttKey

/**
 * Простой ручной контейнер зависимостей.
 * Живёт всё время процесса; UI и сервисы делят одни и те же экземпляры AppStore/RadioController.
 */
class AppContainer(internal val appContext: Context) {

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the other loops in this
     * scope.
     */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val store = AppStore(appContext.applicationContext)

    /** API апдейтера. */
    val updateApi = UpdateApi("https://downloads.radio-app.example/app")
    /** Доступное обновление (результат проверки). */
    val updateInfo = MutableStateFlow<UpdateApi.Info?>(null)
    /** Прогресс скачивания обновления (фоновая загрузка). */
    val updateDl = MutableStateFlow<UpdateApi.Progress?>(null)

    /** Скачанный и проверенный APK (ждёт установки по одобрению). */
    val downloadedApk = MutableStateFlow<java.io.File?>(null)

    /** Открытый сейчас в UI чат (dst собеседника). */
    @Volatile var openChatDst: Int? = null
    /** Запрос открыть конкретный чат (из уведомления) — UI переключается на раздел и чат. */
    val pendingChat = MutableStateFlow<Int?>(null)

    /** UI на переднем плане. */
    @Volatile var appForeground = false

    /** Пользователь вышел из приложения кнопкой ✕. */
    @Volatile var exited = false

    /** Активный гарнитурный PTT (пока подключён). */
    @Volatile private var headset: HeadsetSession? = null

    /** Время последней успешной проверки обновлений. */
    @Volatile private var lastCheckMs = 0L

    /** Делиться ли координатой (зеркало настройки shareLocation). */
    @Volatile internal var shareOn = false

    val radio: RadioController = RadioController(
        scope = appScope,
        store = store,
        // Радио слушаем и в фоне.
        shouldListen = { true },
        context = appContext.applicationContext,
        onSms = { src, text -> onIncomingSms(src, text) },
    )

    private val deviceId = run {
        val ssaid = runCatching {
            Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()
        // Falls back to the device model when ANDROID_ID is missing or blank. Devices of the same
        // model then share one id.
        ssaid?.takeIf { it.isNotBlank() } ?: ("dev-" + Build.MODEL)
    }
    val portal = PortalManager(store, radio, appScope, deviceId)
    /** Стрим портала (чат/контакты). */
    val live = LiveStream(store, appScope)
    /** PTT по гарнитуре (BT-SCO + клавиша). */
    val ptt = PttInput(appScope, store, radio) { PttKey.push(appContext); syncHeadset() }

    /** DMR ID -> участник. */
    val membersByDmr = MutableStateFlow<Map<Long, Member>>(emptyMap())

    init {
        // Смена PTT-клавиши или режима обучения → пересобрать гарнитурную сессию.
        appScope.launch {
            combine(store.pttKeyCode, ptt.learn) { code, learning -> code to learning }
                .collect { syncHeadset() }
        }
        // SMS из стрима → уведомление (кроме открытого с этим чатом).
        live.onSms = { src, _, text -> onIncomingSms(src, text) }

        // Живой стрим работает, пока есть вход в портал и пользователь не вышел; при входе — голосовые из ящика портала.
        appScope.launch {
            // The stream runs only with a non-blank token and no user exit, and stops when either
            // changes.
            combine(store.portalToken, store.userExited) { token, userExited -> token.isNotBlank() && !userExited }
                .distinctUntilChanged()
                .collect { active ->
                    if (active) { live.start(); refreshMembers(); appScope.launch { portal.syncVoicemail() } } else live.stop()
                }
        }
    }

    /** Текущий канал (tg + имя). */
    val channel = MutableStateFlow(
        Channel(6, "Основная"))

    /** Последний TG, на который подписались. */
    @Volatile internal var lastSubTg: Int = -1

    init {
        // Восстановить сохранённый канал.
        appScope.launch {
            val tg = store.channelTg.first()
            val name = store.channelName.first()
            // 0 — группа ещё не выбрана: остаётся канал по умолчанию.
            if (tg > 0) channel.value = Channel(tg, name)
        }
        // Настройка «делиться координатой».
        appScope.launch {
            store.shareLocation.distinctUntilChanged().collect { on ->
                shareOn = on
                // A child coroutine, so a slow location lookup does not hold up later setting
                // changes.
                launch { runCatching { updateLocation() } }
            }
        }
        // Проверка обновлений: при неудаче до 4 повторов через 20 с, затем раз в 6 часов.
        appScope.launch {
            // Up to four failures get a 20 s retry (fails 0..3). A fifth failure takes the else
            // branch, which resets the counter and waits 6 h, the same as a success.
            var fails = 0
            while (true) {
                val ok = runCatching { runUpdateCheck() }.getOrDefault(false)
                val wait = if (!ok && fails < 4) {
                    fails++
                    20_000L
                } else {
                    fails = 0
                    6 * 60 * 60_000L
                }
                delay(wait)
            }
        }
        // Координату обновляем каждые 60 с.
        appScope.launch {
            while (true) {
                runCatching { updateLocation() }
                delay(60_000L)
            }
        }
        // После подключения — TX-цель на текущий канал и подписка на его TG.
        appScope.launch {
            // Once per transition into Connected, not on every state emission; TxChannelCollector
            // subscribes when the channel's TG differs from lastSubTg, which a lost connection resets.
            radio.state.map { it is ConnState.Connected }.distinctUntilChanged()
                .onEach { connected -> if (!connected) lastSubTg = -1 }
                .collect(TxChannelCollector(this@AppContainer, this))
        }
        // Переподключение с нарастающей паузой, пока пользователь не вышел.
        appScope.launch {
            // The delay doubles after each non-connected state: 2 s, 4 s, 8 s, 16 s and so on, up
            // to 60 s. It resets to 2 s only once Connected is seen. While the collector sleeps,
            // StateFlow keeps only the latest state, so the state is checked again before reconnecting.
            var backoff = 2000L
            radio.state.collect { st ->
                if (st is ConnState.Connected) {
                    backoff = 2000L
                } else if (!exited) {
                    delay(backoff)
                    backoff = (backoff * 2).coerceAtMost(60_000L)
                    if (radio.state.value !is ConnState.Connected) reconnectLast()
                }
            }
        }
    }

    /** Гарнитурный PTT — только пока не вышли из приложения. */
    internal fun syncHeadset() {
        // The decision is taken and applied on the main looper, so posts from every caller run
        // there in order and the last one sees the latest key and learn state.
        // MediaSession/BT-SCO с главного потока.
        Handler(Looper.getMainLooper()).post {
            val want = ptt.wantsHeadset() && !exited
            if (want && headset == null) {
                // If creating the session throws, headset stays null and the next sync tries
                // again.
                headset = runCatching { HeadsetSession(appContext, ptt) }.getOrNull()
            } else if (!want && headset != null) {
                headset?.release()
                headset = null
            }
        }
    }

    fun refreshMembers() {
        appScope.launch {
            val list = portal.contacts()
            if (list.isNotEmpty())
                // An empty result leaves the old map in place. A member with several DMR ids is
                // keyed under each one, and for duplicate ids the last member wins.
                membersByDmr.value = list.flatMap { m -> m.dmr_ids.map { it to m } }.toMap()
        }
    }

    private fun onIncomingSms(src: Int, text: String) {
        // Чат с этим собеседником открыт на экране — уведомление не нужно.
        if (appForeground && openChatDst == src) return
        appScope.launch {
            // DMR ids arrive as Int but the map is keyed by Long.
            val name = membersByDmr.value[src.toLong()]?.callsign?.takeIf { it.isNotBlank() } ?: "ID $src"
            val unread = runCatching { store.smsUnread.first() }.getOrDefault(0)
            SmsNotifier.notifyIncoming(
                appContext.applicationContext, false, src, name, text,
                System.currentTimeMillis(), unread,
            )
        }
    }

    fun setChannel(ch: Channel) {
        channel.value = ch
        lastSubTg = ch.tg
        appScope.launch {
            store.setChannel(ch.tg, ch.name)
            radio.setTxTarget(group = true, targetId = ch.tg)
            runCatching { radio.subscribeTg(ch.tg) }
        }
    }

    /**
     * Последняя известная координата (GPS или сеть, самая свежая) → радио, пока shareOn.
     */
    fun updateLocation() {
        val app = appContext.applicationContext
        val hasCoarse = ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        // Runs on every 60 s tick, so revoking permission or turning sharing off clears the
        // location within a minute.
        if (!hasCoarse || !shareOn) {
            radio.clearLocation(); return
        }
        val lm = app.getSystemService(LocationManager::class.java) ?: return
        val loc = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .mapNotNull { p -> kotlin.runCatching { lm.getLastKnownLocation(p) }.getOrNull() }
            .maxByOrNull { it.time }
        if (loc != null) radio.setLocation(loc.latitude, loc.longitude)
    }

    /** setShareLocation: если включили — сразу подтянули координату. */
    fun setShareLocation(on: Boolean) {
        appScope.launch {
            store.setShareLocation(on)
            if (on) { updateLocation() } else { radio.clearLocation() }
        }
    }

    /** Радио реально поднято. */
    val hasActiveConnection: Boolean get() = radio.state.value is ConnState.Connected

    /**
     * Следит за подключением радио и поднимает фоновый сервис, пока радио активно.
     */
    fun startConnectionKeeper(app: Context) {
        appScope.launch {
            ConnectionFlow(radio.state)
                .distinctUntilChanged()
                .collect { connected ->
                    if (connected && !exited) MessageService.start(appContext)
                }
        }
    }

    /** Решаем, нужно ли показать баннер ([info] = result check). Учитывает
     *  обязательность, пропуск/отложить конкретного versionCode. */
    internal suspend fun shouldOffer(info: UpdateApi.Info): Boolean {
        // Version code of this build. Anything at or below it is never offered.
        val running = BuildConfig.VERSION_CODE
        if (info.versionCode <= running) return false
        // A mandatory update is offered even if it was skipped or postponed.
        if (info.mandatoryFor(running)) return true
        if (store.updSkipped.first() == info.versionCode) return false
        // A postponement applies only to the exact versionCode it was stored for. A newer code is
        // offered straight away.
        if (store.updLaterCode.first() == info.versionCode) {
            val until = store.updLaterUntil.first()
            if (System.currentTimeMillis() < until) return false
        }
        return true
    }

    private suspend fun runUpdateCheck(): Boolean {
        val info = updateApi.check() ?: return false
        lastCheckMs = System.currentTimeMillis()
        if (shouldOffer(info)) updateInfo.value = info
        return true
    }

    /** Ручная проверка обновления: пишет в updateInfo, если версию стоит предложить. */
    fun checkUpdate() { appScope.launch { runUpdateCheck() } }

    /** Проверка при возврате на передний план — не чаще раза в 30 минут. */
    fun checkUpdateOnForeground() {
        // lastCheckMs changes only on a successful check, so failed checks never throttle this
        // call.
        if (System.currentTimeMillis() - lastCheckMs < 30 * 60_000L) return
        appScope.launch { runUpdateCheck() }
    }

    /** Проверить с явным результатом. Возвращает Info только когда версия
     *  строго новее запущенной. */
    suspend fun checkUpdateNow(): UpdateApi.Info? {
        val info = updateApi.check() ?: return null
        // Unlike shouldOffer, this ignores skip and postpone, so a manual check always shows a
        // newer version.
        if (info.versionCode <= BuildConfig.VERSION_CODE) return null
        updateInfo.value = info
        return info
    }

    /** Пропустить конкретную версию (кнопка на баннере). */
    fun skipUpdate(code: Int) {
        appScope.launch { store.skipUpdate(code) }
        // The banner is hidden at once, without waiting for the store write.
        updateInfo.value = null
    }

    /** Отложить баннер на 24 часа. */
    fun postponeUpdate() {
        // With no banner shown, code 0 is stored as the postponed version.
        val code = updateInfo.value?.versionCode ?: 0
        appScope.launch {
            store.postponeUpdate(code, System.currentTimeMillis() + 24 * 60 * 60_000L)
        }
        updateInfo.value = null
    }

    /** Скачать обновление в cache/update.apk (progress → [updateDl]) и проверить sha256.
     *  Возвращает готовый к установке файл или null (не скачано или не прошло проверку). */
    suspend fun downloadUpdate(): java.io.File? {
        val info = updateInfo.value ?: return null
        val out = java.io.File(appContext.cacheDir, "update.apk")
        // Clears the previous APK before update.apk is overwritten, so a half-written file is
        // never offered for install.
        downloadedApk.value = null
        updateDl.value = UpdateApi.Progress(0, info.size, -1)  // мгновенно UI «0%»
        val ok = updateApi.download(info.url, out) { p ->
            updateDl.value = if (p.total <= 0) p.copy(total = info.size) else p
        }
        if (!ok) { updateDl.value = null; return null }
        // A hash mismatch deletes the file and clears progress, so no install can be offered.
        if (!updateApi.verify(out, info.sha256)) {
            // Хеш не совпал → выкидываем файл, ничего не показываем.
            out.delete()
            updateDl.value = null
            return null
        }
        downloadedApk.value = out
        return out
    }

    /** Передать в системный инсталлятор. */
    fun installUpdate(file: java.io.File) {
        val uri = androidx.core.content.FileProvider.getUriForFile(
            appContext, appContext.packageName + ".fileprovider", file,
        )
        val intent = android.content.Intent(android.content.Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // NEW_TASK is needed because this starts from the application context, not an
            // Activity.
            addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                or android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        appContext.startActivity(intent)
    }

    /** Полное закрытие по кнопке ✕: помечаем пользовательский выход, размыкаем радио,
     *  глушим live-стрим и фоновый сервис. */
    fun shutdown() {
        // Must be set before syncHeadset so it releases the headset, and so the reconnect loop
        // stops retrying.
        exited = true
        syncHeadset()
        appScope.launch {
            runCatching { store.setUserExited(true) }
            // Авто-подключение после выхода — выключено.
            runCatching { store.setAutoReconnect(false) }
            runCatching { radio.disconnect() }
        }
        runCatching { live.stop() }
        runCatching { MessageService.stop(appContext) }
    }

    /** Вернулись в приложение: снимаем пометку выхода, поднимаем слушатель. */
    fun onAppResumed() {
        appForeground = true
        appScope.launch { runCatching { store.setUserExited(false) } }
        // После выхода кнопкой ✕ поднимаем стрим и сервис обратно
        // только если вход уже выполнен (есть portalToken).
        if (exited) {
            exited = false
            appScope.launch {
                if (store.portalToken.first().isNotBlank()) {
                    live.start()
                    MessageService.start(appContext)
                }
            }
        }
    }

    /** Восстановить последнее подключение при включённом авто-реконнекте. */
    suspend fun reconnectLast() {
        if (!store.autoReconnect.first()) return
        val list = store.servers.first(); val sel = store.selectedServerId.first()
        // If the selected server no longer exists, the first one is used. Connecting needs a
        // callsign and a positive DMR id.
        val srv = list.find { it.id == sel } ?: list.firstOrNull()
        if (srv != null && srv.callsign.isNotBlank() && srv.dmrId > 0) radio.connect(srv)
    }
}
