/*
 * Stand-in for the engine library "tune" (libtune.so), which cannot be had. It exports every
 * native method that JNILib, MainActivity, TuneConnect, TunePurchase, TunePreferences and
 * WebViewWithIAP declare, and does nothing but record the call: one line per call, the method
 * name then its arguments separated by single spaces (strings as UTF-8, null as "null", booleans
 * as true/false, floats with %g, int arrays as their elements, other objects as "obj"). The line
 * is appended to the file named by the environment variable TUNE_LOG (opened, written and closed
 * on each call, so readers see it at once), or written to stderr when TUNE_LOG is unset.
 * Its answers are fixed: isLibraryLoaded true, onDispatchBackKeyEvent 1, isShopWebViewOpen true,
 * encryptCBC returns its argument (the engine's cipher is not rebuilt),
 * userPreferencesGetString "", every other method 0, false or null.
 */
#include <jni.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static pthread_mutex_t log_lock = PTHREAD_MUTEX_INITIALIZER;

/* One log line under construction. */
typedef struct { JNIEnv *env; FILE *f; char *buf; size_t len; } Line;

/* Starts a line with the method name: the part of the JNI function name after its last '_'. */
static void line_begin(Line *l, JNIEnv *env, const char *func) {
    const char *name = strrchr(func, '_');
    l->env = env; l->buf = NULL; l->len = 0;
    l->f = open_memstream(&l->buf, &l->len);
    if (l->f) fputs(name ? name + 1 : func, l->f);
}

/* Appends a Java string as UTF-8 (not JNI's modified UTF-8), or "null". */
static void line_str(Line *l, jstring s) {
    JNIEnv *env = l->env;
    if (!l->f) return;
    if (!s) { fputs(" null", l->f); return; }
    jsize n = (*env)->GetStringLength(env, s);
    const jchar *c = (*env)->GetStringChars(env, s, NULL);
    if (!c) { fputs(" null", l->f); return; }
    fputc(' ', l->f);
    for (jsize i = 0; i < n; i++) {
        unsigned long u = c[i];
        if (u >= 0xD800 && u < 0xDC00 && i + 1 < n && c[i + 1] >= 0xDC00 && c[i + 1] < 0xE000)
            u = 0x10000 + ((u - 0xD800) << 10) + (c[++i] - 0xDC00);
        else if (u >= 0xD800 && u < 0xE000)
            u = '?'; /* lone surrogate, as Java's UTF-8 encoder does */
        if (u < 0x80) fputc((int)u, l->f);
        else if (u < 0x800) fprintf(l->f, "%c%c", (int)(0xC0 | u >> 6), (int)(0x80 | (u & 0x3F)));
        else if (u < 0x10000) fprintf(l->f, "%c%c%c", (int)(0xE0 | u >> 12),
                                      (int)(0x80 | (u >> 6 & 0x3F)), (int)(0x80 | (u & 0x3F)));
        else fprintf(l->f, "%c%c%c%c", (int)(0xF0 | u >> 18), (int)(0x80 | (u >> 12 & 0x3F)),
                     (int)(0x80 | (u >> 6 & 0x3F)), (int)(0x80 | (u & 0x3F)));
    }
    (*env)->ReleaseStringChars(env, s, c);
}

/* Appends the elements of an int array, or "null". */
static void line_ints(Line *l, jintArray a) {
    JNIEnv *env = l->env;
    if (!l->f) return;
    if (!a) { fputs(" null", l->f); return; }
    jsize n = (*env)->GetArrayLength(env, a);
    jint *e = (*env)->GetIntArrayElements(env, a, NULL);
    if (!e) return;
    for (jsize i = 0; i < n; i++) fprintf(l->f, " %d", (int)e[i]);
    (*env)->ReleaseIntArrayElements(env, a, e, JNI_ABORT);
}

/* Ends the line and writes it, in one write, to TUNE_LOG (append) or stderr. */
static void line_end(Line *l) {
    if (!l->f) return;
    fputc('\n', l->f);
    if (fclose(l->f) == 0 && l->buf) {
        const char *path = getenv("TUNE_LOG");
        pthread_mutex_lock(&log_lock);
        int fd = path && *path ? open(path, O_WRONLY | O_APPEND | O_CREAT | O_CLOEXEC, 0644) : 2;
        if (fd >= 0) {
            for (size_t off = 0; off < l->len;) {
                ssize_t w = write(fd, l->buf + off, l->len - off);
                if (w <= 0) break;
                off += (size_t)w;
            }
            if (fd != 2) close(fd);
        }
        pthread_mutex_unlock(&log_lock);
    }
    free(l->buf);
}

/* FN declares the export for class cls, method name; LOG records the call with its arguments. */
#define FN(ret, cls, name, ...) JNIEXPORT ret JNICALL \
    Java_jp_co_brivonor_groovecoasterzero_##cls##_##name(JNIEnv *env, jclass clazz, ##__VA_ARGS__)
#define LOG(...) do { Line l_; line_begin(&l_, env, __func__); __VA_ARGS__; line_end(&l_); } while (0)
#define S(x)  line_str(&l_, (x))
#define IA(x) line_ints(&l_, (x))
#define I(x)  do { if (l_.f) fprintf(l_.f, " %d", (int)(x)); } while (0)
#define J(x)  do { if (l_.f) fprintf(l_.f, " %lld", (long long)(x)); } while (0)
#define F(x)  do { if (l_.f) fprintf(l_.f, " %g", (double)(x)); } while (0)
#define Z(x)  do { if (l_.f) fputs((x) ? " true" : " false", l_.f); } while (0)
#define O(x)  do { if (l_.f) fputs((x) ? " obj" : " null", l_.f); } while (0)

/* JNILib */
FN(void, JNILib, onWebViewPreviewMusic, jstring a) { LOG(S(a)); }
FN(jint, JNILib, onFrameMove, jlong a) { LOG(J(a)); return 0; }
FN(jint, JNILib, getAudioSource) { LOG(); return 0; }
FN(void, JNILib, onWebViewWwicItemBuyDidFinish, jint a, jint b) { LOG(I(a); I(b)); }
FN(void, JNILib, onTouchEvents, jintArray a) { LOG(IA(a)); }
FN(void, JNILib, setPublisherType, jint a) { LOG(I(a)); }
FN(void, JNILib, onWebViewClose) { LOG(); }
FN(void, JNILib, onWebViewWwicViewWillClose) { LOG(); }
FN(void, JNILib, setLocale, jstring a) { LOG(S(a)); }
FN(void, JNILib, onWebViewWwicAuditionRequest, jint a) { LOG(I(a)); }
FN(void, JNILib, setSavePath, jstring a) { LOG(S(a)); }
FN(void, JNILib, onWebViewWwicAvatarBuyDidFinish, jint a) { LOG(I(a)); }
FN(void, JNILib, setObbPath, jstring a, jstring b) { LOG(S(a); S(b)); }
FN(void, JNILib, onTouchEvent, jfloat a, jfloat b, jint c, jint d) { LOG(F(a); F(b); I(c); I(d)); }
FN(void, JNILib, setCachePath, jstring a) { LOG(S(a)); }
FN(void, JNILib, onInitialize) { LOG(); }
FN(void, JNILib, setApiLevel, jint a) { LOG(I(a)); }
FN(void, JNILib, onSuspend, jboolean a) { LOG(Z(a)); }
FN(void, JNILib, onReceiveActionHeadsetPlug, jboolean a) { LOG(Z(a)); }
FN(void, JNILib, onDestroy) { LOG(); }
FN(jboolean, JNILib, isLibraryLoaded) { LOG(); return JNI_TRUE; }
FN(void, JNILib, onSurfaceChanged, jint a, jint b) { LOG(I(a); I(b)); }
FN(void, JNILib, setMicVolume, jfloat a, jfloat b) { LOG(F(a); F(b)); }
FN(void, JNILib, setDensity, jfloat a) { LOG(F(a)); }
FN(jboolean, JNILib, isShopWebViewOpen) { LOG(); return JNI_TRUE; }
FN(void, JNILib, setResourcePath, jstring a) { LOG(S(a)); }
FN(void, JNILib, onDrawFrame, jlong a) { LOG(J(a)); }
FN(jint, JNILib, onFrameDraw) { LOG(); return 0; }
FN(void, JNILib, onCreate, jint a, jint b, jint c) { LOG(I(a); I(b); I(c)); }
FN(void, JNILib, onSurfaceCreated) { LOG(); }
FN(jboolean, JNILib, onWebViewShouldOverrideUrlLoading, jstring a) { LOG(S(a)); return JNI_FALSE; }
FN(void, JNILib, onWebViewReceivedError) { LOG(); }

/* MainActivity */
FN(void, MainActivity, setInstanceToJNI, jobject a) { LOG(O(a)); }
FN(jint, MainActivity, onDispatchBackKeyEvent, jint a) { LOG(I(a)); return 1; }

/* TuneConnect, TunePurchase */
FN(void, TuneConnect, onConnectionResult, jint a) { LOG(I(a)); }
FN(void, TunePurchase, onConnectionResult, jint a, jint b) { LOG(I(a); I(b)); }

/* TunePreferences */
FN(jstring, TunePreferences, userPreferencesGetString, jstring a) {
    LOG(S(a));
    return (*env)->NewStringUTF(env, "");
}
FN(void, TunePreferences, userPreferencesSetString, jstring a, jstring b) { LOG(S(a); S(b)); }
FN(void, TunePreferences, userPreferencesSave) { LOG(); }

/* WebViewWithIAP */
FN(jstring, WebViewWithIAP, encryptCBC, jstring a) { LOG(S(a)); return a; }
FN(jstring, WebViewWithIAP, decryptCBC, jstring a) { LOG(S(a)); return NULL; }
FN(jint, WebViewWithIAP, getItemNun, jint a) { LOG(I(a)); return 0; }
FN(jstring, WebViewWithIAP, stringEncodedWithBase64, jstring a) { LOG(S(a)); return NULL; }
