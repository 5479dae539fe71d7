/*
 * Stand-in for libstreamer.so, the native side of com.evrovex.screensync.StreamerLibrary
 * (an RTSP server and client, H.264/AAC encoders, a file pusher and a cast receiver).
 * It keeps the sessions as flags, counts what is pushed, converts pixels for real, and frames
 * its input as H.264 Annex-B units and ADTS frames in place of encoding it.
 * Built by the Maven build with gcc into ${project.build.directory}/native.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define FN(name) JNICALL Java_com_evrovex_screensync_StreamerLibrary_##name

static volatile int live, playing, casting, pushing, transcoded;
static long video_pushes, video_units, video_bytes, audio_pushes, cast_frames;
static pthread_mutex_t enc_lock = PTHREAD_MUTEX_INITIALIZER;
static int enc_on, enc_w, enc_h, enc_frame, enc_need_sps;
static int aac_channels, aac_rate_index = -1;

/* Hands a line to StreamerLibrary.onNativeInfo, as the real library reports its state. */
static void info(JNIEnv *env, jclass cls, const char *text) {
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "()V");
    jmethodID cb = (*env)->GetMethodID(env, cls, "onNativeInfo", "(Ljava/lang/String;)V");
    jobject self = (*env)->NewObject(env, cls, init);
    jstring s = (*env)->NewStringUTF(env, text);
    (*env)->CallVoidMethod(env, self, cb, s);
    (*env)->DeleteLocalRef(env, s);
    (*env)->DeleteLocalRef(env, self);
}

static jbyteArray to_array(JNIEnv *env, const unsigned char *p, int n) {
    jbyteArray a = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) p);
    return a;
}

/* ---- live session (the phone as RTSP server) ---- */

JNIEXPORT jboolean FN(startLive)(JNIEnv *env, jclass c, jstring ip, jint port) {
    video_pushes = video_units = video_bytes = audio_pushes = 0;
    live = 1;
    return JNI_TRUE;
}

JNIEXPORT jint FN(stopLive)(JNIEnv *env, jclass c) { live = 0; return 0; }

JNIEXPORT jboolean FN(NotifyClient)(JNIEnv *env, jclass c) { return live ? JNI_TRUE : JNI_FALSE; }

/* Counts the Annex-B units of a pushed buffer; the first push and every 100th are reported. */
JNIEXPORT void FN(pushVideo)(JNIEnv *env, jclass c, jbyteArray data, jint size) {
    if (!live || data == NULL) return;
    int n = (*env)->GetArrayLength(env, data);
    if (size > n) size = n;
    unsigned char *p = (unsigned char *) (*env)->GetByteArrayElements(env, data, NULL);
    char types[64] = "";
    int units = 0;
    for (int i = 0; i + 3 < size; i++) {
        if (p[i] == 0 && p[i + 1] == 0 && p[i + 2] == 1) {
            if (units < 8) sprintf(types + strlen(types), "%s%d", units ? "," : "", p[i + 3] & 0x1f);
            units++;
            i += 2;
        }
    }
    (*env)->ReleaseByteArrayElements(env, data, (jbyte *) p, JNI_ABORT);
    video_units += units;
    video_bytes += size;
    if (video_pushes++ % 100 == 0) {
        char line[160];
        snprintf(line, sizeof line, "pushVideo %ld: %d units (nal %s), %d bytes; %ld units in all",
                 video_pushes, units, types, size, video_units);
        info(env, c, line);
    }
}

JNIEXPORT void FN(pushAudio)(JNIEnv *env, jclass c, jbyteArray data) {
    if (live && data != NULL) audio_pushes++;
}

/* ---- pixel conversions ---- */

static int fits(JNIEnv *env, jbyteArray a, long need) {
    return a != NULL && (*env)->GetArrayLength(env, a) >= need;
}

/* (camera id, NV12 w x h, NV12 dst h x w, w, h): back camera (0) turns 90 degrees clockwise,
 * front camera (1) 90 degrees counter-clockwise. */
JNIEXPORT jint FN(NV12Rotate)(JNIEnv *env, jclass c, jint cam, jbyteArray src, jbyteArray dst, jint w, jint h) {
    long ys = (long) w * h;
    if (w <= 0 || h <= 0 || !fits(env, src, ys * 3 / 2) || !fits(env, dst, ys * 3 / 2)) return -1;
    unsigned char *s = (unsigned char *) (*env)->GetByteArrayElements(env, src, NULL);
    unsigned char *d = (unsigned char *) (*env)->GetByteArrayElements(env, dst, NULL);
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++)
            d[cam ? (long) (w - 1 - x) * h + y : (long) x * h + (h - 1 - y)] = s[(long) y * w + x];
    int cw = w / 2, ch = h / 2;
    for (int y = 0; y < ch; y++)
        for (int x = 0; x < cw; x++) {
            long o = ys + 2 * (cam ? (long) (cw - 1 - x) * ch + y : (long) x * ch + (ch - 1 - y));
            d[o] = s[ys + 2 * ((long) y * cw + x)];
            d[o + 1] = s[ys + 2 * ((long) y * cw + x) + 1];
        }
    (*env)->ReleaseByteArrayElements(env, src, (jbyte *) s, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, dst, (jbyte *) d, 0);
    return 0;
}

/* (colour conversion id, packed RGBA, I420 dst, w, h), BT.601 limited range; chroma from the
 * mean of each 2x2 block. */
JNIEXPORT jint FN(RgbaToI420)(JNIEnv *env, jclass c, jint csc, jbyteArray src, jbyteArray dst, jint w, jint h) {
    long ys = (long) w * h;
    if (w <= 0 || h <= 0 || !fits(env, src, ys * 4) || !fits(env, dst, ys * 3 / 2)) return -1;
    unsigned char *s = (unsigned char *) (*env)->GetByteArrayElements(env, src, NULL);
    unsigned char *d = (unsigned char *) (*env)->GetByteArrayElements(env, dst, NULL);
    unsigned char *u = d + ys, *v = u + ys / 4;
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            unsigned char *p = s + 4 * ((long) y * w + x);
            d[(long) y * w + x] = ((66 * p[0] + 129 * p[1] + 25 * p[2] + 128) >> 8) + 16;
        }
    for (int y = 0; y < h / 2; y++)
        for (int x = 0; x < w / 2; x++) {
            int r = 0, g = 0, b = 0;
            for (int k = 0; k < 4; k++) {
                unsigned char *p = s + 4 * ((long) (2 * y + k / 2) * w + 2 * x + k % 2);
                r += p[0]; g += p[1]; b += p[2];
            }
            r /= 4; g /= 4; b /= 4;
            u[(long) y * (w / 2) + x] = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
            v[(long) y * (w / 2) + x] = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
        }
    (*env)->ReleaseByteArrayElements(env, src, (jbyte *) s, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, dst, (jbyte *) d, 0);
    return 0;
}

/* ---- H.264 "encoder": the frame framed as Annex-B units ---- */

/* Appends one unit: 4-byte start code, NAL header, payload with emulation prevention bytes. */
static int put_unit(unsigned char *out, int nal, const unsigned char *p, long n) {
    int o = 0, zeros = 0;
    out[o++] = 0; out[o++] = 0; out[o++] = 0; out[o++] = 1; out[o++] = nal;
    for (long i = 0; i < n; i++) {
        if (zeros >= 2 && p[i] <= 3) { out[o++] = 3; zeros = 0; }
        out[o++] = p[i];
        zeros = p[i] ? 0 : zeros + 1;
    }
    return o;
}

JNIEXPORT jint FN(h264EncoderInit)(JNIEnv *env, jclass c, jint w, jint h, jint fps) {
    pthread_mutex_lock(&enc_lock);
    enc_w = w; enc_h = h; enc_frame = 0; enc_need_sps = 1; enc_on = 1;
    pthread_mutex_unlock(&enc_lock);
    return 0;
}

JNIEXPORT void FN(h264EncoderInitBack)(JNIEnv *env, jclass c) {}

/* Landscape frames arrive w/h-swapped from here on: the size turns and a new SPS goes first. */
JNIEXPORT void FN(setScreenFlag)(JNIEnv *env, jclass c, jboolean land) {
    pthread_mutex_lock(&enc_lock);
    if ((land != 0) != (enc_w > enc_h)) { int t = enc_w; enc_w = enc_h; enc_h = t; enc_need_sps = 1; enc_frame = 0; }
    pthread_mutex_unlock(&enc_lock);
}

JNIEXPORT void FN(encodeStop)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&enc_lock);
    enc_on = 0;
    pthread_mutex_unlock(&enc_lock);
}

/* First output: an SPS unit (0x67, the frame size) then an IDR unit (0x65); after that an IDR
 * every 40 frames and 0x41 slices between. Empty while no encoder is initialised. */
JNIEXPORT jbyteArray FN(h264EncodeFrame)(JNIEnv *env, jclass c, jbyteArray in) {
    int n = in ? (*env)->GetArrayLength(env, in) : 0;
    pthread_mutex_lock(&enc_lock);
    long fs = (long) enc_w * enc_h * 3 / 2;
    if (!enc_on || n <= 0) { pthread_mutex_unlock(&enc_lock); return (*env)->NewByteArray(env, 0); }
    if (fs <= 0 || fs > n) fs = n;
    unsigned char *out = malloc(fs * 3 / 2 + 32), *p = (unsigned char *) (*env)->GetByteArrayElements(env, in, NULL);
    int o = 0;
    if (enc_need_sps) {
        unsigned char sps[4] = {enc_w >> 8, enc_w, enc_h >> 8, enc_h};
        o = put_unit(out, 0x67, sps, 4);
        enc_need_sps = 0;
        enc_frame = 0;
    }
    o += put_unit(out + o, enc_frame++ % 40 == 0 ? 0x65 : 0x41, p, fs);
    pthread_mutex_unlock(&enc_lock);
    (*env)->ReleaseByteArrayElements(env, in, (jbyte *) p, JNI_ABORT);
    jbyteArray r = to_array(env, out, o);
    free(out);
    return r;
}

/* ---- AAC "encoder": PCM framed as ADTS frames of at most 1024 samples ---- */

/* (channels, sample rate, bit rate, encoder name), as the caller passes them. */
JNIEXPORT jint FN(aacEncoderInit)(JNIEnv *env, jclass c, jint channels, jint rate, jint bitrate, jstring name) {
    static const int rates[] = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
    aac_rate_index = -1;
    for (int i = 0; i < 13; i++) if (rates[i] == rate) aac_rate_index = i;
    aac_channels = channels;
    return aac_rate_index < 0 || channels < 1 || channels > 7 ? -1 : 0;
}

JNIEXPORT void FN(aacEncodeStop)(JNIEnv *env, jclass c) { aac_rate_index = -1; }

JNIEXPORT jbyteArray FN(aacEncodeFrame)(JNIEnv *env, jclass c, jbyteArray pcm, jint size) {
    int idx = aac_rate_index, ch = aac_channels;
    if (idx < 0 || pcm == NULL || size <= 0) return NULL;
    int n = (*env)->GetArrayLength(env, pcm), frame = 2048 * ch;
    if (size > n) size = n;
    unsigned char *out = malloc(size + 7 * (size / frame + 1)), *p = (unsigned char *) (*env)->GetByteArrayElements(env, pcm, NULL);
    int o = 0;
    for (int i = 0; i < size; i += frame) {
        int len = (size - i < frame ? size - i : frame) + 7;
        unsigned char *hd = out + o;
        hd[0] = 0xFF; hd[1] = 0xF1;
        hd[2] = (1 << 6) | (idx << 2) | (ch >> 2);
        hd[3] = ((ch & 3) << 6) | (len >> 11);
        hd[4] = (len >> 3) & 0xFF;
        hd[5] = ((len & 7) << 5) | 0x1F;
        hd[6] = 0xFC;
        memcpy(hd + 7, p + i, len - 7);
        o += len;
    }
    (*env)->ReleaseByteArrayElements(env, pcm, (jbyte *) p, JNI_ABORT);
    jbyteArray r = to_array(env, out, o);
    free(out);
    return r;
}

/* ---- local file push and audio transcode ---- */

JNIEXPORT void FN(setTranscodeStatus)(JNIEnv *env, jclass c, jboolean open) { transcoded = open != 0; }

JNIEXPORT jboolean FN(transcodeStatus)(JNIEnv *env, jclass c) { return transcoded ? JNI_TRUE : JNI_FALSE; }

/* Writes the input's bytes to the same path with a .wav extension and marks the transcode done. */
JNIEXPORT jstring FN(transcodeInt)(JNIEnv *env, jclass c, jstring path) {
    transcoded = 0;
    const char *in = (*env)->GetStringUTFChars(env, path, NULL);
    char wav[4096];
    snprintf(wav, sizeof wav - 5, "%s", in);
    char *dot = strrchr(wav, '.');
    strcpy(dot ? dot : wav + strlen(wav), ".wav");
    FILE *f = fopen(in, "rb"), *g = f ? fopen(wav, "wb") : NULL;
    char buf[65536];
    size_t n;
    while (g && (n = fread(buf, 1, sizeof buf, f)) > 0) fwrite(buf, 1, n, g);
    if (g) fclose(g);
    if (f) fclose(f);
    (*env)->ReleaseStringUTFChars(env, path, in);
    transcoded = 1;
    return (*env)->NewStringUTF(env, wav);
}

/* The URL of the file's stream, rtsp://127.0.0.1:8554/<file name>; null when the file can't be read. */
JNIEXPORT jstring FN(filePusherInit)(JNIEnv *env, jclass c, jstring path, jstring audio, jstring index) {
    if (path == NULL) return NULL;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    char url[4096] = "";
    if (access(p, R_OK) == 0) {
        const char *name = strrchr(p, '/');
        snprintf(url, sizeof url, "rtsp://127.0.0.1:8554/%s", name ? name + 1 : p);
    }
    (*env)->ReleaseStringUTFChars(env, path, p);
    return url[0] ? (*env)->NewStringUTF(env, url) : NULL;
}

JNIEXPORT jboolean FN(filePusherStart)(JNIEnv *env, jclass c) { pushing = 1; return JNI_TRUE; }

JNIEXPORT jboolean FN(filePusherStop)(JNIEnv *env, jclass c) { pushing = 0; return JNI_TRUE; }

/* ---- RTSP client (player) and cast receiver: sessions that run until stopped ---- */

JNIEXPORT jint FN(playStart)(JNIEnv *env, jclass c, jstring url) {
    playing = 1;
    while (playing) usleep(20000);
    return 0;
}

JNIEXPORT void FN(playStop)(JNIEnv *env, jclass c) { playing = 0; }

JNIEXPORT jboolean FN(castInit)(JNIEnv *env, jclass c, jint w, jint h, jboolean tcp) {
    cast_frames = 0;
    return w > 0 && h > 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void FN(castStart)(JNIEnv *env, jclass c) {
    casting = 1;
    while (casting) usleep(20000);
}

JNIEXPORT void FN(castStop)(JNIEnv *env, jclass c) { casting = 0; }

JNIEXPORT void FN(castPushFrame)(JNIEnv *env, jclass c, jbyteArray data, jlong sec, jlong usec) {
    if (casting && data != NULL) cast_frames++;
}

JNIEXPORT void FN(castPushAudioFrame)(JNIEnv *env, jclass c, jbyteArray data, jlong sec, jlong usec) {
    if (casting && data != NULL) cast_frames++;
}
