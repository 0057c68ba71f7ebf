// Stand-in for the update catalogue (https://downloads.radio-app.example/app, https://dl.portal.example/app) that
// UpdateApi reads: version.json and the APK it names, generated at start with its real size and SHA-256.
package stubs.portal

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.time.LocalDate
import java.util.Random
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.*

class UpdateFiles(seed: JsonObject) {
    private class Build(val code: Int, val name: String, val minSupported: Int, val apk: ByteArray, val sha256: String)
    private val notes = seed.str("notes").orEmpty()
    private val releases = seed.arr("releases")
    @Volatile private var build = make(seed.int("versionCode") ?: 1, seed.str("versionName"), seed.int("minSupported") ?: 0, false)

    /** Publishes [versionCode]; mandatory makes every older build unsupported, badHash puts a wrong sha256 in version.json. */
    fun set(versionCode: Int, mandatory: Boolean, badHash: Boolean, versionName: String? = null) {
        build = make(versionCode, versionName, if (mandatory) versionCode else 0, badHash)
        println("[portal] update: build $versionCode mandatory=$mandatory badHash=$badHash sha256=${build.sha256}")
    }

    private fun make(code: Int, name: String?, minSupported: Int, badHash: Boolean): Build {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { z ->
            z.putNextEntry(ZipEntry("AndroidManifest.xml")); z.write("stub build $code".toByteArray()); z.closeEntry()
            z.putNextEntry(ZipEntry("classes.dex")); z.write(ByteArray(300_000).also { Random(code.toLong()).nextBytes(it) }); z.closeEntry()
        }
        val apk = out.toByteArray()
        val md = MessageDigest.getInstance("SHA-256").apply { update(apk); if (badHash) update(0) }
        return Build(code, name ?: "1.5.$code", minSupported, apk, md.digest().joinToString("") { "%02x".format(it) })
    }

    fun apkName() = "talvalia-${build.code}.apk"

    /** version.json as UpdateApi.Info; [base] is the scheme and host it was asked on. */
    fun info(base: String): JsonObject {
        val b = build
        return buildJsonObject {
            put("versionCode", b.code); put("versionName", b.name); put("url", "$base/app/${apkName()}")
            put("size", b.apk.size); put("sha256", b.sha256); put("minSupported", b.minSupported); put("notes", notes)
            put("releases", JsonArray(releases.filter { (it.int("code") ?: 0) != b.code } + buildJsonObject {
                put("code", b.code); put("name", b.name); put("date", LocalDate.now().toString())
                putJsonArray("notes") { add(notes.ifBlank { "Сборка ${b.code}" }) }
            }))
        }
    }

    /** The current APK by file name (the PTT module link gets the same bytes). */
    fun apk(file: String): ByteArray? = build.apk.takeIf { file == apkName() || file == "ptt-module.apk" }
}
