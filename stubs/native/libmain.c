/*
 * Stand-in for the game's native engine (libmain: the OpenKODE-style C++ engine, its renderer and
 * FMOD sound), which is not part of this project. It implements every `native` method of the Java
 * layer in the plainest way: it logs the call and its arguments through android.util.Log.i("libmain", ...)
 * and returns false / 0 / null (a picture handed to OnPictureTaken is logged as hex); getLocalized(key) returns the key, kdOpenAssetFd returns -1,
 * getPlaygroundJson returns "{}", sendReport returns true. It never calls the Java side by itself.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(cls, name) JNICALL Java_com_g5e_##cls##_##name

static void say(JNIEnv *env, const char *fmt, ...)
{
    va_list args;
    va_start(args, fmt);
    int size = vsnprintf(NULL, 0, fmt, args) + 1;
    va_end(args);
    char *line = malloc(size);
    va_start(args, fmt);
    vsnprintf(line, size, fmt, args);
    va_end(args);

    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "libmain");
    jstring msg = (*env)->NewStringUTF(env, line);
    (*env)->CallStaticIntMethod(env, log, info, tag, msg);
    free(line);
    (*env)->DeleteLocalRef(env, msg);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

/* text of a Java object (String, String[] joined with ',', else toString()) into buf */
static const char *text(JNIEnv *env, jobject obj, char *buf, size_t size)
{
    buf[0] = 0;
    if (obj == NULL)
        return strncpy(buf, "null", size);

    jclass strings = (*env)->FindClass(env, "[Ljava/lang/String;");
    if ((*env)->IsInstanceOf(env, obj, strings)) {
        jsize n = (*env)->GetArrayLength(env, obj);
        size_t used = 0;
        for (jsize i = 0; i < n && used + 1 < size; ++i) {
            jobject item = (*env)->GetObjectArrayElement(env, obj, i);
            if (i)
                buf[used++] = ',', buf[used] = 0;
            text(env, item, buf + used, size - used);
            used += strlen(buf + used);
            (*env)->DeleteLocalRef(env, item);
        }
        (*env)->DeleteLocalRef(env, strings);
        return buf;
    }
    (*env)->DeleteLocalRef(env, strings);

    jclass object = (*env)->FindClass(env, "java/lang/Object");
    jstring str = (*env)->CallObjectMethod(env, obj, (*env)->GetMethodID(env, object, "toString", "()Ljava/lang/String;"));
    (*env)->DeleteLocalRef(env, object);
    if (str == NULL)
        return strncpy(buf, "null", size);

    const char *chars = (*env)->GetStringUTFChars(env, str, NULL);
    snprintf(buf, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, str, chars);
    (*env)->DeleteLocalRef(env, str);
    return buf;
}

#define T(obj) text(env, (obj), (char[4096]){0}, 4096)

/* a String-returning no-argument method of obj */
static jobject call(JNIEnv *env, jobject obj, const char *name)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jobject out = (*env)->CallObjectMethod(env, obj, (*env)->GetMethodID(env, cls, name, "()Ljava/lang/String;"));
    (*env)->DeleteLocalRef(env, cls);
    return out;
}

/* KDUtils */
jstring FN(KDUtils, getLocalized)(JNIEnv *env, jclass c, jstring key) { say(env, "getLocalized(%s)", T(key)); return key; }

/* KDNativeContext */
void FN(KDNativeContext, kdOpenURL_1done)(JNIEnv *env, jobject o, jlong request, jint error) { say(env, "kdOpenURL_done(%lld, %d)", (long long)request, error); }
void FN(KDNativeContext, kdShowMessageNative)(JNIEnv *env, jobject o, jlong box, jint action) { say(env, "kdShowMessageNative(%lld, %d)", (long long)box, action); }
void FN(KDNativeContext, kdDisplayChanged)(JNIEnv *env, jobject o) { say(env, "kdDisplayChanged()"); }
void FN(KDNativeContext, kdInitNative)(JNIEnv *env, jobject o) { say(env, "kdInitNative()"); }
void FN(KDNativeContext, kdShutdownNative)(JNIEnv *env, jobject o) { say(env, "kdShutdownNative()"); }
jint FN(KDNativeContext, kdSetenvNative)(JNIEnv *env, jobject o, jstring key, jstring value) { say(env, "kdSetenvNative(%s, %s)", T(key), T(value)); return 0; }
jint FN(KDNativeContext, kdOpenAssetFd)(JNIEnv *env, jobject o, jstring path, jlongArray results) { say(env, "kdOpenAssetFd(%s)", T(path)); return -1; }

/* KDNativeActivity */
void FN(KDNativeActivity, onCreateNative)(JNIEnv *env, jobject o, jobjectArray modules) { say(env, "onCreateNative(%s)", T(modules)); }
void FN(KDNativeActivity, onDestroyNative)(JNIEnv *env, jobject o) { say(env, "onDestroyNative()"); }
void FN(KDNativeActivity, onResumeNative)(JNIEnv *env, jobject o) { say(env, "onResumeNative()"); }
void FN(KDNativeActivity, onPauseNative)(JNIEnv *env, jobject o) { say(env, "onPauseNative()"); }

/* MainActivity */
void FN(paranormalsocietypg_android_MainActivity, nativeOnActivityResult)(JNIEnv *env, jclass c, jobject activity, jint request, jint result, jobject data)
{ say(env, "nativeOnActivityResult(%d, %d, %s)", request, result, T(data)); }

/* KDNativeDispatchSource, KDDispatchQueue */
void FN(KDNativeDispatchSource, PushData)(JNIEnv *env, jobject o, jlong data) { say(env, "PushData(%lld)", (long long)data); }
void FN(KDDispatchQueue_00024NativeWorkItem, invoke)(JNIEnv *env, jclass c, jlong a, jlong b) { say(env, "invoke(%lld, %lld)", (long long)a, (long long)b); }

/* KDNativeStore: the request as the engine reads it (failed (1) and canceled (3) requests carry an error, purchased (0) and restored (2) ones a receipt) */
void FN(KDNativeStore, OnRequestStateChanged)(JNIEnv *env, jobject o, jobject request)
{
    jclass cls = (*env)->GetObjectClass(env, request);
    jint state = (*env)->CallIntMethod(env, request, (*env)->GetMethodID(env, cls, "GetState", "()I"));
    (*env)->DeleteLocalRef(env, cls);
    say(env, "OnRequestStateChanged(%d, %s, %s, %s)", state, T(call(env, request, "GetProductID")),
        state == 1 || state == 3 ? T(call(env, request, "GetLocalizedError")) : "null", state == 0 || state == 2 ? T(call(env, request, "GetReceipt")) : "null");
}

/* KDNativeWindow */
jboolean FN(KDNativeWindow, nativeOnCharEvent)(JNIEnv *env, jclass c, jlong h, jint chr, jobject e) { say(env, "nativeOnCharEvent(%lld, %d)", (long long)h, chr); return JNI_FALSE; }
void FN(KDNativeWindow, nativeOnFocusChanged)(JNIEnv *env, jclass c, jlong h, jboolean focus) { say(env, "nativeOnFocusChanged(%lld, %d)", (long long)h, focus); }
jboolean FN(KDNativeWindow, nativeOnGamepadEvent)(JNIEnv *env, jclass c, jlong h, jint action, jint key, jobject e) { say(env, "nativeOnGamepadEvent(%lld, %d, %d)", (long long)h, action, key); return JNI_FALSE; }
jboolean FN(KDNativeWindow, nativeOnJoystickEvent)(JNIEnv *env, jclass c, jlong h, jobject e) { say(env, "nativeOnJoystickEvent(%lld)", (long long)h); return JNI_FALSE; }
jboolean FN(KDNativeWindow, nativeOnKeyEvent)(JNIEnv *env, jclass c, jlong h, jint action, jint key, jobject e) { say(env, "nativeOnKeyEvent(%lld, %d, %d)", (long long)h, action, key); return JNI_FALSE; }
jboolean FN(KDNativeWindow, nativeOnPointerEvent)(JNIEnv *env, jclass c, jlong h, jobject e) { say(env, "nativeOnPointerEvent(%lld, %s)", (long long)h, T(e)); return JNI_FALSE; }
void FN(KDNativeWindow, nativeOnSurfaceDestroyed)(JNIEnv *env, jclass c, jlong h) { say(env, "nativeOnSurfaceDestroyed(%lld)", (long long)h); }

/* pgpl */
void FN(pgpl_Util, OnPushReceived)(JNIEnv *env, jobject o, jstring data) { say(env, "OnPushReceived(%s)", T(data)); }
void FN(pgpl_GeoLocation, CallbackGetPosition)(JNIEnv *env, jobject o, jint res, jfloat lat, jfloat lon) { say(env, "CallbackGetPosition(%d, %f, %f)", res, lat, lon); }
/* the picture's bytes in hex, as the engine would take them */
void FN(pgpl_PhotoHelper, OnPictureTaken)(JNIEnv *env, jobject o, jbyteArray picture)
{
    jsize n = picture == NULL ? 0 : (*env)->GetArrayLength(env, picture);
    char *hex = malloc(2 * n + 1);
    jbyte *bytes = picture == NULL ? NULL : (*env)->GetByteArrayElements(env, picture, NULL);
    for (jsize i = 0; i < n; ++i)
        sprintf(hex + 2 * i, "%02x", (unsigned char)bytes[i]);
    hex[2 * n] = 0;
    if (bytes)
        (*env)->ReleaseByteArrayElements(env, picture, bytes, JNI_ABORT);
    say(env, "OnPictureTaken(%s)", hex);
    free(hex);
}
void FN(pgpl_SmartLock, CallbackSave)(JNIEnv *env, jobject o, jint code) { say(env, "CallbackSave(%d)", code); }
void FN(pgpl_SmartLock, CallbackRead)(JNIEnv *env, jobject o, jint code, jobjectArray tokens) { say(env, "CallbackRead(%d, %s)", code, T(tokens)); }
void FN(pgpl_SmartLock, CallbackDelete)(JNIEnv *env, jobject o, jint code) { say(env, "CallbackDelete(%d)", code); }
void FN(pgpl_Facebook, CallbackLogin)(JNIEnv *env, jobject o, jint error) { say(env, "CallbackLogin(%d)", error); }
void FN(pgpl_Facebook, CallbackDialog)(JNIEnv *env, jobject o, jint error, jobjectArray data) { say(env, "CallbackDialog(%d, %s)", error, T(data)); }

/* xpromo */
void FN(xpromo_DeeplinkReporter, handleOpenURL)(JNIEnv *env, jclass c, jstring url) { say(env, "handleOpenURL(%s)", T(url)); }
void FN(xpromo_PushwooshBloatware, gotHardwareID)(JNIEnv *env, jobject o, jstring id) { say(env, "gotHardwareID(%s)", T(id)); }
jboolean FN(xpromo_IsolatedHelperService_00024Impl, sendReport)(JNIEnv *env, jobject o, jstring key, jstring value) { say(env, "sendReport(%s, %s)", T(key), T(value)); return JNI_TRUE; }
jstring FN(xpromo_IsolatedHelperService_00024Impl, getPlaygroundJson)(JNIEnv *env, jobject o) { say(env, "getPlaygroundJson()"); return (*env)->NewStringUTF(env, "{}"); }
void FN(xpromo_IsolatedHelperService, nativeCreate)(JNIEnv *env, jobject o) { say(env, "nativeCreate()"); }
void FN(xpromo_IsolatedHelperService, nativeDestroy)(JNIEnv *env, jobject o) { say(env, "nativeDestroy()"); }
