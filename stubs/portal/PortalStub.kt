// Stand-in for the app's portal and update servers: one JDK HttpsServer on 127.0.0.1 that answers for
// https://api.portal.example (PortalApi, LiveStream's SSE stream), https://api.radio.example (avatars, TG logos)
// and https://downloads.radio-app.example/app, https://dl.portal.example/app (UpdateApi: version.json + APK).
// stubs/hosts points those names here (-Djdk.net.hosts.file). Calls under /stub/ are the stub's own controls.
package stubs.portal

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyStore
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.math.sin
import kotlinx.serialization.json.*

class PortalStub(
    seedFile: File,
    private val keystoreFile: File,
    private val keystorePass: String,
    masterHost: String,
    masterPort: Int,
    val port: Int = 443,
) {
    private val seed = parseObj(seedFile.readText())
    val state = PortalState(seed, masterHost, masterPort)
    val update = UpdateFiles(seed["update"]?.jsonObject ?: JsonObject(emptyMap()))

    private val received = Collections.synchronizedList(ArrayList<String>())
    /** "METHOD path" of every call the app made (not the /stub/ controls), in order. */
    val calls: List<String> get() = synchronized(received) { received.toList() }
    /** Last request body per "METHOD path". */
    val lastBodies: MutableMap<String, String> = ConcurrentHashMap()
    val scanTg: Int? get() = state.scanTg
    val provisioned: Int get() = state.provisioned

    private val streams = CopyOnWriteArrayList<HttpExchange>()
    /** Live streams open now. */
    val openStreams: Int get() = streams.size
    @Volatile private var onair: JsonObject = buildJsonObject { put("kind", "onair"); putJsonArray("calls") {} }
    private var server: HttpsServer? = null
    private var pool: ExecutorService? = null
    private var pinger: ScheduledExecutorService? = null

    fun start(): PortalStub {
        val pass = keystorePass.toCharArray()
        val ks = KeyStore.getInstance("PKCS12").apply { keystoreFile.inputStream().use { load(it, pass) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pass) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        pool = Executors.newCachedThreadPool { Thread(it, "portal-stub").apply { isDaemon = true } }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            executor = pool
            createContext("/") { serve(it) }
            start()
        }
        pinger = Executors.newSingleThreadScheduledExecutor { Thread(it, "portal-sse-ping").apply { isDaemon = true } }
            .apply { scheduleAtFixedRate({ sendAll(": ping\n\n") }, 15, 15, TimeUnit.SECONDS) }
        println("[portal] listening on https://127.0.0.1:$port, seed: ${state.accounts.size} accounts")
        return this
    }

    fun stop() {
        pinger?.shutdownNow()
        streams.forEach { runCatching { it.close() } }
        streams.clear()
        server?.stop(0)
        pool?.shutdownNow()
    }

    // --- stub-only controls (also reachable over HTTP under /stub/) ---

    /** The Telegram side confirms a link token (default: the last one handed out). */
    fun confirmTelegram(tgId: Long, username: String? = null, name: String? = null, token: String? = state.lastTgToken) =
        state.confirmTelegram(token.orEmpty(), tgId, username, name)
    /** A signed-in second device confirms a user code (default: the last one handed out) for [login]. */
    fun confirmDevice(login: String, userCode: String? = state.lastUserCode) = state.confirmDevice(userCode.orEmpty(), login)
    fun approve(login: String) = state.approve(login)

    /** Sends an SSE event `{"kind":type,...json}` to every open live stream; an onair event is also kept for new ones. */
    fun pushEvent(type: String, json: JsonObject) {
        val ev = JsonObject(json + ("kind" to JsonPrimitive(type)))
        if (type == "onair") onair = ev
        sendAll("data: $ev\n\n")
    }

    /** Publishes build [versionCode] (mandatory: minSupported = versionCode; badHash: version.json carries a wrong sha256). */
    fun setUpdate(versionCode: Int, mandatory: Boolean, badHash: Boolean) = update.set(versionCode, mandatory, badHash)

    private fun control(method: String, path: String, b: JsonObject): Resp {
        val done = when ("$method $path") {
            "POST /stub/tg/confirm" ->
                confirmTelegram(b.long("tg_id") ?: return err(422, "tg_id?"), b.str("username"), b.str("name"), b.str("token") ?: state.lastTgToken)
            "POST /stub/device/confirm" -> confirmDevice(b.str("login").orEmpty(), b.str("user_code") ?: state.lastUserCode)
            "POST /stub/approve" -> approve(b.str("login").orEmpty())
            "POST /stub/event" -> { pushEvent(b.str("kind") ?: return err(422, "kind?"), JsonObject(b - "kind")); true }
            "POST /stub/update" -> {
                setUpdate(b.int("versionCode") ?: return err(422, "versionCode?"), b.bool("mandatory") == true, b.bool("bad_hash") == true); true
            }
            "GET /stub/state" -> return jsonResp(buildJsonObject {
                put("calls", JsonArray(calls.map(::JsonPrimitive))); put("scanTg", scanTg); put("provisioned", provisioned)
                put("lastDeviceId", state.lastDeviceId); put("lastTgToken", state.lastTgToken); put("lastUserCode", state.lastUserCode)
                put("codes", state.codes()); put("streams", streams.size)
            })
            else -> return err(404, "Не найдено")
        }
        return if (done) jsonResp(buildJsonObject { put("ok", true) }) else err(404, "Не найдено")
    }

    // --- HTTP ---

    private fun serve(ex: HttpExchange) {
        val method = ex.requestMethod
        val path = ex.requestURI.rawPath
        val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val bearer = ex.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }?.substring(7)?.trim()
        if (!path.startsWith("/stub/")) {
            received += "$method $path"
            if (body.isNotEmpty()) lastBodies["$method $path"] = body
        }
        val r = try {
            if (method == "GET" && path == "/app/v1/live/stream" && openStream(ex, q["token"] ?: bearer)) return
            route(ex, method, path, q, body, bearer)
        } catch (e: Throwable) {
            e.printStackTrace(); err(500, "Ошибка сервера: ${e.message}")
        }
        println("[portal] $method $path -> ${r.code}")
        ex.responseHeaders.set("Content-Type", r.type)
        ex.sendResponseHeaders(r.code, if (r.body.isEmpty()) -1 else r.body.size.toLong())
        ex.responseBody.use { it.write(r.body) }
    }

    private fun route(ex: HttpExchange, method: String, path: String, q: Map<String, String>, body: String, bearer: String?): Resp {
        if (path.startsWith("/stub/")) return control(method, path, parseObj(body))
        if (method == "GET" && path == "/app/version.json")
            return jsonResp(update.info("https://" + (ex.requestHeaders.getFirst("Host") ?: "downloads.radio-app.example")))
        if (method == "GET" && path.startsWith("/app/") && path.endsWith(".apk"))
            return update.apk(path.substringAfterLast('/'))?.let { Resp(200, it, "application/vnd.android.package-archive") }
                ?: err(404, "Нет такого файла")
        Regex("/(avatars|tglogos)/(\\d+)\\.jpg").matchEntire(path)?.let { m ->
            val n = m.groupValues[2].toInt()
            if (method != "GET" || !state.hasImage(m.groupValues[1] == "avatars", n)) return err(404, "Нет изображения")
            return Resp(200, image(n), "image/jpeg")
        }
        Regex("/app/v1/messages/(\\d+)/audio").matchEntire(path)?.let { m ->
            val me = state.accountFor(q["token"] ?: bearer) ?: return err(401, "Требуется вход")
            val v = state.voice(m.groupValues[1].toLong(), me) ?: return err(404, "Сообщение не найдено")
            // Every voice message gets the same 440 Hz tone, only as long as its duration_s
            // (clamped to 1 to 60 seconds in wav), rather than the recorded speech a portal would
            // serve for that message.
            return Resp(200, wav(v.int("duration_s") ?: 2), "audio/wav")
        }
        Regex("/app/v1/air/(\\d+)/audio").matchEntire(path)?.let { m ->
            state.accountFor(q["token"] ?: bearer) ?: return err(401, "Требуется вход")
            val r = state.air(m.groupValues[1].toLong()) ?: return err(404, "Запись не найдена")
            // Each air record plays the same tone, with duration_ms rounded up to whole seconds
            // (for example, 1500 ms becomes (1500 + 999) / 1000 = 2 s). No recorded audio is
            // served for the record.
            return Resp(200, wav(((r.int("duration_ms") ?: 2000) + 999) / 1000), "audio/wav")
        }
        return state.handle(method, path, q, body, bearer) ?: err(404, "Не найдено")
    }

    /** Opens an SSE stream for a valid token; false leaves the 401 to the caller. */
    private fun openStream(ex: HttpExchange, token: String?): Boolean {
        val me = state.accountFor(token) ?: return false
        ex.responseHeaders.set("Content-Type", "text/event-stream")
        ex.responseHeaders.set("Cache-Control", "no-cache")
        ex.sendResponseHeaders(200, 0)
        streams += ex
        println("[portal] live stream opened for ${me.username}")
        write(ex, ": hello\n\ndata: $onair\n\n")
        return true
    }

    private fun sendAll(s: String) = streams.forEach { write(it, s) }

    private fun write(ex: HttpExchange, s: String) = synchronized(ex) {
        try {
            ex.responseBody.write(s.toByteArray()); ex.responseBody.flush()
        } catch (_: IOException) {
            streams -= ex; runCatching { ex.close() }
        }
    }

    /** A plain avatar/logo picture: a disc in a colour taken from [n]. */
    private fun image(n: Int): ByteArray {
        val img = BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply {
            color = Color.getHSBColor((n * 0.137f) % 1f, 0.5f, 0.9f); fillRect(0, 0, 96, 96)
            color = Color.getHSBColor((n * 0.137f) % 1f, 0.7f, 0.5f); fillOval(24, 16, 48, 48); fillOval(12, 64, 72, 64)
            dispose()
        }
        return ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()
    }

    /** A voice message's audio: [seconds] of an 8 kHz 16-bit mono tone as WAV. */
    private fun wav(seconds: Int): ByteArray {
        val n = 8000 * seconds.coerceIn(1, 60)
        val b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + n * 2).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(8000).putInt(16000).putShort(2).putShort(16).put("data".toByteArray()).putInt(n * 2)
        for (i in 0 until n) b.putShort((sin(2 * Math.PI * 440 * i / 8000) * 8000).toInt().toShort())
        return b.array()
    }
}

/** Starts the stub: args (or -Dportal.*) seed keystore keystorePass masterHost masterPort port. */
fun main(args: Array<String>) {
    fun arg(i: Int, prop: String, def: String) = args.getOrNull(i) ?: System.getProperty("portal.$prop") ?: def
    val stub = PortalStub(
        File(arg(0, "seed", "stubs/portal/seed.json")), File(arg(1, "keystore", "target/stub.p12")), arg(2, "keystorePass", "changeit"),
        arg(3, "masterHost", "127.0.0.1"), arg(4, "masterPort", "62031").toInt(), arg(5, "port", "443").toInt(),
    ).start()
    Runtime.getRuntime().addShutdownHook(Thread { stub.stop() })
    Thread.currentThread().join()
}
