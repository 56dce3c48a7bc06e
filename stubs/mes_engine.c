/*
 * mes_engine.c - a plain stand-in for the app's native engine ("MES").
 *
 * The real engine is C++ drawing with OpenGL ES and is not available here.
 * This library answers every external function the app declares and logs
 * each call (its name and arguments) with android.util.Log.i under the
 * single tag "MESEngine", so a run or a test can read what reached the
 * engine. onNativeBackgroundTick returns 0 (no work left).
 * Nothing more: no drawing, no state.
 *
 * Log line: name(arg1, arg2, ...) - strings as text, ints %d, floats %g,
 * booleans true/false, byte[]/float[] as byte[N]/float[N], a Bitmap as WxH,
 * any other object as "assets"; null values as null.
 */
#include <jni.h>
#include <stdio.h>
#include <stdarg.h>
#include <string.h>

#define MES_TAG "MESEngine"

/* A log line under construction. */
typedef struct {
    char buf[4096];
    size_t len;
    int nargs;
} line_t;

/* Appends formatted text, never past the end of the buffer. */
static void add(line_t *l, const char *fmt, ...) {
    if (l->len >= sizeof l->buf - 1) return;
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(l->buf + l->len, sizeof l->buf - l->len, fmt, ap);
    va_end(ap);
    if (n < 0) return;
    l->len += (size_t) n;
    if (l->len > sizeof l->buf - 1) l->len = sizeof l->buf - 1;
}

static void begin(line_t *l, const char *name) {
    l->buf[0] = '\0';
    l->len = 0;
    l->nargs = 0;
    add(l, "%s(", name);
}

static void sep(line_t *l) {
    if (l->nargs++ > 0) add(l, ", ");
}

static void arg_int(line_t *l, jint v) { sep(l); add(l, "%d", (int) v); }
static void arg_float(line_t *l, jfloat v) { sep(l); add(l, "%g", (double) v); }
static void arg_bool(line_t *l, jboolean v) { sep(l); add(l, "%s", v ? "true" : "false"); }

static void arg_str(JNIEnv *env, line_t *l, jstring s) {
    sep(l);
    if (s == NULL) { add(l, "null"); return; }
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    if (c == NULL) { (*env)->ExceptionClear(env); add(l, "null"); return; }
    add(l, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

/* byte[] / float[] as kind[N]. */
static void arg_array(JNIEnv *env, line_t *l, const char *kind, jarray a) {
    sep(l);
    if (a == NULL) { add(l, "null"); return; }
    add(l, "%s[%d]", kind, (int) (*env)->GetArrayLength(env, a));
}

/* Calls an int getter on obj; -1 (exception cleared) on failure. */
static jint int_getter(JNIEnv *env, jobject obj, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    if (cls == NULL) { (*env)->ExceptionClear(env); return -1; }
    jmethodID m = (*env)->GetMethodID(env, cls, name, "()I");
    (*env)->DeleteLocalRef(env, cls);
    if (m == NULL) { (*env)->ExceptionClear(env); return -1; }
    jint r = (*env)->CallIntMethod(env, obj, m);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return -1; }
    return r;
}

/* Bitmap as WxH. */
static void arg_bitmap(JNIEnv *env, line_t *l, jobject bmp) {
    sep(l);
    if (bmp == NULL) { add(l, "null"); return; }
    jint w = int_getter(env, bmp, "getWidth");
    jint h = int_getter(env, bmp, "getHeight");
    add(l, "%dx%d", (int) w, (int) h);
}

/* AssetManager (or any other object) as "assets". */
static void arg_obj(line_t *l, jobject o) {
    sep(l);
    add(l, "%s", o == NULL ? "null" : "assets");
}

/* Calls android.util.Log.i(tag, msg) through JNI; returns Log.i's result or -1. */
static jint log_i(JNIEnv *env, const char *tag, const char *msg) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    if (log == NULL) { (*env)->ExceptionClear(env); return -1; }
    jmethodID mi = (*env)->GetStaticMethodID(env, log, "i",
                                             "(Ljava/lang/String;Ljava/lang/String;)I");
    if (mi == NULL) {
        (*env)->ExceptionClear(env);
        (*env)->DeleteLocalRef(env, log);
        return -1;
    }
    jstring jtag = (*env)->NewStringUTF(env, tag);
    jstring jmsg = (*env)->NewStringUTF(env, msg);
    jint r = -1;
    if (jtag != NULL && jmsg != NULL) {
        r = (*env)->CallStaticIntMethod(env, log, mi, jtag, jmsg);
    }
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); r = -1; }
    if (jtag != NULL) (*env)->DeleteLocalRef(env, jtag);
    if (jmsg != NULL) (*env)->DeleteLocalRef(env, jmsg);
    (*env)->DeleteLocalRef(env, log);
    return r;
}

/* Closes the line and logs it. */
static void emit(JNIEnv *env, line_t *l) {
    add(l, ")");
    log_i(env, MES_TAG, l->buf);
}

/* Logs a call without arguments. */
static void log_noargs(JNIEnv *env, const char *name) {
    line_t l;
    begin(&l, name);
    emit(env, &l);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void) vm; (void) reserved;
    return JNI_VERSION_1_6;
}

/* ---- A) instance methods of org.lorvetro.mesNativeAdapter ---- */

JNIEXPORT void JNICALL
Java_org_lorvetro_mesNativeAdapter_onNativeCreate(JNIEnv *env, jobject thiz,
        jint dpi, jfloat displaySize, jfloat retinaScale,
        jstring deviceUID, jstring deviceName, jstring deviceModel, jstring deviceOS,
        jstring bundleID, jstring language, jint width, jint height,
        jboolean restore, jobject assetManager) {
    (void) thiz;
    line_t l;
    begin(&l, "onNativeCreate");
    arg_int(&l, dpi);
    arg_float(&l, displaySize);
    arg_float(&l, retinaScale);
    arg_str(env, &l, deviceUID);
    arg_str(env, &l, deviceName);
    arg_str(env, &l, deviceModel);
    arg_str(env, &l, deviceOS);
    arg_str(env, &l, bundleID);
    arg_str(env, &l, language);
    arg_int(&l, width);
    arg_int(&l, height);
    arg_bool(&l, restore);
    arg_obj(&l, assetManager);
    emit(env, &l);
}

JNIEXPORT jint JNICALL
Java_org_lorvetro_mesNativeAdapter_onNativeBackgroundTick(JNIEnv *env, jobject thiz,
        jboolean ticks) {
    (void) thiz;
    line_t l;
    begin(&l, "onNativeBackgroundTick");
    arg_bool(&l, ticks);
    emit(env, &l);
    return 0; /* no work left */
}

JNIEXPORT void JNICALL
Java_org_lorvetro_mesNativeAdapter_onNativeHandleNotification(JNIEnv *env, jobject thiz,
        jstring response) {
    (void) thiz;
    line_t l;
    begin(&l, "onNativeHandleNotification");
    arg_str(env, &l, response);
    emit(env, &l);
}

JNIEXPORT void JNICALL
Java_org_lorvetro_mesNativeAdapter_onNativeDidReceiveNotification(JNIEnv *env, jobject thiz,
        jstring title, jstring body, jstring extra, jboolean silent, jboolean tapped) {
    (void) thiz;
    line_t l;
    begin(&l, "onNativeDidReceiveNotification");
    arg_str(env, &l, title);
    arg_str(env, &l, body);
    arg_str(env, &l, extra);
    arg_bool(&l, silent);
    arg_bool(&l, tapped);
    emit(env, &l);
}

/* ---- B) companion @JvmStatic: static methods of the outer class mesNativeAdapter ---- */

JNIEXPORT void JNICALL
Java_org_lorvetro_mesNativeAdapter_onNativeRender(JNIEnv *env, jclass clazz) {
    (void) clazz;
    log_noargs(env, "onNativeRender");
}

JNIEXPORT void JNICALL
Java_org_lorvetro_mesNativeAdapter_onNativeNewTokenReceived(JNIEnv *env, jclass clazz,
        jstring token) {
    (void) clazz;
    line_t l;
    begin(&l, "onNativeNewTokenReceived");
    arg_str(env, &l, token);
    emit(env, &l);
}

JNIEXPORT void JNICALL
Java_org_lorvetro_mesNativeAdapter_onNativeBiometryResult(JNIEnv *env, jclass clazz,
        jint result) {
    (void) clazz;
    line_t l;
    begin(&l, "onNativeBiometryResult");
    arg_int(&l, result);
    emit(env, &l);
}

JNIEXPORT void JNICALL
Java_org_lorvetro_mesNativeAdapter_onNativeCacheDirectoryChanged(JNIEnv *env, jclass clazz) {
    (void) clazz;
    log_noargs(env, "onNativeCacheDirectoryChanged");
}

JNIEXPORT void JNICALL
Java_org_lorvetro_mesNativeAdapter_onNativeDisableBackgroundMode(JNIEnv *env, jclass clazz) {
    (void) clazz;
    log_noargs(env, "onNativeDisableBackgroundMode");
}

JNIEXPORT void JNICALL
Java_org_lorvetro_mesNativeAdapter_onNativeSetMesDirectories(JNIEnv *env, jclass clazz,
        jstring dir, jstring cacheDir) {
    (void) clazz;
    line_t l;
    begin(&l, "onNativeSetMesDirectories");
    arg_str(env, &l, dir);
    arg_str(env, &l, cacheDir);
    emit(env, &l);
}

/* ---- C) instance methods of org.lorvetro.mesActivity$Bridge ($ -> _00024) ---- */

JNIEXPORT void JNICALL
Java_org_lorvetro_mesActivity_00024Bridge_sendBarcodeResult(JNIEnv *env, jobject thiz,
        jstring value) {
    (void) thiz;
    line_t l;
    begin(&l, "sendBarcodeResult");
    arg_str(env, &l, value);
    emit(env, &l);
}

JNIEXPORT void JNICALL
Java_org_lorvetro_mesActivity_00024Bridge_sendCameraFrame2(JNIEnv *env, jobject thiz,
        jint type, jint width, jint height, jbyteArray data, jobject bitmap, jint rotation) {
    (void) thiz;
    line_t l;
    begin(&l, "sendCameraFrame2");
    arg_int(&l, type);
    arg_int(&l, width);
    arg_int(&l, height);
    arg_array(env, &l, "byte", data);
    arg_bitmap(env, &l, bitmap);
    arg_int(&l, rotation);
    emit(env, &l);
}

JNIEXPORT void JNICALL
Java_org_lorvetro_mesActivity_00024Bridge_startAssociation(JNIEnv *env, jobject thiz) {
    (void) thiz;
    log_noargs(env, "startAssociation");
}

JNIEXPORT void JNICALL
Java_org_lorvetro_mesActivity_00024Bridge_endAssociation(JNIEnv *env, jobject thiz) {
    (void) thiz;
    log_noargs(env, "endAssociation");
}

JNIEXPORT void JNICALL
Java_org_lorvetro_mesActivity_00024Bridge_dispatchTouch(JNIEnv *env, jobject thiz,
        jint pointerId, jfloat x, jfloat y, jint state) {
    (void) thiz;
    line_t l;
    begin(&l, "dispatchTouch");
    arg_int(&l, pointerId);
    arg_float(&l, x);
    arg_float(&l, y);
    arg_int(&l, state);
    emit(env, &l);
}

JNIEXPORT void JNICALL
Java_org_lorvetro_mesActivity_00024Bridge_resizeView(JNIEnv *env, jobject thiz,
        jint width, jint height) {
    (void) thiz;
    line_t l;
    begin(&l, "resizeView");
    arg_int(&l, width);
    arg_int(&l, height);
    emit(env, &l);
}

JNIEXPORT void JNICALL
Java_org_lorvetro_mesActivity_00024Bridge_sendEditorText(JNIEnv *env, jobject thiz,
        jstring text) {
    (void) thiz;
    line_t l;
    begin(&l, "sendEditorText");
    arg_str(env, &l, text);
    emit(env, &l);
}

JNIEXPORT void JNICALL
Java_org_lorvetro_mesActivity_00024Bridge_sendPickedUri(JNIEnv *env, jobject thiz,
        jint picker, jstring uri) {
    (void) thiz;
    line_t l;
    begin(&l, "sendPickedUri");
    arg_int(&l, picker);
    arg_str(env, &l, uri);
    emit(env, &l);
}

JNIEXPORT void JNICALL
Java_org_lorvetro_mesActivity_00024Bridge_sendRotationMatrix(JNIEnv *env, jobject thiz,
        jfloatArray matrix) {
    (void) thiz;
    line_t l;
    begin(&l, "sendRotationMatrix");
    arg_array(env, &l, "float", matrix);
    emit(env, &l);
}
