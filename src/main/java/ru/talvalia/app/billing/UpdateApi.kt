package ru.talvalia.app.billing

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * OTA-обновления из собственного каталога с манифестом и APK.
 *
 *   GET {base}/version.json  →  Info
 *   GET {url из Info}        →  APK
 *
 * Здесь — только проверка, скачивание и сверка контрольной суммы.
 */
class UpdateApi(private val base: String) {

    private val json = Json { ignoreUnknownKeys = true }

    @Serializable
    data class Release(
        val code: Int = 0,
        val name: String = "",
        val date: String = "",
        val notes: List<String> = emptyList(),
    )

    /** Метаданные актуальной сборки + полная история релизов. */
    @Serializable
    data class Info(
        val versionCode: Int = 0,
        val versionName: String = "",
        val url: String = "",
        val size: Long = 0,
        val sha256: String = "",
        val minSupported: Int = 0,
        val notes: String = "",
        /** Полный список релизов (включая текущий). Манифест без поля — пустой. */
        val releases: List<Release> = emptyList(),
    ) {
        /** Релизы новее установленной сборки. */
        fun changesSince(installed: Int): List<Release> =
            releases.filter { it.code > installed }.sortedByDescending { it.code }

        /** Установленная сборка слишком старая — обновление будет обязательным. */
        fun mandatoryFor(installed: Int): Boolean = installed < minSupported
    }

    suspend fun check(): Info? = withContext(Dispatchers.IO) {
        if (base.isBlank()) return@withContext null
        runCatching {
            val conn = (URL("$base/version.json").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"; connectTimeout = 10_000; readTimeout = 10_000
                instanceFollowRedirects = true
                setRequestProperty("Accept", "application/json")
            }
            val code = conn.responseCode
            if (code !in 200..299) { conn.disconnect(); return@runCatching null }
            val body = conn.inputStream?.bufferedReader()?.use { it.readText() } ?: "{}"
            conn.disconnect()
            if (!body.trimStart().startsWith("{")) return@runCatching null
            val info = json.decodeFromString(Info.serializer(), body)
            if (info.versionCode <= 0 || info.url.isBlank()) null else info
        }.getOrNull()
    }

    /** Прогресс скачивания APK: сколько байт, сколько всего, и ETA в секундах (−1 — неизвестно). */
    data class Progress(val read: Long, val total: Long, val etaSec: Int)

    /**
     * Скачивает APK в [dest], репортит прогресс + ETA ([onProgress], не чаще 4 раз/сек).
     * total — из Content-Length; если его нет, total = −1.
     * true при успехе; сверку sha256 делает вызывающий.
     */
    suspend fun download(url: String, dest: File, onProgress: (Progress) -> Unit): Boolean =
        withContext(Dispatchers.IO) {
            runCatching {
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"; connectTimeout = 15_000; readTimeout = 60_000
                    instanceFollowRedirects = true
                }
                val code = conn.responseCode
                if (code !in 200..299) { conn.disconnect(); return@runCatching false }
                val total = conn.contentLengthLong // -1 → длина неизвестна
                var done = 0L
                // Скорость для ETA считаем по скользящему окну ~3 с.
                var winStart = System.currentTimeMillis()
                var winBytes = 0L
                var bps = 0.0
                conn.inputStream.use { input ->
                    dest.outputStream().use { output ->
                        val buf = ByteArray(64 * 1024)
                        var lastReport = 0L
                        while (true) {
                            val n = input.read(buf); if (n < 0) break
                            output.write(buf, 0, n)
                            done += n
                            val now = System.currentTimeMillis()
                            if (now - winStart >= 3000) {
                                bps = (done - winBytes) * 1000.0 / (now - winStart)
                                winStart = now; winBytes = done
                            }
                            if (now - lastReport >= 250) {
                                val etaSec = if (total > 0 && bps > 1.0) ((total - done) / bps).toInt().coerceAtLeast(0) else -1
                                onProgress(Progress(done, total, etaSec)); lastReport = now
                            }
                        }
                    }
                }
                conn.disconnect()
                onProgress(Progress(dest.length(), total, 0))
                dest.length() > 0
            }.getOrDefault(false)
        }

    /** Совпадает ли sha256 файла с эталоном из манифеста. */
    fun verify(file: File, sha256: String): Boolean {
        if (sha256.isBlank()) return true // хеш не задан — проверку пропускаем
        return runCatching {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buf = ByteArray(64 * 1024)
                while (true) { val n = input.read(buf); if (n < 0) break; digest.update(buf, 0, n) }
            }
            digest.digest().joinToString("") { "%02x".format(it) }
                .equals(sha256.trim(), ignoreCase = true)
        }.getOrDefault(false)
    }
}
