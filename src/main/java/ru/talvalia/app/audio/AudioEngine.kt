/*
 * Captures and plays radio audio as 8 kHz mono 16-bit PCM. startRecord reads the microphone on a
 * daemon thread and hands each 160-sample frame, scaled by micGain, to a callback. writePcm scales
 * incoming PCM by rxGain, optionally times an adaptive leveler gain, and streams it to an
 * AudioTrack. Headset routing switches AudioManager to communication mode, and headsetOn, read
 * when the recorder or track is created, picks voice-communication source and usage. To take
 * effect, routing must come before startRecord or startPlayback, except for the playback re-route
 * that the headsetAudio setter performs.
 */
package ru.talvalia.app.audio

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Build
import android.util.Log
import kotlin.math.sqrt

private const val TAG = "TalvaLia"
private const val RATE = 8000
/**
 * 160 samples at 8000 Hz is 20 ms, or 320 bytes of PCM.
 */
private const val FRAME = 160   // 20 мс

/**
 * Звук рации: 8 кГц, моно, PCM 16 бит. Микрофон отдаётся кадрами по 160 сэмплов, приём
 * проигрывается потоком; усиления множителем (1.0 — без усиления), выравнивание уровня приёма, вывод в гарнитуру.
 */
class AudioEngine(private val context: Context?) {
    /** Усиление микрофона, множитель. */
    @Volatile var micGain = 1f
    /** Усиление приёма, множитель. */
    @Volatile var rxGain = 1f
    /** Нормализация приёма: громкость подтягивается к ровному уровню. */
    @Volatile var rxLevelerEnabled = false
    /** Звук в гарнитуру (BT/проводную), а не в динамик; на ходу переключает маршрут идущего приёма. */
    @Volatile var headsetAudio = true
        set(v) { val was = field; field = v; if (v != was && track != null) { if (v) startHeadsetAudio() else stopHeadsetAudio() } }

    /**
     * Null means playback is stopped, and writePcm then drops frames.
     */
    @Volatile private var track: AudioTrack? = null
    @Volatile private var record: AudioRecord? = null
    private var recThread: Thread? = null
    @Volatile private var recording = false
    @Volatile private var headsetOn = false
    /**
     * Carries between writePcm calls so the leveler changes gradually.
     */
    private var levelerGain = 1f

    /**
     * Null when constructed without a context, and then headset routing does nothing.
     */
    private val am: AudioManager? get() = context?.getSystemService(Context.AUDIO_SERVICE) as AudioManager?

    /** Запись с микрофона; каждые 160 сэмплов (с усилением micGain) уходят в onFrame. */
    @SuppressLint("MissingPermission")
    fun startRecord(onFrame: (ShortArray) -> Unit) {
        // A second call while recording is ignored and keeps the first callback.
        if (recording) return
        val min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val rec = runCatching {
            // Buffer is at least 1280 bytes (4 frames × 160 samples × 2 bytes); the source depends
            // on whether the headset route was already on.
            AudioRecord(if (headsetOn) MediaRecorder.AudioSource.VOICE_COMMUNICATION else MediaRecorder.AudioSource.MIC,
                RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(min, FRAME * 2 * 4))
        }.getOrNull() ?: return
        // без разрешения RECORD_AUDIO запись не инициализируется
        if (rec.state != AudioRecord.STATE_INITIALIZED || runCatching { rec.startRecording() }.isFailure) {
            // On failure, recording stays false and the caller receives no frames and no error.
            Log.w(TAG, "AudioRecord не запустился"); rec.release(); return
        }
        record = rec; recording = true
        recThread = Thread({
            val buf = ShortArray(FRAME)
            rd@ while (recording) {
                var n = 0
                // Short reads are accumulated until a full frame, e.g. 100 then 60 samples; any
                // read ≤ 0 ends the thread.
                while (n < FRAME) { val r = rec.read(buf, n, FRAME - n); if (r <= 0) break@rd; n += r }
                // scale returns a fresh array, so the callback may keep it even though buf is
                // reused.
                onFrame(scale(buf, micGain))
            }
        }, "tx-audio").apply { isDaemon = true; start() }
    }

    fun stopRecord() {
        // Clearing the flag first makes the loop exit; stop() unblocks the read, and release
        // follows even if the 200 ms join times out.
        recording = false
        val rec = record ?: return
        record = null
        runCatching { rec.stop() }
        recThread?.join(200); recThread = null
        rec.release()
    }

    fun startPlayback() {
        if (track != null) return
        val min = AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // Buffer is at least 2560 bytes (8 frames); a build failure is logged and leaves track
        // null.
        track = runCatching {
            AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(if (headsetOn) AudioAttributes.USAGE_VOICE_COMMUNICATION else AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setAudioFormat(AudioFormat.Builder().setSampleRate(RATE).setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                .setBufferSizeInBytes(maxOf(min, FRAME * 2 * 8))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build().also { it.play() }
        }.onFailure { Log.w(TAG, "AudioTrack: ${it.message}") }.getOrNull()
    }

    fun stopPlayback() {
        val t = track ?: return
        track = null
        // pause and flush discard queued audio, so nothing buffered plays after stopping.
        runCatching { t.pause(); t.flush(); t.stop() }
        t.release()
    }

    /** Проиграть PCM приёма с усилением rxGain (и выравниванием, если включено). */
    fun writePcm(pcm: ShortArray) {
        val t = track ?: return
        // E.g. rxGain 2 with leveler 1.5 gives total gain 3.
        var g = rxGain
        if (rxLevelerEnabled) g *= leveler(pcm)
        val out = scale(pcm, g)
        // PCM 16 бит little-endian байтами
        val b = java.nio.ByteBuffer.allocate(out.size * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        b.asShortBuffer().put(out)
        // In stream mode this write blocks until there is buffer space; errors are ignored.
        runCatching { t.write(b.array(), 0, b.capacity()) }
    }

    /** Маршрут звука в гарнитуру, если она подключена; иначе остаёмся на динамике. */
    fun startHeadsetAudio() {
        val m = am ?: return
        val outs = m.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        // Without a headset-type output, the mode is untouched and headsetOn stays false.
        if (outs.none { it.type in HEADSETS }) return
        runCatching {
            m.mode = AudioManager.MODE_IN_COMMUNICATION
            // Below API 31, only Bluetooth SCO is started; wired headsets get
            // MODE_IN_COMMUNICATION alone.
            if (Build.VERSION.SDK_INT >= 31) m.availableCommunicationDevices.firstOrNull { it.type in HEADSETS }?.let { m.setCommunicationDevice(it) }
            else if (outs.any { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }) { m.startBluetoothSco(); m.isBluetoothScoOn = true }
            // Set after routing inside runCatching, so a throw leaves it false.
            headsetOn = true
        }.onFailure { Log.w(TAG, "гарнитура: ${it.message}") }
    }

    fun stopHeadsetAudio() {
        // A no-op when never started, so release() can call it unconditionally.
        if (!headsetOn) return
        val m = am ?: return
        // Cleared first, so later recorders and tracks use MIC and MEDIA again.
        headsetOn = false
        runCatching {
            if (Build.VERSION.SDK_INT >= 31) m.clearCommunicationDevice() else { m.isBluetoothScoOn = false; m.stopBluetoothSco() }
            m.mode = AudioManager.MODE_NORMAL
        }
    }

    fun release() {
        stopRecord()
        stopPlayback()
        stopHeadsetAudio()
    }

    /** Усиление выравнивателя: к RMS ≈ 6000, от -12 до +18 дБ; тишину не тянет, громкое гасит быстрее. */
    private fun leveler(pcm: ShortArray): Float {
        var s = 0.0
        for (x in pcm) s += x.toDouble() * x
        val rms = sqrt(s / pcm.size).toFloat()
        if (rms > 200f) {
            val want = (6000f / rms).coerceIn(0.25f, 8f)
            levelerGain += (want - levelerGain) * (if (want < levelerGain) 0.5f else 0.1f)
        }
        return levelerGain
    }

    /**
     * Results are clipped, e.g. 20000 × 2 = 40000 becomes 32767.
     */
    private fun scale(pcm: ShortArray, g: Float) =
        ShortArray(pcm.size) { (pcm[it] * g).toInt().coerceIn(-32768, 32767).toShort() }

    private companion object {
        val HEADSETS = setOf(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_BLE_HEADSET)
    }
}
