/*
 * Wraps the portal's JSON-over-HTTP endpoints as suspend functions, and each one runs on the IO
 * dispatcher. Every call first builds a configured connection with conn, then writes any request
 * body, then passes the connection to read, which sends the request and returns the status code
 * and body text. Sign-in, registration, recovery and provisioning calls throw PortalError on a
 * non-2xx status and prefer the server's detail text as the message. The listing and lookup calls
 * instead fall back to an empty list, an empty string, false or a default object. All of them
 * share one Json configuration.
 */
package ru.talvalia.app.portal

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Клиент портала (/auth/v1, /app/v1, /pub/v1).
 * JSON; Bearer-токен там, где он передан. Сетевые вызовы выполняются в withContext(IO).
 */
class PortalApi(
    private val baseUrl: String = "https://api.portal.example",
) {
    /**
     * ignoreUnknownKeys lets responses carry fields the models lack. coerceInputValues turns a
     * JSON null for a non-nullable property with a default into that default. encodeDefaults makes
     * request bodies include properties even when they hold their default values.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; coerceInputValues = true }

    private fun conn(path: String, method: String, token: String?): HttpURLConnection =
        (URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 20_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json")
            // A null or blank token sends no Authorization header, which is how the public and
            // sign-in endpoints are called.
            if (!token.isNullOrBlank()) setRequestProperty("Authorization", "Bearer $token")
            // Output is enabled for every non-GET request so callers can write a body.
            // airTranscript and tgStart post without writing one.
            if (method != "GET") doOutput = true
        }

    private fun read(c: HttpURLConnection): Pair<Int, String> {
        // Asking for the response code sends the request, including any body already written to
        // the output stream.
        val code = c.responseCode
        // errorStream can be null for an error status, and the safe call plus orEmpty then yields
        // an empty body. That empty body makes detail return null, so callers use their fallback
        // message.
        val stream = if (code in 200..299) c.inputStream else c.errorStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        // The connection is closed after its single read, so a connection from conn serves exactly
        // one request.
        c.disconnect()
        return code to text
    }

    // --- auth ---

    /** Вход по логину/паролю → JWT. */
    suspend fun login(username: String, password: String): String = withContext(Dispatchers.IO) {
        val c = conn("/auth/v1/login", "POST", null)
        c.outputStream.use { it.write(json.encodeToString(LoginReq.serializer(), LoginReq(username, password)).toByteArray()) }
        val (code, body) = read(c)
        // For a 403 that marks the account as awaiting approval, pending sets the PortalError flag
        // so callers can tell that case from bad credentials.
        if (code !in 200..299) throw PortalError(detail(body) ?: "Ошибка входа ($code)", pending(code, body))
        // access_token is preferred, and the token field is used only when access_token is blank.
        // When both are blank, PortalError("Нет токена") is thrown instead of returning an empty
        // JWT.
        val r = json.decodeFromString<TokenResp>(body)
        (r.access_token.ifBlank { r.token }).ifBlank { throw PortalError("Нет токена") }
    }

    /** Вход по коду устройства: получить код. */
    suspend fun deviceCode(): DeviceCode = withContext(Dispatchers.IO) {
        val c = conn("/auth/device/code", "POST", null)
        // The code request carries an empty JSON object as its body.
        c.outputStream.use { it.write("{}".toByteArray()) }
        val (code, body) = read(c)
        if (code !in 200..299) throw PortalError(detail(body) ?: "Не удалось получить код ($code)")
        json.decodeFromString(body)
    }

    /** Вход по коду устройства: обменять код на токен. */
    suspend fun deviceToken(deviceCode: String): DeviceToken = withContext(Dispatchers.IO) {
        val c = conn("/auth/device/token", "POST", null)
        c.outputStream.use { it.write(json.encodeToString(DeviceTokenReq.serializer(), DeviceTokenReq(deviceCode)).toByteArray()) }
        val (code, body) = read(c)
        if (code !in 200..299) throw PortalError(detail(body) ?: "Ошибка проверки кода ($code)")
        json.decodeFromString(body)
    }

    // --- app API ---

    /** Текущий пользователь. */
    suspend fun me(token: String): PortalUser = withContext(Dispatchers.IO) {
        val (code, body) = read(conn("/auth/v1/me", "GET", token))
        if (code !in 200..299) throw PortalError(detail(body) ?: "Сессия недействительна ($code)")
        json.decodeFromString(body)
    }

    /** Provision устройства по deviceId. */
    suspend fun provision(token: String, deviceId: String = ""): ProvisionResp = withContext(Dispatchers.IO) {
        val c = conn("/app/v1/provision", "POST", token)
        c.outputStream.use { it.write(json.encodeToString(DeviceIdReq.serializer(), DeviceIdReq(deviceId)).toByteArray()) }
        val (code, body) = read(c)
        if (code !in 200..299) throw PortalError(detail(body) ?: "Провижн не удался ($code)")
        json.decodeFromString(body)
    }

    /** Сохранить выбранный ТГ для сканирования. */
    suspend fun setScanTg(token: String, tg: Int): Boolean = withContext(Dispatchers.IO) {
        // runCatching wraps the connection, the write and the read, so network exceptions also
        // turn into false, not only non-2xx codes. tg is written into the body as a bare JSON
        // number.
        runCatching {
            val c = conn("/app/v1/scan-tg", "POST", token)
            c.outputStream.use { it.write("{\"tg\":$tg}".toByteArray()) }
            val (code, _) = read(c); code in 200..299
        }.getOrDefault(false)
    }

    /** Хотспоты своего аккаунта (/hotspots?mine=true → {"hotspots":[...]}). */
    suspend fun hotspots(token: String): List<Hotspot> = withContext(Dispatchers.IO) {
        val (code, body) = read(conn("/hotspots?mine=true", "GET", token))
        // Only the status check and decoding are soft here. read runs outside runCatching, so an
        // IO exception still propagates to the caller.
        if (code !in 200..299) return@withContext emptyList()
        runCatching { json.decodeFromString<HotspotList>(body).hotspots }.getOrDefault(emptyList())
    }

    /** Данные карты (GET /app/v1/live/map). */
    suspend fun map(token: String): MapData = withContext(Dispatchers.IO) {
        val (code, body) = read(conn("/app/v1/live/map", "GET", token))
        if (code !in 200..299) return@withContext MapData()
        runCatching { json.decodeFromString<MapData>(body) }.getOrDefault(MapData())
    }

    /** Активные тревоги по регионам. */
    suspend fun alertsActive(token: String): List<AlertRegion> = withContext(Dispatchers.IO) {
        val (code, body) = read(conn("/app/v1/live/alerts-active", "GET", token))
        if (code !in 200..299) return@withContext emptyList()
        runCatching { json.decodeFromString<AlertsActiveResp>(body).alerts }.getOrDefault(emptyList())
    }

    /** Сообщения с сервера (до 200). */
    suspend fun messages(token: String): List<SrvMessage> = withContext(Dispatchers.IO) {
        val (code, body) = read(conn("/app/v1/messages?limit=200", "GET", token))
        if (code !in 200..299) return@withContext emptyList()
        runCatching { json.decodeFromString<MessagesResp>(body).messages }.getOrDefault(emptyList())
    }

    /** Последние записи эфира. */
    suspend fun airRecent(token: String, limit: Int = 60): List<AirRec> = withContext(Dispatchers.IO) {
        val (code, body) = read(conn("/app/v1/air/recent?limit=$limit", "GET", token))
        if (code !in 200..299) return@withContext emptyList()
        runCatching { json.decodeFromString<AirRecResp>(body).air }.getOrDefault(emptyList())
    }

    /** Транскрипт одной записи (POST без тела). */
    suspend fun airTranscript(token: String, id: Long): String = withContext(Dispatchers.IO) {
        // The record id goes into the path, and the POST is sent without writing a body. Any
        // failure status or undecodable reply yields an empty transcript.
        val (code, body) = read(conn("/app/v1/air/$id/transcript", "POST", token))
        if (code !in 200..299) return@withContext ""
        runCatching { json.decodeFromString<AirTr>(body).transcript }.getOrDefault("")
    }

    /** Регистрация → JWT. */
    suspend fun register(req: RegisterReq): String = withContext(Dispatchers.IO) {
        val c = conn("/auth/v1/register", "POST", null)
        c.outputStream.use { it.write(json.encodeToString(RegisterReq.serializer(), req).toByteArray()) }
        val (code, body) = read(c)
        if (code !in 200..299) throw PortalError(detail(body) ?: "Ошибка регистрации ($code)", pending(code, body))
        // Registration reads the token from the jwt field, unlike login, which reads access_token
        // or token.
        json.decodeFromString<AuthResp>(body).jwt.ifBlank { throw PortalError("Нет токена") }
    }

    /**
     * The phone is escaped through jstr before it is spliced into the raw JSON body, and postOk
     * throws on failure.
     */
    suspend fun smsSend(phone: String): Unit =
        postOk("/auth/v1/sms/send", "{\"phone\":${jstr(phone)}}", "Не удалось отправить код")
    suspend fun smsVerify(phone: String, code: String): Unit =
        postOk("/auth/v1/sms/verify", "{\"phone\":${jstr(phone)},\"code\":${jstr(code)}}", "Неверный код")

    suspend fun tgStart(): TgStart = withContext(Dispatchers.IO) {
        val (code, body) = read(conn("/auth/v1/tg/start", "POST", null))
        if (code !in 200..299) throw PortalError(detail(body) ?: "Telegram недоступен ($code)")
        json.decodeFromString(body)
    }
    suspend fun tgStatus(token: String): TgStatus = withContext(Dispatchers.IO) {
        // This call sends no Authorization header, because the token travels in the query string.
        // Any non-2xx status or undecodable body is reported as status "expired".
        val (code, body) = read(conn("/auth/v1/tg/status?token=$token", "GET", null))
        if (code !in 200..299) return@withContext TgStatus("expired")
        runCatching { json.decodeFromString<TgStatus>(body) }.getOrDefault(TgStatus("expired"))
    }

    suspend fun recoverOptions(login: String): List<RecoverMethod> = withContext(Dispatchers.IO) {
        val c = conn("/auth/v1/recover/options", "POST", null)
        c.outputStream.use { it.write("{\"login\":${jstr(login)}}".toByteArray()) }
        val (code, body) = read(c)
        if (code !in 200..299) throw PortalError(detail(body) ?: "Ошибка ($code)")
        json.decodeFromString<RecoverOptionsResp>(body).methods
    }
    suspend fun recoverSend(login: String, method: String): Unit =
        postOk("/auth/v1/recover/send", "{\"login\":${jstr(login)},\"method\":${jstr(method)}}", "Не удалось отправить код")
    /**
     * The status variable is named http because the parameter code already holds the confirmation
     * code.
     */
    suspend fun recoverConfirm(login: String, code: String, password: String): String = withContext(Dispatchers.IO) {
        val c = conn("/auth/v1/recover/confirm", "POST", null)
        c.outputStream.use {
            it.write("{\"login\":${jstr(login)},\"code\":${jstr(code)},\"password\":${jstr(password)}}".toByteArray())
        }
        val (http, body) = read(c)
        if (http !in 200..299) throw PortalError(detail(body) ?: "Ошибка ($http)")
        json.decodeFromString<AuthResp>(body).jwt.ifBlank { throw PortalError("Нет токена") }
    }

    /**
     * JsonPrimitive renders a quoted, escaped JSON string, so an input of a"b becomes "a\"b". This
     * keeps the hand-built request bodies valid JSON.
     */
    private fun jstr(s: String): String =
        JsonPrimitive(s).toString() // экранирование спецсимволов

    /**
     * Serves simple POSTs whose success body is ignored. A non-2xx status throws with the server
     * detail, or with errFallback followed by the code, for example "Неверный код (400)".
     */
    private suspend fun postOk(path: String, bodyStr: String, errFallback: String): Unit = withContext(Dispatchers.IO) {
        val c = conn(path, "POST", null)
        c.outputStream.use { it.write(bodyStr.toByteArray()) }
        val (code, body) = read(c)
        if (code !in 200..299) throw PortalError(detail(body) ?: "$errFallback ($code)")
    }

    suspend fun pubConfig(): PubConfig = withContext(Dispatchers.IO) {
        val (code, body) = read(conn("/pub/v1/config", "GET", null))
        if (code !in 200..299) return@withContext PubConfig()
        runCatching { json.decodeFromString<PubConfig>(body) }.getOrDefault(PubConfig())
    }
    suspend fun countries(): List<Country> = withContext(Dispatchers.IO) {
        val (code, body) = read(conn("/pub/v1/geo/countries", "GET", null))
        if (code !in 200..299) return@withContext emptyList()
        runCatching { json.decodeFromString<CountriesResp>(body).countries }.getOrDefault(emptyList())
    }
    suspend fun cities(countryCode: String): List<String> = withContext(Dispatchers.IO) {
        val (code, body) = read(conn("/pub/v1/geo/cities/$countryCode", "GET", null))
        if (code !in 200..299) return@withContext emptyList()
        runCatching { json.decodeFromString<CitiesResp>(body).cities }.getOrDefault(emptyList())
    }

    /** Вспомогательный GET-список с предсказуемым fail-soft при ошибке/битом теле → emptyList. */
    private suspend inline fun <reified T> getList(path: String, token: String): List<T> =
        withContext(Dispatchers.IO) {
            // Because the function is inline with a reified T, each caller gets a serializer for
            // its own element type. The body must be a top-level JSON array, and an object wrapper
            // fails to decode and yields an empty list.
            val (code, body) = read(conn(path, "GET", token))
            if (code !in 200..299) return@withContext emptyList<T>()
            runCatching { json.decodeFromString<List<T>>(body) }.getOrDefault(emptyList())
        }

    // --- списки аккаунта ---

    /** Список ТГ аккаунта (GET /app/v1/talkgroups → JSON-массив). Ошибка → пустой список (fail-soft). */
    suspend fun talkgroups(token: String): List<Talkgroup> = getList("/app/v1/talkgroups", token)

    /** Абоненты (GET /app/v1/members → JSON-массив). */
    suspend fun members(token: String): List<Member> = getList("/app/v1/members", token)

    /** Последние услышанные (GET /app/v1/lastheard → JSON-массив). */
    suspend fun lastheard(token: String): List<LastHeard> = getList("/app/v1/lastheard", token)

    // --- helpers ---

    private fun detail(body: String): String? = runCatching {
        // Returns null when the body is not a JSON object, has no detail key, or detail is not a
        // string primitive. That null is what makes the callers use their own fallback text.
        json.parseToJsonElement(body).jsonObject["detail"]?.jsonPrimitive?.contentOrNull
    }.getOrNull()

    /** Аккаунт не одобрен (ответ 403): флаг pending_approval или маркер «одобрени» в detail. */
    private fun pending(code: Int, body: String): Boolean {
        // Only a 403 can signal a pending account, and every other status returns false without
        // parsing.
        if (code != 403) return false
        return runCatching {
            val o = json.parseToJsonElement(body).jsonObject
            // Either a pending_approval value of true or a detail containing the substring
            // "одобрени" counts. So {"detail":"ожидает одобрения"} on a 403 returns true, while a
            // non-JSON body returns false through getOrDefault.
            o["pending_approval"]?.jsonPrimitive?.booleanOrNull == true ||
                o["detail"]?.jsonPrimitive?.contentOrNull?.contains("одобрени") == true
        }.getOrDefault(false)
    }
}
