package com.example.mbev

/**
 * Kotlin wrapper around the native mbevocoder library.
 *
 * Each instance owns a native codec state that must be released with [close].
 */
@Suppress("KotlinJniMissingFunction")
class Vocoder : AutoCloseable {

    companion object {
        init {
            // The companion loads the library before any instance exists, so nNew is bound when
            // the handle initializes.
            System.loadLibrary("mbevocoder")
        }
    }

    /**
     * A handle of 0 means closed.
     */
    private var handle: Long = nNew()

    /** 160 int16 PCM samples -> AMBE payload. */
    fun encode(pcm160: ShortArray): ByteArray {
        require(pcm160.size == 160) {
            "PCM frame must be 160 samples, got ${pcm160.size}"
        }
        check(handle != 0L) { "Vocoder is closed" }
        return nEncode(handle, pcm160)
    }

    /** AMBE payload -> PCM samples. */
    fun decode(ambe: ByteArray): ShortArray {
        check(handle != 0L) { "Vocoder is closed" }
        return nDecode(handle, ambe)
    }

    /** Error count reported by the native codec; 0 once closed. */
    fun lastErrs(): Int = if (handle != 0L) nLastErrs(handle) else 0

    /** Release the native codec state. Safe to call twice. */
    override fun close() {
        if (handle != 0L) {
            nFree(handle)
            // Zeroing the handle fails later closed checks and stops finalize from freeing it
            // again.
            handle = 0L
        }
    }

    /**
     * Frees the native state if close was never called.
     */
    protected fun finalize() = close()

    private external fun nNew(): Long
    private external fun nFree(h: Long)
    private external fun nEncode(h: Long, pcm: ShortArray): ByteArray
    private external fun nDecode(h: Long, ambe: ByteArray): ShortArray
    private external fun nLastErrs(h: Long): Int
}
