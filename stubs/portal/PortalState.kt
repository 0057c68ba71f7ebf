// Stand-in for the portal's server side behind https://api.portal.example (/auth/v1, /auth/device, /app/v1,
// /hotspots, /pub/v1), written from PortalApi's calls: accounts, bearer tokens, SMS and recovery codes,
// Telegram links, device codes, provisioning and the tab data, seeded from stubs/portal/seed.json.
package stubs.portal

import java.security.SecureRandom
import java.time.Instant
import kotlinx.serialization.json.*

class Resp(val code: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8")

internal fun jsonResp(e: JsonElement, code: Int = 200) = Resp(code, e.toString().toByteArray())
internal fun err(code: Int, detail: String, pending: Boolean = false) = jsonResp(buildJsonObject {
    put("detail", detail); if (pending) put("pending_approval", true)
}, code)
internal fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull
internal fun JsonObject.long(k: String) = (this[k] as? JsonPrimitive)?.longOrNull
internal fun JsonObject.int(k: String) = (this[k] as? JsonPrimitive)?.intOrNull
internal fun JsonObject.bool(k: String) = (this[k] as? JsonPrimitive)?.booleanOrNull
internal fun JsonObject.dbl(k: String) = (this[k] as? JsonPrimitive)?.doubleOrNull
internal fun JsonObject.arr(k: String) = (this[k] as? JsonArray)?.map { it.jsonObject }.orEmpty()
internal fun parseObj(s: String) = runCatching { Json.parseToJsonElement(s).jsonObject }.getOrElse { JsonObject(emptyMap()) }

private val started = System.currentTimeMillis()
/** Seed times are given as "ago_min" (minutes before the stub started). */
internal fun ago(o: JsonObject) = started - (o.long("ago_min") ?: 0) * 60_000

class Account(o: JsonObject) {
    val id = o.int("id") ?: 0
    val username = o.str("username")!!
    var password = o.str("password")!!
    val callsign = o.str("callsign") ?: username.uppercase()
    val name = o.str("name")
    val dmrId = o.long("dmr_id") ?: 0
    val essid = o.int("essid") ?: 1
    val secret = o.str("secret").orEmpty()
    val role = o.str("role") ?: "operator"
    var approved = o.bool("approved") ?: true
    val phone = o.str("phone")?.let(::digits)
    val email = o.str("email")
    var tgId = o.long("tg_id")
    var tgUsername = o.str("tg_username")
    val location = o.str("location")
    val avatarColor = o.str("avatar_color")
    val avatarUpdatedAt = o.str("avatar_updated_at")
    var online = o.bool("online") ?: false
    var lastSeenMs: Long? = if (o.containsKey("ago_min")) ago(o) else null
    val lat = o.dbl("lat")
    val lon = o.dbl("lon")

    fun user() = buildJsonObject {
        put("id", id); put("username", username); put("callsign", callsign); put("name", name)
        put("dmr_id", dmrId); put("role", role); put("avatar_updated_at", avatarUpdatedAt); put("avatar_color", avatarColor)
    }
    fun member() = buildJsonObject {
        put("id", id); put("callsign", callsign); put("name", name); put("location", location)
        put("avatar_color", avatarColor); put("role", role); putJsonArray("dmr_ids") { add(dmrId) }
        put("online", online); put("avatar_updated_at", avatarUpdatedAt); put("last_seen_ms", if (online) null else lastSeenMs)
    }
}

internal fun digits(s: String) = s.filter { it.isDigit() }

class PortalState(seed: JsonObject, private val masterHost: String, private val masterPort: Int) {
    private val rnd = SecureRandom()
    val accounts = seed.arr("accounts").map(::Account).toMutableList()
    private val network = seed["network"]?.jsonObject ?: JsonObject(emptyMap())
    private val pub = seed["pub"]?.jsonObject ?: JsonObject(emptyMap())
    /** Whether new registrations are approved at once (else they answer 403 pending_approval). */
    @Volatile var registerApproved = seed.bool("register_approved") ?: false
    private val tgBot = seed.str("tg_bot") ?: "portal_bot"
    private val deviceInterval = seed.int("device_interval") ?: 3
    private val talkgroups = seed.arr("talkgroups")
    private val lastheard = seed.arr("lastheard")
    private val hotspots = seed.arr("hotspots")
    private val alerts = seed.arr("alerts")
    private val messages = seed.arr("messages")
    private val air = seed.arr("air")
    private val countries = seed.arr("countries")

    private val tokens = HashMap<String, Account>()
    private val smsCodes = HashMap<String, String>()
    private val verifiedPhones = HashSet<String>()
    private val recoverCodes = HashMap<String, String>()
    private val transcribed = HashSet<Long>()
    private val heard = HashSet<Long>()

    class TgLink(val created: Long) { var tgId: Long? = null; var tgUsername: String? = null; var tgName: String? = null; var token: String? = null }
    private val tgLinks = HashMap<String, TgLink>()
    class DeviceReq(val deviceCode: String, val userCode: String, val created: Long) { var account: Account? = null }
    private val devices = HashMap<String, DeviceReq>()

    @Volatile var scanTg: Int? = null; private set
    @Volatile var provisioned = 0; private set
    @Volatile var lastDeviceId: String? = null; private set
    @Volatile var lastTgToken: String? = null; private set
    @Volatile var lastUserCode: String? = null; private set

    @Synchronized fun smsCode(phone: String): String? = smsCodes[digits(phone)]
    @Synchronized fun recoverCode(login: String): String? = find(login)?.let { recoverCodes[it.username] }
    @Synchronized fun codes() = buildJsonObject {
        putJsonObject("sms") { smsCodes.forEach { (k, v) -> put(k, v) } }
        putJsonObject("recover") { recoverCodes.forEach { (k, v) -> put(k, v) } }
    }
    /** An avatar exists for accounts that have set one, a logo for talkgroups that have one. */
    @Synchronized fun hasImage(avatar: Boolean, n: Int) = if (avatar) accounts.any { it.id == n && it.avatarUpdatedAt != null }
        else talkgroups.any { it.int("number") == n && it.str("logo_updated_at") != null }
    /** peer id (dmr_id*100+essid) → secret, for the master stand-in. */
    @Synchronized fun peerSecrets(): Map<Long, String> = accounts.associate { it.dmrId * 100 + it.essid to it.secret }

    private fun hex(n: Int) = ByteArray(n).also(rnd::nextBytes).joinToString("") { "%02x".format(it) }
    private fun code6() = "%06d".format(rnd.nextInt(1_000_000))
    private fun find(login: String) = login.trim().let { l ->
        accounts.firstOrNull { it.username.equals(l, true) || it.callsign.equals(l, true) }
    }
    private fun byDmr(id: Long) = accounts.firstOrNull { it.dmrId == id }
    private fun issue(a: Account) = hex(24).also { tokens[it] = a }
    private fun authResp(a: Account) = jsonResp(buildJsonObject {
        put("access_token", issue(a)); put("token_type", "bearer"); put("user", a.user())
    })
    private fun pendingResp() = err(403, "Аккаунт ожидает одобрения администратора", true)
    private val ok = jsonResp(buildJsonObject { put("ok", true) })
    private fun log(s: String) = println("[portal] $s")

    // --- stub-side confirmations (Telegram bot, second device, admin) ---

    @Synchronized fun confirmTelegram(token: String, tgId: Long, username: String? = null, name: String? = null): Boolean {
        val l = tgLinks[token] ?: return false
        l.tgId = tgId; l.tgUsername = username; l.tgName = name
        return true
    }
    @Synchronized fun confirmDevice(userCode: String, login: String): Boolean {
        val d = devices.values.firstOrNull { it.userCode.equals(userCode.trim(), true) } ?: return false
        d.account = find(login)?.takeIf { it.approved } ?: return false
        return true
    }
    @Synchronized fun approve(login: String): Boolean = find(login)?.let { it.approved = true; true } ?: false

    @Synchronized fun accountFor(token: String?): Account? = token?.let { tokens[it] }

    /** Answers a portal call, or null when the path is not the portal's. */
    @Synchronized fun handle(method: String, path: String, q: Map<String, String>, body: String, bearer: String?): Resp? {
        val b = parseObj(body)
        when ("$method $path") {
            "POST /auth/v1/login" -> {
                val a = find(b.str("username").orEmpty())
                if (a == null || a.password != b.str("password")) return err(401, "Неверный логин или пароль")
                return if (a.approved) authResp(a) else pendingResp()
            }
            "POST /auth/v1/register" -> return register(b)
            "POST /auth/v1/sms/send" -> {
                if (pub.bool("sms_available") == false) return err(503, "СМС сейчас недоступны")
                val phone = digits(b.str("phone").orEmpty())
                if (phone.length !in 10..15) return err(422, "Неверный номер телефона")
                val c = code6(); smsCodes[phone] = c
                log("SMS to +$phone: код $c")
                return ok
            }
            "POST /auth/v1/sms/verify" -> {
                val phone = digits(b.str("phone").orEmpty())
                if (smsCodes[phone] == null || smsCodes[phone] != b.str("code")?.trim()) return err(400, "Неверный код")
                smsCodes.remove(phone); verifiedPhones += phone
                return ok
            }
            "POST /auth/v1/tg/start" -> {
                val t = hex(12); tgLinks[t] = TgLink(System.currentTimeMillis()); lastTgToken = t
                log("Telegram link token $t")
                return jsonResp(buildJsonObject {
                    put("token", t); put("bot", tgBot)
                    put("app_link", "tg://resolve?domain=$tgBot&start=$t"); put("deep_link", "https://t.me/$tgBot?start=$t")
                })
            }
            "GET /auth/v1/tg/status" -> return tgStatus(q["token"].orEmpty())
            "POST /auth/device/code" -> {
                val uc = (1..8).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[rnd.nextInt(32)] }.joinToString("").chunked(4).joinToString("-")
                val d = DeviceReq(hex(16), uc, System.currentTimeMillis()); devices[d.deviceCode] = d; lastUserCode = uc
                log("device code $uc")
                return jsonResp(buildJsonObject {
                    put("device_code", d.deviceCode); put("user_code", uc); put("verify_url", "https://api.portal.example/device")
                    put("interval", deviceInterval); put("expires_in", 600)
                })
            }
            "POST /auth/device/token" -> {
                val d = devices[b.str("device_code")] ?: return err(404, "Неизвестный код устройства")
                val a = d.account
                val st = when {
                    a != null -> "ok"
                    System.currentTimeMillis() - d.created > 600_000 -> "expired"
                    else -> "pending"
                }
                if (st != "pending") devices.remove(d.deviceCode)
                return jsonResp(buildJsonObject { put("status", st); if (a != null) put("access_token", issue(a)) })
            }
            "POST /auth/v1/recover/options" -> {
                val a = find(b.str("login").orEmpty()) ?: return err(404, "Пользователь не найден")
                return jsonResp(buildJsonObject {
                    putJsonArray("methods") { recoverMethods(a).forEach { (m, h) -> addJsonObject { put("method", m); put("hint", h) } } }
                })
            }
            "POST /auth/v1/recover/send" -> {
                val a = find(b.str("login").orEmpty()) ?: return err(404, "Пользователь не найден")
                val m = b.str("method")
                if (recoverMethods(a).none { it.first == m }) return err(400, "Способ восстановления недоступен")
                val c = code6(); recoverCodes[a.username] = c
                log("recovery code for ${a.username} via $m: $c")
                return ok
            }
            "POST /auth/v1/recover/confirm" -> {
                val a = find(b.str("login").orEmpty()) ?: return err(404, "Пользователь не найден")
                if (recoverCodes[a.username] == null || recoverCodes[a.username] != b.str("code")?.trim()) return err(400, "Неверный код")
                val p = b.str("password").orEmpty()
                if (p.length < 6) return err(422, "Пароль слишком короткий (не меньше 6 символов)")
                a.password = p; recoverCodes.remove(a.username)
                return if (a.approved) authResp(a) else pendingResp()
            }
            "GET /pub/v1/config" -> return jsonResp(buildJsonObject {
                put("reg_phone_verify", pub.bool("reg_phone_verify") ?: true); put("sms_available", pub.bool("sms_available") ?: true)
            })
            "GET /pub/v1/geo/countries" -> return jsonResp(buildJsonObject {
                put("countries", JsonArray(countries.map { JsonObject(it - "cities") }))
            })
        }
        if (method == "GET" && path.startsWith("/pub/v1/geo/cities/")) {
            val c = countries.firstOrNull { it.str("code").equals(path.substringAfterLast('/'), true) } ?: return err(404, "Страна не найдена")
            return jsonResp(buildJsonObject { put("cities", c["cities"] ?: JsonArray(emptyList())) })
        }
        if (!path.startsWith("/app/v1/") && path != "/hotspots" && path != "/auth/v1/me") return null
        val me = accountFor(bearer) ?: return err(401, "Требуется вход")
        return app(method, path, q, b, me)
    }

    private fun recoverMethods(a: Account) = listOfNotNull(
        a.phone?.let { "sms" to "+${it.take(1)} *** ***-${it.takeLast(4).chunked(2).joinToString("-")}" },
        a.tgId?.let { "telegram" to "Telegram ${a.tgUsername?.let { "@$it" } ?: ""}".trim() },
        a.email?.let { "email" to "${it.take(2)}***@${it.substringAfter('@')}" },
    )

    private fun register(b: JsonObject): Resp {
        val username = b.str("username").orEmpty().trim()
        val callsign = b.str("callsign").orEmpty().trim().uppercase()
        if (username.isEmpty() || callsign.isEmpty()) return err(422, "Укажите логин и позывной")
        if (b.str("password").orEmpty().length < 6) return err(422, "Пароль слишком короткий (не меньше 6 символов)")
        if (find(username) != null || find(callsign) != null) return err(409, "Логин или позывной уже заняты")
        val phone = digits(b.str("phone").orEmpty())
        val link = b.str("tg_token")?.takeIf { it.isNotBlank() }?.let { tgLinks[it] }
        if (b.str("tg_token").orEmpty().isNotBlank() && link?.tgId == null) return err(400, "Telegram не подтверждён")
        if (pub.bool("reg_phone_verify") != false && link == null && phone !in verifiedPhones) return err(400, "Телефон не подтверждён")
        val a = Account(buildJsonObject {
            put("id", accounts.maxOf { it.id } + 1); put("username", username); put("password", b.str("password"))
            put("callsign", callsign); put("name", b.str("name")); put("dmr_id", accounts.maxOf { it.dmrId } + 1)
            put("secret", hex(8)); put("approved", registerApproved); put("phone", phone.ifEmpty { null })
            put("email", b.str("email")?.ifBlank { null }); put("tg_id", link?.tgId); put("tg_username", link?.tgUsername)
            put("location", listOf(b.str("city"), b.str("country_code")).filter { !it.isNullOrBlank() }.joinToString(", "))
        })
        accounts += a; verifiedPhones -= phone
        // A link token is used up by the account it made.
        if (link != null) tgLinks.remove(b.str("tg_token"))
        log("registered ${a.username} (${a.callsign}, DMR ${a.dmrId}) approved=${a.approved}")
        return if (a.approved) authResp(a) else err(403, "Заявка принята и ожидает одобрения администратора", true)
    }

    private fun tgStatus(token: String): Resp {
        val l = tgLinks[token] ?: return err(404, "Неизвестный токен")
        val tgId = l.tgId
        if (tgId == null) {
            val expired = System.currentTimeMillis() - l.created > 600_000
            return jsonResp(buildJsonObject { put("status", if (expired) "expired" else "pending") })
        }
        val a = accounts.firstOrNull { it.tgId == tgId }
        return jsonResp(buildJsonObject {
            // "ok" with a token: the Telegram is linked to an approved account; "new": no account yet,
            // register with tg_token; "pending_approval": linked account not yet approved.
            put("status", when { a == null -> "new"; a.approved -> "ok"; else -> "pending_approval" })
            putJsonObject("tg") { put("id", tgId); put("username", l.tgUsername); put("name", l.tgName) }
            if (a != null && a.approved) {
                put("access_token", l.token ?: issue(a).also { l.token = it }); put("user", a.user())
                // Signed in with it: the link is used up.
                tgLinks.remove(token)
            }
        })
    }

    private fun visible(m: JsonObject, me: Account) =
        m.bool("is_group") == true || m.long("src_id") == me.dmrId || m.long("dst_id") == me.dmrId

    /** A voice message's seed entry when [me] may hear it. */
    @Synchronized fun voice(id: Long, me: Account): JsonObject? =
        messages.firstOrNull { it.long("id") == id && it.str("kind") == "voice" && visible(it, me) }?.also { heard += id }

    /** An air recording's seed entry. */
    @Synchronized fun air(id: Long): JsonObject? = air.firstOrNull { it.long("id") == id }

    private fun app(method: String, path: String, q: Map<String, String>, b: JsonObject, me: Account): Resp {
        when ("$method $path") {
            "GET /auth/v1/me" -> return jsonResp(me.user())
            "POST /app/v1/provision" -> {
                provisioned++; lastDeviceId = b.str("device_id"); me.online = true
                log("provision #$provisioned for ${me.username} device=${lastDeviceId} → $masterHost:$masterPort")
                return jsonResp(buildJsonObject {
                    put("host", masterHost); put("port", masterPort); put("dmr_id", me.dmrId); put("essid", me.essid)
                    put("peer_id", me.dmrId * 100 + me.essid); put("secret", me.secret); put("callsign", me.callsign)
                    put("color_code", network.int("color_code") ?: 1); put("slot", network.int("slot") ?: 2)
                })
            }
            "POST /app/v1/scan-tg" -> {
                scanTg = b.int("tg") ?: return err(422, "Нужен номер ТГ")
                log("${me.username} scan TG $scanTg")
                return ok
            }
            "GET /hotspots" -> return jsonResp(buildJsonObject {
                put("hotspots", JsonArray(hotspots.filter { q["mine"] != "true" || it.str("owner") == me.username }))
            })
            "GET /app/v1/live/map" -> return jsonResp(buildJsonObject {
                putJsonArray("hotspots") {
                    hotspots.forEach { h ->
                        val d = h["device"]?.jsonObject ?: JsonObject(emptyMap())
                        addJsonObject {
                            put("dmr_id", h.long("dmr_id")); put("name", h.str("name")); put("lat", d.dbl("lat")); put("lon", d.dbl("lon"))
                            put("online", h.str("status") == "online"); put("owner", find(h.str("owner").orEmpty())?.callsign)
                            put("rx_freq", d.long("rx_freq")); put("tx_freq", d.long("tx_freq")); put("location", d.str("location"))
                        }
                    }
                }
                putJsonArray("users") {
                    accounts.filter { it.approved && it.lat != null && it.lon != null }.forEach { a ->
                        addJsonObject { put("id", a.id); put("callsign", a.callsign); put("lat", a.lat); put("lon", a.lon); put("gps", a.online) }
                    }
                }
            })
            "GET /app/v1/live/alerts-active" -> return jsonResp(buildJsonObject { put("alerts", JsonArray(alerts)) })
            "GET /app/v1/messages" -> return jsonResp(buildJsonObject {
                putJsonArray("messages") {
                    messages.filter { visible(it, me) }.sortedByDescending { ago(it) }.take(q["limit"]?.toIntOrNull() ?: 200).forEach { m ->
                        val src = m.long("src_id") ?: 0; val dst = m.long("dst_id") ?: 0; val group = m.bool("is_group") == true
                        val incoming = src != me.dmrId
                        val peer = if (group || !incoming) dst else src
                        addJsonObject {
                            put("id", m.long("id")); put("src_id", src); put("dst_id", dst); put("is_group", group)
                            put("text", m.str("text").orEmpty()); put("ts", ago(m)); put("peer", peer)
                            put("peer_name", if (group) talkgroups.firstOrNull { it.long("number") == peer }?.str("name") else byDmr(peer)?.callsign)
                            put("incoming", incoming); put("unread", incoming && m.bool("unread") == true && m.long("id") !in heard)
                            put("kind", m.str("kind") ?: "text"); put("transcript", m.str("transcript"))
                            put("duration_s", m.int("duration_s")); put("has_audio", m.str("kind") == "voice")
                        }
                    }
                }
                put("read_until", 0)
            })
            "GET /app/v1/air/recent" -> return jsonResp(buildJsonObject {
                putJsonArray("air") {
                    air.sortedByDescending { ago(it) }.take(q["limit"]?.toIntOrNull() ?: 60).forEach { r ->
                        val id = r.long("id") ?: 0
                        addJsonObject {
                            put("id", id); put("src_id", r.long("src_id")); put("tg", r.int("tg")); put("callsign", byDmr(r.long("src_id") ?: 0)?.callsign)
                            put("ts", ago(r)); put("duration_ms", r.int("duration_ms"))
                            put("has_transcript", id in transcribed); put("transcript", if (id in transcribed) r.str("transcript") else null)
                        }
                    }
                }
            })
            "GET /app/v1/talkgroups" -> return jsonResp(JsonArray(talkgroups))
            "GET /app/v1/members" -> return jsonResp(JsonArray(accounts.filter { it.approved }.map { it.member() }))
            "GET /app/v1/lastheard" -> return jsonResp(JsonArray(lastheard.sortedByDescending { ago(it) }.map { h ->
                val a = byDmr(h.long("src_id") ?: 0)
                buildJsonObject {
                    put("id", h.long("id")); put("src_id", h.long("src_id")); put("dst_id", h.long("dst_id"))
                    put("call_type", h.str("call_type") ?: "group"); put("started_at", Instant.ofEpochMilli(ago(h)).toString())
                    put("duration_ms", h.long("duration_ms")); put("callsign", a?.callsign); put("src_avatar_color", a?.avatarColor)
                    put("src_user_id", a?.id); put("src_avatar_updated_at", a?.avatarUpdatedAt)
                }
            }))
        }
        val tr = Regex("/app/v1/air/(\\d+)/transcript").matchEntire(path)
        if (method == "POST" && tr != null) {
            val id = tr.groupValues[1].toLong()
            val r = air.firstOrNull { it.long("id") == id } ?: return err(404, "Запись не найдена")
            val cached = !transcribed.add(id)
            return jsonResp(buildJsonObject { put("transcript", r.str("transcript").orEmpty()); put("cached", cached) })
        }
        return err(404, "Не найдено")
    }
}
