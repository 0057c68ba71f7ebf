package ru.talvalia.app.portal

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import ru.talvalia.app.data.AppStore
import ru.talvalia.app.data.Server
import ru.talvalia.app.data.ServerType
import ru.talvalia.app.data.SmsLogEntry
import ru.talvalia.app.protocol.RadioController
import ru.talvalia.app.ui.tgLogos

// Сессия портала: вход/регистрация, профиль, бутстрап подключения
// (provision → talvalia-сервер типа HBLINK → коннект) и данные для вкладок.
// Гейт приложения — наличие сохранённого токена портала.
class PortalManager(
    internal val store: AppStore,
    private val radio: RadioController,
    private val scope: CoroutineScope,
    /** Идентификатор устройства, передаётся порталу при provision. */
    private val deviceId: String = ""
) {
    internal val api = PortalApi()
    /**
     * ignoreUnknownKeys lets a cached profile with extra fields still decode. If decoding fails,
     * user yields null.
     */
    internal val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /** Гейт: есть ли сохранённый токен портала. */
    val signedIn: Flow<Boolean> = store.portalToken.map { it.isNotBlank() }
    /** Кэш сохранённого профиля. */
    val user: Flow<PortalUser?> = store.portalUser.map { s ->
        if (s.isBlank()) null else runCatching { json.decodeFromString(PortalUser.serializer(), s) }.getOrNull()
    }

    init {
        // Статический TG, выбранный сканированием на рации, передаём порталу.
        radio.setOnScanStatic { tg ->
            // The token is read when the scan event fires. With no token the event is skipped,
            // and portal errors are ignored.
            scope.launch { PortalScanTgBlock(this@PortalManager, tg).execute() }
        }
    }

    /**
     * The login is trimmed but the password is not, so whitespace in the password counts.
     */
    suspend fun signIn(login: String, password: String) = completeAuth(api.login(login.trim(), password))

    suspend fun register(req: RegisterReq) = completeAuth(api.register(req))

    /** Восстановление пароля: сброс по коду. После успеха — сразу залогинены
     *  (тот же поток «токен → профиль → бутстрап-коннект», что signIn). */
    suspend fun recoverConfirm(login: String, code: String, password: String) =
        completeAuth(api.recoverConfirm(login.trim(), code.trim(), password))

    private suspend fun completeAuth(token: String) {
        // The profile is fetched before anything is stored, so if me fails the exception reaches
        // the caller and no token is saved.
        val user = api.me(token)
        // Сохраняем токен+профиль сразу, а само подключение
        // (запрос бутстрапа у портала + рукопожатие) ведём в фоне, не задерживая вход.
        // NonCancellable: the stored token takes the sign-in screen away, and with it the caller's scope.
        withContext(NonCancellable) {
            store.setPortal(token, json.encodeToString(PortalUser.serializer(), user))
            // This runs detached, so sign-in returns before the connection exists; a provision or
            // connect failure is only logged, as in resume.
            scope.launch { CompleteAuthBlock(this@PortalManager, token, user).execute() }
        }
    }

    // ── Хелперы регистрации (публичные страны/города + код из СМС) ─────────
    suspend fun pubConfig(): PubConfig = runCatching { api.pubConfig() }.getOrDefault(PubConfig())
    /**
     * A network failure gives the same empty list as a real empty catalog.
     */
    suspend fun countries(): List<Country> = runCatching { api.countries() }.getOrDefault(emptyList())
    suspend fun cities(code: String): List<String> = runCatching { api.cities(code) }.getOrDefault(emptyList())
    /** Отправить код подтверждения телефона. */
    suspend fun smsSend(phone: String) {
        // Not wrapped in runCatching, so send errors reach the caller, unlike the catalog helpers
        // above.
        api.smsSend(phone)
    }
    /** Проверить код из СМС. */
    suspend fun smsVerify(phone: String, code: String) {
        api.smsVerify(phone, code)
    }

    // ── Онбординг без email ────────────────────────────────────────────────
    /** Способы восстановления доступа по логину. */
    suspend fun recoverOptions(login: String): List<RecoverMethod> =
        api.recoverOptions(login.trim())
    /** Отправка кода выбранным способом. */
    suspend fun recoverSend(login: String, method: String) {
        api.recoverSend(login.trim(), method)
    }

    /** Старт привязки через Telegram-бота портала. */
    suspend fun tgStart(): TgStart = api.tgStart()
    /** Поллинг статуса привязки (см. [tgReady]). */
    suspend fun tgStatus(token: String): TgStatus = api.tgStatus(token)

    /** Вход кодом с другого устройства: код → подтверждение → токен. */
    suspend fun deviceCode(): DeviceCode = api.deviceCode()
    /** true — вошли, false — ещё ждём; иной статус — код истёк. */
    suspend fun devicePoll(deviceCode: String): Boolean {
        // Any status other than "ok" or "pending" ends polling with an exception.
        val r = api.deviceToken(deviceCode)
        return when (r.status) {
            "ok" -> {
                // The token comes from access_token, or from token when access_token is blank.
                val jwt = r.access_token.ifBlank { r.token }
                completeAuth(jwt)
                true
            }
            "pending" -> false
            else -> throw PortalError("Код истёк, получите новый")
        }
    }
    /** Telegram уже привязан → ставим токен, идём в приложение. */
    suspend fun tgReady(status: TgStatus) = completeAuth(status.jwt)

    /** Голосовые из ящика портала (kind=voice) → кэш [AppStore.mergeVoicemail].
     *  Без токена — пропускаем; при ошибке сети сливается пустой список. */
    suspend fun syncVoicemail() {
        val token = store.portalToken.first().takeIf { it.isNotBlank() } ?: return
        // Only entries of kind "voice" are kept. Other message kinds are never merged here.
        val remote = runCatching { api.messages(token) }.getOrDefault(emptyList()).filter { it.kind == "voice" }
        // The incoming and unread flags are passed negated. A missing duration becomes 0.
        store.mergeVoicemail(remote.map { m ->
            SmsLogEntry(
                m.ts,
                "",
                m.peer,
                m.transcript.orEmpty(),
                !m.incoming,
                null,
                m.is_group,
                m.src_id,
                !m.unread,
                "sent",
                "voice",
                m.id,
                m.transcript,
                m.duration_s ?: 0,
            )
        })
    }

    /** Возобновление сессии при запуске: есть сохранённый токен → освежаем профиль
     *  («me»), переписываем параметры хотспота свежим бутстрапом и (ре)коннектим портал-режим. */
    suspend fun resume() {
        val token = store.portalToken.first().takeIf { it.isNotBlank() } ?: return
        val user = runCatching { api.me(token) }.getOrNull()
        if (user == null) {
            // Офлайн или токен протух — ничего не переписываем, остаёмся с кэшем.
            Log.w(TAG, "resume: токен недействителен/нет сети — коннект пропущен")
            return
        }
        // The profile cache is refreshed before provisioning, so a later provision failure still
        // leaves the fresh profile stored.
        store.setPortal(token, json.encodeToString(PortalUser.serializer(), user))
        // Провижн и коннект; ошибку только логируем.
        runCatching { provisionAndConnect(token, user) }
            .onFailure { e -> Log.e(TAG, "resume: провижн/коннект не удался: ${e.message}", e) }
    }

    // Достать bootstrap портала, записать его в talvalia-сервер и подключиться.
    internal suspend fun provisionAndConnect(token: String, u: PortalUser) {
        Log.i(TAG, "provision: запрашиваю параметры хотспота у портала…")
        val resp = api.provision(token, deviceId)
        Log.i(TAG, "provision OK: host=${resp.host}:${resp.port} peer_id=${resp.peer_id} " +
            "dmr_id=${resp.dmr_id} essid=${resp.essid} secret=${if (resp.secret.isNotBlank()) "есть" else "ПУСТО"}")
        // Слот вне 1..2 → 2, цветовой код вне 0..15 → 1.
        val srv = Server(
            "talvalia-master",
            "TalvaLia",
            ServerType.HBLINK,
            resp.host,
            resp.port,
            resp.callsign ?: u.callsign ?: u.username,
            resp.dmr_id.toInt(),
            resp.secret,
            6,
            slot = if (resp.slot in 1..2) resp.slot else 2,
            colorCode = if (resp.color_code in 0..15) resp.color_code else 1,
            essid = resp.essid,
            portal = true,
            dmrIdOverride = 0,
        )
        // This replaces the whole server list with this one entry, then selects it. Any user-added
        // servers are lost.
        store.saveServers(listOf(srv))
        store.setSelectedServer(srv.id)
        store.setAutoReconnect(true)
        // Рвём текущее подключение перед коннектом к серверу портала.
        runCatching { radio.disconnect() }
        Log.i(TAG, "connect: старт Homebrew-логина к ${srv.host}:${srv.port} как " +
            "${srv.dmrId}*100+${srv.essid}")
        // Not wrapped, so a connect failure propagates: resume and CompleteAuthBlock log it.
        radio.connect(srv)
    }

    // ── Данные для вкладок ────────────────────────────────────────────────
    private suspend fun tok() = store.portalToken.first().takeIf { it.isNotBlank() }
    suspend fun channels(): List<Talkgroup> {
        val tgs = tok()?.let { runCatching { api.talkgroups(it) }.getOrDefault(emptyList()) } ?: emptyList()
        // Номер TG → logo_updated_at для значков каналов.
        tgs.forEach { t -> t.logo_updated_at?.let { tgLogos[t.number] = it } }
        return tgs
    }
    /** Абоненты потоком: один запрос портала на каждый сбор. */
    val contacts: Flow<List<Member>> = flow { emit(contacts()) }
    suspend fun contacts(): List<Member> = tok()?.let { runCatching { api.members(it) }.getOrDefault(emptyList()) } ?: emptyList()
    suspend fun recents(): List<LastHeard> = tok()?.let { runCatching { api.lastheard(it) }.getOrDefault(emptyList()) } ?: emptyList()
    suspend fun hotspots(): List<Hotspot> = tok()?.let { runCatching { api.hotspots(it) }.getOrDefault(emptyList()) } ?: emptyList()
    /** Недавние записи эфира. */
    suspend fun airRecent(): List<AirRec> = tok()?.let { runCatching { api.airRecent(it) }.getOrDefault(emptyList()) } ?: emptyList()
    /**
     * A failed request or a null transcript both give an empty string.
     */
    suspend fun airTranscript(id: Long): String =
        tok()?.let { runCatching { api.airTranscript(it, id) }.getOrNull().orEmpty() } ?: ""
    suspend fun map(): MapData = tok()?.let { runCatching { api.map(it) }.getOrDefault(MapData()) } ?: MapData()
    /** Активные тревоги по регионам. */
    suspend fun alertsActive(): List<AlertRegion> = tok()?.let { runCatching { api.alertsActive(it) }.getOrDefault(emptyList()) } ?: emptyList()

    /** Выход: чистим данные портала и список серверов, рвём активное подключение. */
    suspend fun signOut() = scope.launch {
        // The token is cleared first, which flips signedIn to false and takes the caller's screen
        // (and its scope) away; the rest runs on the manager's scope, off the main thread.
        store.clearPortal()
        // The next account must not see this one's threads and voice messages.
        store.clearSmsLog()
        store.saveServers(emptyList())
        runCatching { radio.disconnect() }
    }.join()

    private companion object {
        const val TAG = "TalvaLia"
    }
}
