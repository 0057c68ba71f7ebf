/*
 * Stand-in for the native AMBE codec "mbevocoder" that com.example.mbev.Vocoder loads through JNI.
 * Not AMBE: a 20 ms frame (160 samples at 8 kHz) becomes 9 bytes (72 bits, the AMBE frame size)
 * holding its loudness and a coarse shape, and decodes back to a tone/noise mix of that loudness.
 *
 * Frame: b0 level = round(16 * log2(1 + rms)); b1 zero crossings (dominant frequency = 25 Hz * b1);
 * b2..b5 eight 4-bit sub-frame envelopes (sub-frame rms / rms * 5); b6 voicing (0 noise .. 255 tone);
 * b7 = ~b0 (level check); b8 = b1 ^ .. ^ b6 ^ 0xA5 (shape check). Bit errors found by the checks
 * are reported by nLastErrs.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>

#ifndef M_PI
#define M_PI 3.14159265358979323846
#endif
#define N 160
#define SUB 20

typedef struct {
    double phase;     /* tone phase carried across frames */
    uint32_t noise;   /* noise generator state */
    int errs;         /* bit errors of the last decoded frame */
} codec;

static int popcount8(unsigned v) { int n = 0; for (v &= 0xFF; v; v >>= 1) n += v & 1; return n; }

static void encode_frame(const int16_t *x, uint8_t *f) {
    double e = 0, sub[N / SUB] = {0};
    for (int i = 0; i < N; i++) { double s = (double)x[i] * x[i]; e += s; sub[i / SUB] += s; }
    double rms = sqrt(e / N);
    int q = (int)lround(16.0 * log2(1.0 + rms));
    f[0] = (uint8_t)(q > 255 ? 255 : q);

    double mean = 0; for (int i = 0; i < N; i++) mean += x[i]; mean /= N;
    int zc = 0;
    for (int i = 1; i < N; i++) if ((x[i - 1] - mean < 0) != (x[i] - mean < 0)) zc++;
    f[1] = (uint8_t)zc;

    for (int k = 0; k < N / SUB; k++) {
        int n = rms > 0 ? (int)lround(sqrt(sub[k] / SUB) / rms * 5.0) : 0;
        if (n > 15) n = 15;
        f[2 + k / 2] |= (uint8_t)(k % 2 ? n : n << 4);
    }

    /* voicing: best normalised autocorrelation over pitch lags 16..80 (100..500 Hz) */
    double best = 0;
    for (int lag = 16; lag <= 80; lag++) {
        double c = 0, a = 0, b = 0;
        for (int i = 0; i + lag < N; i++) {
            double u = x[i] - mean, v = x[i + lag] - mean;
            c += u * v; a += u * u; b += v * v;
        }
        if (a > 0 && b > 0 && c / sqrt(a * b) > best) best = c / sqrt(a * b);
    }
    f[6] = (uint8_t)lround(best * 255.0);
    f[7] = (uint8_t)~f[0];
    f[8] = (uint8_t)(f[1] ^ f[2] ^ f[3] ^ f[4] ^ f[5] ^ f[6] ^ 0xA5);
}

static void decode_frame(codec *c, const uint8_t *f, int16_t *y) {
    uint8_t lvl2 = (uint8_t)~f[7];
    c->errs = popcount8(f[0] ^ lvl2) + popcount8(f[1] ^ f[2] ^ f[3] ^ f[4] ^ f[5] ^ f[6] ^ 0xA5 ^ f[8]);
    /* the two copies of the level disagree: trust the quieter one */
    int q = f[0] < lvl2 ? f[0] : lvl2;
    double rms = pow(2.0, q / 16.0) - 1.0;

    double env[N / SUB], es = 0;
    for (int k = 0; k < N / SUB; k++) {
        env[k] = ((f[2 + k / 2] >> (k % 2 ? 0 : 4)) & 0x0F) / 5.0;
        es += env[k] * env[k];
    }
    for (int k = 0; k < N / SUB; k++) env[k] = es > 0 ? env[k] * sqrt((N / SUB) / es) : 1.0;

    double freq = 25.0 * f[1];
    if (freq < 100) freq = 100;
    if (freq > 3800) freq = 3800;
    double v = f[6] / 255.0, gt = sqrt(v) * sqrt(2.0), gn = sqrt(1.0 - v) * sqrt(3.0);
    const double step = 2.0 * M_PI * freq / 8000.0;
    for (int i = 0; i < N; i++) {
        c->noise = c->noise * 1664525u + 1013904223u;
        double u = (double)(c->noise >> 8) / 8388608.0 - 1.0;   /* uniform -1..1 */
        double s = rms * env[i / SUB] * (gt * sin(c->phase) + gn * u);
        c->phase += step;
        if (c->phase > 2.0 * M_PI) c->phase -= 2.0 * M_PI;
        y[i] = (int16_t)(s > 32767 ? 32767 : s < -32768 ? -32768 : lround(s));
    }
}

JNIEXPORT jlong JNICALL Java_com_example_mbev_Vocoder_nNew(JNIEnv *env, jobject self) {
    codec *c = calloc(1, sizeof(codec));
    if (c) c->noise = 0x2545F491u;
    return (jlong)(intptr_t)c;
}

JNIEXPORT void JNICALL Java_com_example_mbev_Vocoder_nFree(JNIEnv *env, jobject self, jlong h) {
    free((codec *)(intptr_t)h);
}

JNIEXPORT jbyteArray JNICALL Java_com_example_mbev_Vocoder_nEncode(JNIEnv *env, jobject self, jlong h, jshortArray pcm) {
    int16_t x[N] = {0};
    jsize n = (*env)->GetArrayLength(env, pcm);
    (*env)->GetShortArrayRegion(env, pcm, 0, n < N ? n : N, (jshort *)x);
    uint8_t f[9] = {0};
    encode_frame(x, f);
    jbyteArray out = (*env)->NewByteArray(env, 9);
    if (out) (*env)->SetByteArrayRegion(env, out, 0, 9, (const jbyte *)f);
    return out;
}

JNIEXPORT jshortArray JNICALL Java_com_example_mbev_Vocoder_nDecode(JNIEnv *env, jobject self, jlong h, jbyteArray ambe) {
    uint8_t f[9] = {0};
    jsize n = (*env)->GetArrayLength(env, ambe);
    (*env)->GetByteArrayRegion(env, ambe, 0, n < 9 ? n : 9, (jbyte *)f);
    int16_t y[N];
    decode_frame((codec *)(intptr_t)h, f, y);
    jshortArray out = (*env)->NewShortArray(env, N);
    if (out) (*env)->SetShortArrayRegion(env, out, 0, N, (const jshort *)y);
    return out;
}

JNIEXPORT jint JNICALL Java_com_example_mbev_Vocoder_nLastErrs(JNIEnv *env, jobject self, jlong h) {
    return ((codec *)(intptr_t)h)->errs;
}
