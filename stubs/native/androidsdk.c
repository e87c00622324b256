/*
 * Stand-in for the native engine libandroidsdk.so (AvatarCore and VulkanGSRenderer natives).
 * It computes no real avatar and draws nothing: it reads the placeholder files below, moves the
 * character's splat points by each frame, and counts the frames "drawn".
 *
 * Placeholder file formats (all integers int32 little-endian, all floats float32 little-endian):
 *   template model (assets/unified_model.pb): "AKTM" + anything.
 *   shape (shape.pb):                         "AKSH" + anything (not read; may be null).
 *   splat points (sd.ply):                    "AKGS" + count + count * 13 floats per point:
 *                                             x y z, r g b, opacity, scale x y z, rotation x y z.
 *   sd.ply.gz:                                gzip of sd.ply; only stored (uncompressed) deflate
 *                                             blocks are read (python: gzip.compress(d, compresslevel=0)).
 *   animation (idle.pb, mono.pb):             "AKAN" + frameCount + frameCount * 421 floats, one
 *                                             AvatarFrameParams.toFloatArray() layout per frame.
 * A frame moves every point by translation (floats 403..405) and opens the lower third of the
 * character (the "jaw") by jawPose[0] (float 409).
 * Build: stubs/native/build.sh <outdir>. NativeStandIn.kt (tests) reads the frame count.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define FRAME_FLOATS 421
#define POINT_FLOATS 13
#define MAX_HANDLES 1024
#define OFF_TRANSLATION 403
#define OFF_JAW 409

enum { K_FREE, K_AVATAR, K_CHARACTER, K_ANIMATION };

typedef struct {
    int kind;
    int count;     /* points or frames */
    float jawY;    /* characters: points below this y form the jaw */
    float *data;   /* count * POINT_FLOATS or count * FRAME_FLOATS */
} Obj;

static Obj objs[MAX_HANDLES];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int logLevel;
static volatile float benchSink;
static int64_t framesDrawn, drawCalls, blits, frameSeq, beginNs;
static int gpuTiming;
static float lastGpuMs;

static uint32_t rd32(const uint8_t *p) {
    return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t)p[3] << 24;
}

/* Reads count * stride floats after "magic" + count; returns NULL when the bytes do not fit. */
static float *readFloats(const uint8_t *b, size_t n, const char *magic, int stride, int *count) {
    if (n < 8 || memcmp(b, magic, 4) != 0) return NULL;
    int32_t c = (int32_t)rd32(b + 4);
    if (c <= 0 || (size_t)c * stride * 4 > n - 8) return NULL;
    float *f = malloc((size_t)c * stride * sizeof(float));
    if (!f) return NULL;
    for (size_t i = 0; i < (size_t)c * stride; i++) {
        uint32_t u = rd32(b + 8 + 4 * i);
        memcpy(&f[i], &u, 4);
    }
    *count = c;
    return f;
}

/* Gunzips a gzip member made of stored deflate blocks; returns malloc'd bytes or NULL. */
static uint8_t *gunzipStored(const uint8_t *b, size_t n, size_t *outLen) {
    if (n < 18 || b[0] != 0x1f || b[1] != 0x8b || b[2] != 8) return NULL;
    size_t p = 10;
    int flg = b[3];
    if (flg & 4) p += 2 + (size_t)(b[p] | b[p + 1] << 8);
    if (flg & 8) while (p < n && b[p++]) {}
    if (flg & 16) while (p < n && b[p++]) {}
    if (flg & 2) p += 2;
    uint8_t *out = malloc(n);
    size_t len = 0;
    for (int last = 0; !last;) {
        if (!out || p + 5 > n || (b[p] & 6) != 0) { free(out); return NULL; }
        last = b[p] & 1;
        size_t blk = b[p + 1] | b[p + 2] << 8;
        p += 5;
        if (p + blk > n) { free(out); return NULL; }
        memcpy(out + len, b + p, blk);
        len += blk;
        p += blk;
    }
    *outLen = len;
    return out;
}

static jlong put(int kind, int count, float *data, float jawY) {
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_HANDLES; i++) {
        if (objs[i].kind == K_FREE) {
            objs[i] = (Obj){kind, count, jawY, data};
            pthread_mutex_unlock(&lock);
            return i + 1;
        }
    }
    pthread_mutex_unlock(&lock);
    free(data);
    return 0;
}

/* Call with lock held. */
static Obj *get(jlong h, int kind) {
    return h > 0 && h <= MAX_HANDLES && objs[h - 1].kind == kind ? &objs[h - 1] : NULL;
}

static void drop(jlong h, int kind) {
    pthread_mutex_lock(&lock);
    Obj *o = get(h, kind);
    if (o) { free(o->data); *o = (Obj){0}; }
    pthread_mutex_unlock(&lock);
}

static double nowMs(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1e3 + t.tv_nsec / 1e6;
}

/* ---- AvatarCore, companion @JvmStatic natives (static on AvatarCore) ---- */

JNIEXPORT void JNICALL Java_ai_vallavex_avatarkit_avatar_AvatarCore_nativeSetLogLevel(JNIEnv *env, jclass c, jint level) {
    logLevel = level;
}

JNIEXPORT void JNICALL Java_ai_vallavex_avatarkit_avatar_AvatarCore_benchmarkMatrixMultiply(JNIEnv *env, jclass c) {
    float a[16][16], r = 0;
    for (int i = 0; i < 16; i++)
        for (int j = 0; j < 16; j++) a[i][j] = (float)(i + j) / 16;
    for (int i = 0; i < 16; i++)
        for (int j = 0; j < 16; j++)
            for (int k = 0; k < 16; k++) r += a[i][k] * a[k][j];
    benchSink = r;
}

JNIEXPORT jint JNICALL Java_ai_vallavex_avatarkit_avatar_AvatarCore_nativeCanRenderFlags(JNIEnv *env, jclass c, jstring flagsCsv) {
    return 1; /* nonzero: every flag set is renderable */
}

/* ---- AvatarCore instance natives ---- */

JNIEXPORT jlong JNICALL Java_ai_vallavex_avatarkit_avatar_AvatarCore_nativeInitialize(JNIEnv *env, jobject self, jbyteArray model) {
    jbyte m[4];
    if (!model || (*env)->GetArrayLength(env, model) < 4) return 0;
    (*env)->GetByteArrayRegion(env, model, 0, 4, m);
    return memcmp(m, "AKTM", 4) == 0 ? put(K_AVATAR, 0, NULL, 0) : 0;
}

static float *readArray(JNIEnv *env, jbyteArray arr, const char *magic, int stride, int *count) {
    jsize n = (*env)->GetArrayLength(env, arr);
    jbyte *b = (*env)->GetByteArrayElements(env, arr, NULL);
    if (!b) return NULL;
    size_t plainLen;
    uint8_t *plain = gunzipStored((uint8_t *)b, n, &plainLen);
    float *f = plain ? readFloats(plain, plainLen, magic, stride, count)
                     : readFloats((uint8_t *)b, n, magic, stride, count);
    free(plain);
    (*env)->ReleaseByteArrayElements(env, arr, b, JNI_ABORT);
    return f;
}

static int avatarValid(jlong h) {
    pthread_mutex_lock(&lock);
    int ok = get(h, K_AVATAR) != NULL;
    pthread_mutex_unlock(&lock);
    return ok;
}

JNIEXPORT jlong JNICALL Java_ai_vallavex_avatarkit_avatar_AvatarCore_nativeLoadCharacter(
        JNIEnv *env, jobject self, jlong avatar, jbyteArray shape, jbyteArray gsPoints, jstring flags) {
    int count;
    float *pts;
    if (!gsPoints || !avatarValid(avatar) || !(pts = readArray(env, gsPoints, "AKGS", POINT_FLOATS, &count))) return 0;
    float lo = pts[1], hi = pts[1];
    for (int i = 1; i < count; i++) {
        float y = pts[i * POINT_FLOATS + 1];
        if (y < lo) lo = y;
        if (y > hi) hi = y;
    }
    return put(K_CHARACTER, count, pts, lo + (hi - lo) / 3);
}

JNIEXPORT jlong JNICALL Java_ai_vallavex_avatarkit_avatar_AvatarCore_nativeLoadAnimation(JNIEnv *env, jobject self, jlong avatar, jbyteArray data) {
    int count;
    float *frames;
    if (!data || !avatarValid(avatar) || !(frames = readArray(env, data, "AKAN", FRAME_FLOATS, &count))) return 0;
    return put(K_ANIMATION, count, frames, 0);
}

JNIEXPORT jint JNICALL Java_ai_vallavex_avatarkit_avatar_AvatarCore_nativeGetAnimationFrameCount(JNIEnv *env, jobject self, jlong anim) {
    pthread_mutex_lock(&lock);
    Obj *o = get(anim, K_ANIMATION);
    int n = o ? o->count : 0;
    pthread_mutex_unlock(&lock);
    return n;
}

JNIEXPORT jfloatArray JNICALL Java_ai_vallavex_avatarkit_avatar_AvatarCore_nativeGetFrameFromAnimation(JNIEnv *env, jobject self, jlong anim, jint index) {
    jfloatArray r = NULL;
    pthread_mutex_lock(&lock);
    Obj *o = get(anim, K_ANIMATION);
    if (o && index >= 0 && index < o->count && (r = (*env)->NewFloatArray(env, FRAME_FLOATS)))
        (*env)->SetFloatArrayRegion(env, r, 0, FRAME_FLOATS, o->data + (size_t)index * FRAME_FLOATS);
    pthread_mutex_unlock(&lock);
    return r;
}

/* Character points moved by the frame, after a header of `header` floats [count, ms]; NULL on a bad handle. */
static jfloatArray compute(JNIEnv *env, jlong avatar, jlong character, jfloatArray params, int header) {
    double t0 = nowMs();
    float p[FRAME_FLOATS] = {0};
    jsize n = params ? (*env)->GetArrayLength(env, params) : 0;
    if (params) (*env)->GetFloatArrayRegion(env, params, 0, n < FRAME_FLOATS ? n : FRAME_FLOATS, p);
    jfloatArray r = NULL;
    pthread_mutex_lock(&lock);
    Obj *c = get(character, K_CHARACTER);
    if (get(avatar, K_AVATAR) && c) {
        size_t len = (size_t)c->count * POINT_FLOATS;
        float *out = malloc((len + header) * sizeof(float));
        if (out) {
            float *q = out + header;
            memcpy(q, c->data, len * sizeof(float));
            for (int i = 0; i < c->count; i++, q += POINT_FLOATS) {
                if (q[1] < c->jawY) q[1] = c->jawY - (c->jawY - q[1]) * (1 + p[OFF_JAW]);
                for (int k = 0; k < 3; k++) q[k] += p[OFF_TRANSLATION + k];
            }
            if (header) { out[0] = (float)c->count; out[1] = (float)(nowMs() - t0); }
            if ((r = (*env)->NewFloatArray(env, (jsize)(len + header))))
                (*env)->SetFloatArrayRegion(env, r, 0, (jsize)(len + header), out);
            free(out);
        }
    }
    pthread_mutex_unlock(&lock);
    return r;
}

JNIEXPORT jfloatArray JNICALL Java_ai_vallavex_avatarkit_avatar_AvatarCore_nativeComputeFrameAsSplatPoints(
        JNIEnv *env, jobject self, jlong avatar, jlong character, jfloatArray params) {
    jfloatArray r = compute(env, avatar, character, params, 2);
    return r ? r : (*env)->NewFloatArray(env, 2); /* [0, 0]: no points */
}

JNIEXPORT jfloatArray JNICALL Java_ai_vallavex_avatarkit_avatar_AvatarCore_nativeComputeFrameAsSplatPointsFlat(
        JNIEnv *env, jobject self, jlong avatar, jlong character, jfloatArray params) {
    return compute(env, avatar, character, params, 0);
}

JNIEXPORT void JNICALL Java_ai_vallavex_avatarkit_avatar_AvatarCore_nativeRelease(JNIEnv *env, jobject self, jlong avatar) {
    drop(avatar, K_AVATAR);
}

JNIEXPORT void JNICALL Java_ai_vallavex_avatarkit_avatar_AvatarCore_nativeReleaseCharacter(
        JNIEnv *env, jobject self, jlong avatar, jlong character, jlong anim) {
    drop(character, K_CHARACTER);
    drop(anim, K_ANIMATION);
}

JNIEXPORT jstring JNICALL Java_ai_vallavex_avatarkit_avatar_AvatarCore_nativeGetVersion(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "1.0.0-standin");
}

JNIEXPORT jint JNICALL Java_ai_vallavex_avatarkit_avatar_AvatarCore_nativeSetEyeTracking(
        JNIEnv *env, jobject self, jlong avatar, jlong character, jboolean enabled, jboolean autoEyelid,
        jfloat eyelidThreshold, jfloat x, jfloat y, jfloat z) {
    pthread_mutex_lock(&lock);
    int ok = get(character, K_CHARACTER) != NULL;
    pthread_mutex_unlock(&lock);
    return ok ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_ai_vallavex_avatarkit_avatar_AvatarCore_nativeGetPointCount(JNIEnv *env, jobject self, jlong character) {
    pthread_mutex_lock(&lock);
    Obj *o = get(character, K_CHARACTER);
    int n = o ? o->count : 0;
    pthread_mutex_unlock(&lock);
    return n;
}

/* ---- VulkanGSRenderer instance natives: any core handle is accepted ---- */

JNIEXPORT jlong JNICALL Java_ai_vallavex_avatarkit_vulkan_VulkanGSRenderer_nativeBeginFrame(JNIEnv *env, jobject self, jlong core) {
    __atomic_store_n(&beginNs, (int64_t)(nowMs() * 1e6), __ATOMIC_SEQ_CST);
    return __atomic_add_fetch(&frameSeq, 1, __ATOMIC_SEQ_CST);
}

JNIEXPORT jboolean JNICALL Java_ai_vallavex_avatarkit_vulkan_VulkanGSRenderer_nativeEndFrame(JNIEnv *env, jobject self, jlong core, jlong cmd) {
    if (!cmd) return JNI_FALSE;
    lastGpuMs = (float)(nowMs() - __atomic_load_n(&beginNs, __ATOMIC_SEQ_CST) / 1e6);
    __atomic_add_fetch(&framesDrawn, 1, __ATOMIC_SEQ_CST);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_ai_vallavex_avatarkit_vulkan_VulkanGSRenderer_nativeAbortFrame(JNIEnv *env, jobject self, jlong core, jlong cmd) {
}

JNIEXPORT jboolean JNICALL Java_ai_vallavex_avatarkit_vulkan_VulkanGSRenderer_nativeDrawSplats(
        JNIEnv *env, jobject self, jlong core, jlong cmd, jlong pipeline, jlong vertexBuffer,
        jlong uniformBuffer, jint splatCount, jlong renderPass) {
    if (!cmd || splatCount < 0) return JNI_FALSE;
    __atomic_add_fetch(&drawCalls, 1, __ATOMIC_SEQ_CST);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_ai_vallavex_avatarkit_vulkan_VulkanGSRenderer_nativeBlitToSwapchain(
        JNIEnv *env, jobject self, jlong core, jlong cmd, jfloat x, jfloat y, jfloat scale) {
    if (!cmd) return JNI_FALSE;
    __atomic_add_fetch(&blits, 1, __ATOMIC_SEQ_CST);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_ai_vallavex_avatarkit_vulkan_VulkanGSRenderer_nativeSetGpuTimingEnabled(JNIEnv *env, jobject self, jlong core, jboolean enabled) {
    gpuTiming = enabled;
}

JNIEXPORT jfloat JNICALL Java_ai_vallavex_avatarkit_vulkan_VulkanGSRenderer_nativeGetLastGpuRenderMs(JNIEnv *env, jobject self, jlong core) {
    return gpuTiming ? lastGpuMs : 0.0f;
}

/* ---- test helper: ai.vallavex.avatarkit.stubs.NativeStandIn (stubs/native/NativeStandIn.kt) ---- */

JNIEXPORT jlong JNICALL Java_ai_vallavex_avatarkit_stubs_NativeStandIn_framesDrawn(JNIEnv *env, jclass c) {
    return __atomic_load_n(&framesDrawn, __ATOMIC_SEQ_CST);
}
