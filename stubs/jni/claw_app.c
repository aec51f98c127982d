/*
 * Stand-in for libClawApp, the game engine's native library, which is not part of this code.
 * It implements every native method of the Java layer and does no engine work: each call is
 * recorded as one line "Class.method(arguments)", appended to the file that the Java system
 * property claw.engine.log names (nothing is recorded while it is unset). Its answers are plain:
 *  - nativeCreate returns the Z-buffer flag; the three flag getters return three distinct bits;
 *  - UHNActivity.getCrashlogUrl returns the system property claw.crashlog.url ("" when unset);
 *  - Log.getLog returns the lines logged through Log.log so far;
 *  - ER.getMinidump returns a *.dmp file waiting in the folder given to ER.setup, or null;
 *    notifyMinidumpProcessed forgets it;
 *  - HAController.getUserId/getSessionId return ids made at init;
 *  - InAppStore.nativeIsNonConsumable answers from the product ids listed, comma-separated, in
 *    the system property claw.store.nonconsumables (none when unset).
 */
#include <jni.h>
#include <dirent.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define FLAG_Z_BUFFER 1
#define FLAG_MULTISAMPLE 2
#define FLAG_STENCIL 4

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* Returns the system property as a malloc'ed C string, or NULL when unset. */
static char *property(JNIEnv *env, const char *name)
{
  jclass system = (*env)->FindClass(env, "java/lang/System");
  jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
  jstring value = (jstring)(*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, name));
  if (value == NULL) return NULL;
  const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
  char *copy = strdup(chars);
  (*env)->ReleaseStringUTFChars(env, value, chars);
  return copy;
}

static void append(char **buf, size_t *len, const char *text)
{
  size_t n = strlen(text);
  *buf = realloc(*buf, *len + n + 1);
  memcpy(*buf + *len, text, n + 1);
  *len += n;
}

/*
 * Records one call. types holds a letter per argument: i int, z boolean, j long, f float,
 * d double, s String, o any object (its class name), F float[].
 */
static void record(JNIEnv *env, const char *cls, const char *method, const char *types, ...)
{
  char *path = property(env, "claw.engine.log");
  if (path == NULL) return;

  char *line = NULL;
  size_t len = 0;
  char item[64];
  append(&line, &len, cls);
  append(&line, &len, ".");
  append(&line, &len, method);
  append(&line, &len, "(");

  va_list args;
  va_start(args, types);
  for (const char *t = types; *t; t++)
  {
    if (t != types) append(&line, &len, ", ");
    switch (*t)
    {
      case 'i': snprintf(item, sizeof item, "%d", (int)va_arg(args, jint)); append(&line, &len, item); break;
      case 'z': append(&line, &len, va_arg(args, int) ? "true" : "false"); break;
      case 'j': snprintf(item, sizeof item, "%lld", (long long)va_arg(args, jlong)); append(&line, &len, item); break;
      case 'f':
      case 'd': snprintf(item, sizeof item, "%g", va_arg(args, double)); append(&line, &len, item); break;
      case 's':
      {
        jstring s = va_arg(args, jstring);
        if (s == NULL) { append(&line, &len, "null"); break; }
        const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
        append(&line, &len, chars);
        (*env)->ReleaseStringUTFChars(env, s, chars);
        break;
      }
      case 'o':
      {
        jobject o = va_arg(args, jobject);
        if (o == NULL) { append(&line, &len, "null"); break; }
        jclass ocls = (*env)->GetObjectClass(env, o);
        jclass clscls = (*env)->FindClass(env, "java/lang/Class");
        jmethodID getName = (*env)->GetMethodID(env, clscls, "getName", "()Ljava/lang/String;");
        jstring name = (jstring)(*env)->CallObjectMethod(env, ocls, getName);
        const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
        append(&line, &len, chars);
        (*env)->ReleaseStringUTFChars(env, name, chars);
        break;
      }
      case 'F':
      {
        jfloatArray a = va_arg(args, jfloatArray);
        jsize n = (*env)->GetArrayLength(env, a);
        jfloat *values = (*env)->GetFloatArrayElements(env, a, NULL);
        append(&line, &len, "[");
        for (jsize k = 0; k < n; k++)
        {
          snprintf(item, sizeof item, k ? ", %g" : "%g", (double)values[k]);
          append(&line, &len, item);
        }
        append(&line, &len, "]");
        (*env)->ReleaseFloatArrayElements(env, a, values, JNI_ABORT);
        break;
      }
    }
  }
  va_end(args);
  append(&line, &len, ")\n");

  pthread_mutex_lock(&lock);
  FILE *f = fopen(path, "a");
  if (f != NULL)
  {
    fputs(line, f);
    fclose(f);
  }
  pthread_mutex_unlock(&lock);
  free(line);
  free(path);
}

static jstring new_string(JNIEnv *env, const char *s)
{
  return s ? (*env)->NewStringUTF(env, s) : NULL;
}

#define CALL(name) JNIEXPORT void JNICALL name

/* ---- com.Nornetia.Android.ClawActivity ---- */
CALL(Java_com_Nornetia_Android_ClawActivity_nativeExternalStorageChange)(JNIEnv *env, jclass c, jboolean enabled)
{ record(env, "ClawActivity", "nativeExternalStorageChange", "z", enabled); }
CALL(Java_com_Nornetia_Android_ClawActivity_nativeAudioFocusChange)(JNIEnv *env, jclass c, jboolean enabled)
{ record(env, "ClawActivity", "nativeAudioFocusChange", "z", enabled); }
CALL(Java_com_Nornetia_Android_ClawActivity_nativeSetContext)(JNIEnv *env, jclass c, jobject context)
{ record(env, "ClawActivity", "nativeSetContext", "o", context); }
JNIEXPORT jint JNICALL Java_com_Nornetia_Android_ClawActivity_nativeCreate(JNIEnv *env, jclass c)
{ record(env, "ClawActivity", "nativeCreate", ""); return FLAG_Z_BUFFER; }
CALL(Java_com_Nornetia_Android_ClawActivity_nativeFinish)(JNIEnv *env, jclass c)
{ record(env, "ClawActivity", "nativeFinish", ""); }
JNIEXPORT jint JNICALL Java_com_Nornetia_Android_ClawActivity_nativeGetZBufferFlag(JNIEnv *env, jclass c)
{ record(env, "ClawActivity", "nativeGetZBufferFlag", ""); return FLAG_Z_BUFFER; }
JNIEXPORT jint JNICALL Java_com_Nornetia_Android_ClawActivity_nativeGetMultisamplingFlag(JNIEnv *env, jclass c)
{ record(env, "ClawActivity", "nativeGetMultisamplingFlag", ""); return FLAG_MULTISAMPLE; }
JNIEXPORT jint JNICALL Java_com_Nornetia_Android_ClawActivity_nativeGetStencilFlag(JNIEnv *env, jclass c)
{ record(env, "ClawActivity", "nativeGetStencilFlag", ""); return FLAG_STENCIL; }

/* ---- com.Nornetia.Android.ClawActivityCommon ---- */
CALL(Java_com_Nornetia_Android_ClawActivityCommon_nativeSetVkbRect)(JNIEnv *env, jclass c, jint x, jint y, jint w, jint h)
{ record(env, "ClawActivityCommon", "nativeSetVkbRect", "iiii", x, y, w, h); }
CALL(Java_com_Nornetia_Android_ClawActivityCommon_nativeOnText)(JNIEnv *env, jclass c, jstring text)
{ record(env, "ClawActivityCommon", "nativeOnText", "s", text); }
CALL(Java_com_Nornetia_Android_ClawActivityCommon_nativeOnTextNewLine)(JNIEnv *env, jclass c)
{ record(env, "ClawActivityCommon", "nativeOnTextNewLine", ""); }
CALL(Java_com_Nornetia_Android_ClawActivityCommon_nativeFillAndroidFD)(JNIEnv *env, jclass c, jobject fd, jint offset, jint length)
{ record(env, "ClawActivityCommon", "nativeFillAndroidFD", "oii", fd, offset, length); }

/* ---- com.Nornetia.Android.ClawGLSurfaceView ---- */
CALL(Java_com_Nornetia_Android_ClawGLSurfaceView_nativePause)(JNIEnv *env, jclass c)
{ record(env, "ClawGLSurfaceView", "nativePause", ""); }
CALL(Java_com_Nornetia_Android_ClawGLSurfaceView_nativeResume)(JNIEnv *env, jclass c)
{ record(env, "ClawGLSurfaceView", "nativeResume", ""); }
CALL(Java_com_Nornetia_Android_ClawGLSurfaceView_nativeGamepadButton)(JNIEnv *env, jclass c, jint button, jboolean pressed)
{ record(env, "ClawGLSurfaceView", "nativeGamepadButton", "iz", button, pressed); }
CALL(Java_com_Nornetia_Android_ClawGLSurfaceView_nativeSetAxis)(JNIEnv *env, jclass c, jint axis, jfloat value)
{ record(env, "ClawGLSurfaceView", "nativeSetAxis", "if", axis, (double)value); }

/* ---- com.Nornetia.Android.ClawRenderer ---- */
CALL(Java_com_Nornetia_Android_ClawRenderer_nativeSurfaceCreated)(JNIEnv *env, jclass c)
{ record(env, "ClawRenderer", "nativeSurfaceCreated", ""); }
CALL(Java_com_Nornetia_Android_ClawRenderer_nativeSurfaceChanged)(JNIEnv *env, jclass c, jint w, jint h)
{ record(env, "ClawRenderer", "nativeSurfaceChanged", "ii", w, h); }
CALL(Java_com_Nornetia_Android_ClawRenderer_nativeDrawFrame)(JNIEnv *env, jclass c)
{ record(env, "ClawRenderer", "nativeDrawFrame", ""); }
CALL(Java_com_Nornetia_Android_ClawRenderer_nativeStylusEvent)(JNIEnv *env, jclass c, jint type, jint x, jint y, jint id, jint count)
{ record(env, "ClawRenderer", "nativeStylusEvent", "iiiii", type, x, y, id, count); }
CALL(Java_com_Nornetia_Android_ClawRenderer_nativeAccelerometerEvent)(JNIEnv *env, jclass c, jfloat x, jfloat y, jfloat z)
{ record(env, "ClawRenderer", "nativeAccelerometerEvent", "fff", (double)x, (double)y, (double)z); }
CALL(Java_com_Nornetia_Android_ClawRenderer_nativeSensorFusionEvent)(JNIEnv *env, jclass c, jfloatArray m)
{ record(env, "ClawRenderer", "nativeSensorFusionEvent", "F", m); }
CALL(Java_com_Nornetia_Android_ClawRenderer_nativeKeyEvent)(JNIEnv *env, jclass c, jint type, jint key)
{ record(env, "ClawRenderer", "nativeKeyEvent", "ii", type, key); }

/* ---- com.midara.UHNActivity ---- */
CALL(Java_com_midara_UHNActivity_showPermissionsRationale)(JNIEnv *env, jclass c, jobject activity, jint status)
{ record(env, "UHNActivity", "showPermissionsRationale", "oi", activity, status); }
CALL(Java_com_midara_UHNActivity_showSecondPermissionsRationale)(JNIEnv *env, jclass c, jobject activity, jint status)
{ record(env, "UHNActivity", "showSecondPermissionsRationale", "oi", activity, status); }
CALL(Java_com_midara_UHNActivity_showThirdPermissionsRationale)(JNIEnv *env, jclass c, jobject activity, jint status)
{ record(env, "UHNActivity", "showThirdPermissionsRationale", "oi", activity, status); }
CALL(Java_com_midara_UHNActivity_requestPermissionsResult)(JNIEnv *env, jclass c, jint status)
{ record(env, "UHNActivity", "requestPermissionsResult", "i", status); }
JNIEXPORT jstring JNICALL Java_com_midara_UHNActivity_getCrashlogUrl(JNIEnv *env, jclass c)
{
  record(env, "UHNActivity", "getCrashlogUrl", "");
  char *url = property(env, "claw.crashlog.url");
  jstring result = (*env)->NewStringUTF(env, url ? url : "");
  free(url);
  return result;
}

/* ---- com.soltenia.er.Log and ER ---- */
static char *log_lines = NULL;
static size_t log_len = 0;
static char *minidump_dir = NULL;
static char *processed_minidumps = NULL; /* "\n"-separated paths */
static size_t processed_len = 0;

CALL(Java_com_soltenia_er_Log_log)(JNIEnv *env, jclass c, jint prio, jstring tag, jstring msg)
{
  static const char levels[] = "??VDIWEA";
  record(env, "Log", "log", "iss", prio, tag, msg);
  const char *t = tag ? (*env)->GetStringUTFChars(env, tag, NULL) : "null";
  const char *m = msg ? (*env)->GetStringUTFChars(env, msg, NULL) : "null";
  char head[4] = { (prio >= 0 && prio < 8) ? levels[prio] : '?', '/', 0 };
  pthread_mutex_lock(&lock);
  append(&log_lines, &log_len, head);
  append(&log_lines, &log_len, t);
  append(&log_lines, &log_len, ": ");
  append(&log_lines, &log_len, m);
  append(&log_lines, &log_len, "\n");
  pthread_mutex_unlock(&lock);
  if (tag) (*env)->ReleaseStringUTFChars(env, tag, t);
  if (msg) (*env)->ReleaseStringUTFChars(env, msg, m);
}

JNIEXPORT jbyteArray JNICALL Java_com_soltenia_er_Log_getLog(JNIEnv *env, jclass c)
{
  record(env, "Log", "getLog", "");
  pthread_mutex_lock(&lock);
  jbyteArray result = (*env)->NewByteArray(env, (jsize)log_len);
  if (log_len) (*env)->SetByteArrayRegion(env, result, 0, (jsize)log_len, (const jbyte *)log_lines);
  pthread_mutex_unlock(&lock);
  return result;
}

CALL(Java_com_soltenia_er_ER_setup)(JNIEnv *env, jclass c, jstring dir)
{
  record(env, "ER", "setup", "s", dir);
  const char *d = (*env)->GetStringUTFChars(env, dir, NULL);
  pthread_mutex_lock(&lock);
  free(minidump_dir);
  minidump_dir = strdup(d);
  pthread_mutex_unlock(&lock);
  (*env)->ReleaseStringUTFChars(env, dir, d);
}

static int processed(const char *path)
{
  size_t n = strlen(path);
  for (const char *p = processed_minidumps; p && *p; p = strchr(p, '\n') + 1)
    if (strncmp(p, path, n) == 0 && p[n] == '\n') return 1;
  return 0;
}

JNIEXPORT jstring JNICALL Java_com_soltenia_er_ER_getMinidump(JNIEnv *env, jclass c)
{
  record(env, "ER", "getMinidump", "");
  char *found = NULL;
  pthread_mutex_lock(&lock);
  DIR *dir = minidump_dir ? opendir(minidump_dir) : NULL;
  struct dirent *entry;
  while (dir != NULL && found == NULL && (entry = readdir(dir)) != NULL)
  {
    size_t n = strlen(entry->d_name);
    if (n < 4 || strcmp(entry->d_name + n - 4, ".dmp") != 0) continue;
    char *path = malloc(strlen(minidump_dir) + n + 2);
    sprintf(path, "%s/%s", minidump_dir, entry->d_name);
    if (processed(path)) free(path);
    else found = path;
  }
  if (dir != NULL) closedir(dir);
  pthread_mutex_unlock(&lock);
  jstring result = new_string(env, found);
  free(found);
  return result;
}

CALL(Java_com_soltenia_er_ER_notifyMinidumpProcessed)(JNIEnv *env, jclass c, jstring minidump)
{
  record(env, "ER", "notifyMinidumpProcessed", "s", minidump);
  const char *m = (*env)->GetStringUTFChars(env, minidump, NULL);
  pthread_mutex_lock(&lock);
  append(&processed_minidumps, &processed_len, m);
  append(&processed_minidumps, &processed_len, "\n");
  pthread_mutex_unlock(&lock);
  (*env)->ReleaseStringUTFChars(env, minidump, m);
}

CALL(Java_com_soltenia_er_ER_cleanup)(JNIEnv *env, jclass c)
{ record(env, "ER", "cleanup", ""); }

/* ---- midara.analytics.HAController ---- */
static char user_id[40];
static char session_id[40];

CALL(Java_midara_analytics_HAController_init)(JNIEnv *env, jobject o, jstring appId, jstring apiKey, jboolean debug, jstring revision)
{
  record(env, "HAController", "init", "sszs", appId, apiKey, debug, revision);
  static unsigned counter = 0;
  struct timespec now;
  clock_gettime(CLOCK_REALTIME, &now);
  pthread_mutex_lock(&lock);
  if (user_id[0] == 0) snprintf(user_id, sizeof user_id, "user-%lx%05lx", (long)now.tv_sec, (long)(now.tv_nsec & 0xfffff));
  snprintf(session_id, sizeof session_id, "session-%lx-%u", (long)now.tv_sec, ++counter);
  pthread_mutex_unlock(&lock);
}
CALL(Java_midara_analytics_HAController_pushInt)(JNIEnv *env, jobject o, jstring key, jint value)
{ record(env, "HAController", "pushInt", "si", key, value); }
CALL(Java_midara_analytics_HAController_pushLong)(JNIEnv *env, jobject o, jstring key, jlong value)
{ record(env, "HAController", "pushLong", "sj", key, value); }
CALL(Java_midara_analytics_HAController_pushFloat)(JNIEnv *env, jobject o, jstring key, jfloat value)
{ record(env, "HAController", "pushFloat", "sf", key, (double)value); }
CALL(Java_midara_analytics_HAController_pushBool)(JNIEnv *env, jobject o, jstring key, jboolean value)
{ record(env, "HAController", "pushBool", "sz", key, value); }
CALL(Java_midara_analytics_HAController_pushString)(JNIEnv *env, jobject o, jstring key, jstring value)
{ record(env, "HAController", "pushString", "ss", key, value); }
CALL(Java_midara_analytics_HAController_logEvent)(JNIEnv *env, jobject o)
{ record(env, "HAController", "logEvent", ""); }
CALL(Java_midara_analytics_HAController_allowSendSensitiveData)(JNIEnv *env, jobject o, jboolean allow)
{ record(env, "HAController", "allowSendSensitiveData", "z", allow); }
JNIEXPORT jstring JNICALL Java_midara_analytics_HAController_getUserId(JNIEnv *env, jobject o)
{ record(env, "HAController", "getUserId", ""); return new_string(env, user_id[0] ? user_id : NULL); }
JNIEXPORT jstring JNICALL Java_midara_analytics_HAController_getSessionId(JNIEnv *env, jobject o)
{ record(env, "HAController", "getSessionId", ""); return new_string(env, session_id[0] ? session_id : NULL); }

/* ---- com.midara.geolocation.AndroidGeolocationService ---- */
CALL(Java_com_midara_geolocation_AndroidGeolocationService_nativeOnLocationRetrieved)(JNIEnv *env, jobject o, jdouble lat, jdouble lng)
{ record(env, "AndroidGeolocationService", "nativeOnLocationRetrieved", "dd", lat, lng); }
CALL(Java_com_midara_geolocation_AndroidGeolocationService_nativeOnGeolocationServiceStatusChanged)(JNIEnv *env, jobject o, jboolean enabled)
{ record(env, "AndroidGeolocationService", "nativeOnGeolocationServiceStatusChanged", "z", enabled); }
CALL(Java_com_midara_geolocation_AndroidGeolocationService_nativeOnPermissionChanged)(JNIEnv *env, jclass c, jboolean granted)
{ record(env, "AndroidGeolocationService", "nativeOnPermissionChanged", "z", granted); }

/* ---- com.midara.ironsource.Ironsource ---- */
CALL(Java_com_midara_ironsource_Ironsource_onAdLoaded)(JNIEnv *env, jclass c, jstring adType)
{ record(env, "Ironsource", "onAdLoaded", "s", adType); }
CALL(Java_com_midara_ironsource_Ironsource_onAdFailedToLoad)(JNIEnv *env, jclass c, jstring adType, jstring error)
{ record(env, "Ironsource", "onAdFailedToLoad", "ss", adType, error); }
CALL(Java_com_midara_ironsource_Ironsource_onAdStarted)(JNIEnv *env, jclass c, jstring adType)
{ record(env, "Ironsource", "onAdStarted", "s", adType); }
CALL(Java_com_midara_ironsource_Ironsource_onAdCompleted)(JNIEnv *env, jclass c, jstring adType)
{ record(env, "Ironsource", "onAdCompleted", "s", adType); }
CALL(Java_com_midara_ironsource_Ironsource_onAdClicked)(JNIEnv *env, jclass c, jstring adType)
{ record(env, "Ironsource", "onAdClicked", "s", adType); }
CALL(Java_com_midara_ironsource_Ironsource_onAdClosed)(JNIEnv *env, jclass c, jstring adType)
{ record(env, "Ironsource", "onAdClosed", "s", adType); }
CALL(Java_com_midara_ironsource_Ironsource_onAdVideoError)(JNIEnv *env, jclass c, jstring adType, jstring error)
{ record(env, "Ironsource", "onAdVideoError", "ss", adType, error); }

/* ---- com.midara.ads_interface.MidaraAdsInterface ---- */
CALL(Java_com_midara_ads_1interface_MidaraAdsInterface_nativeVideoStarted)(JNIEnv *env, jobject o)
{ record(env, "MidaraAdsInterface", "nativeVideoStarted", ""); }
CALL(Java_com_midara_ads_1interface_MidaraAdsInterface_nativeVideoFinished)(JNIEnv *env, jobject o, jboolean completed)
{ record(env, "MidaraAdsInterface", "nativeVideoFinished", "z", completed); }
CALL(Java_com_midara_ads_1interface_MidaraAdsInterface_nativeVideoError)(JNIEnv *env, jobject o)
{ record(env, "MidaraAdsInterface", "nativeVideoError", ""); }
CALL(Java_com_midara_ads_1interface_MidaraAdsInterface_nativeBannerShown)(JNIEnv *env, jobject o)
{ record(env, "MidaraAdsInterface", "nativeBannerShown", ""); }
CALL(Java_com_midara_ads_1interface_MidaraAdsInterface_nativeOnAction)(JNIEnv *env, jobject o)
{ record(env, "MidaraAdsInterface", "nativeOnAction", ""); }
CALL(Java_com_midara_ads_1interface_MidaraAdsInterface_nativeOnClose)(JNIEnv *env, jobject o)
{ record(env, "MidaraAdsInterface", "nativeOnClose", ""); }

/* ---- com.norlania.inapp.google.InAppStore ---- */
#define STORE "InAppStore"
CALL(Java_com_norlania_inapp_google_InAppStore_nativeOnPurchaseSupport)(JNIEnv *env, jclass c, jboolean supported)
{ record(env, STORE, "nativeOnPurchaseSupport", "z", supported); }
CALL(Java_com_norlania_inapp_google_InAppStore_nativeOnPurchaseRestore)(JNIEnv *env, jclass c, jstring sku, jint n, jstring receipt)
{ record(env, STORE, "nativeOnPurchaseRestore", "sis", sku, n, receipt); }
CALL(Java_com_norlania_inapp_google_InAppStore_nativeOnPurchaseComplete)(JNIEnv *env, jclass c, jstring sku, jint n, jstring receipt)
{ record(env, STORE, "nativeOnPurchaseComplete", "sis", sku, n, receipt); }
CALL(Java_com_norlania_inapp_google_InAppStore_nativeOnPurchaseRefund)(JNIEnv *env, jclass c, jstring sku, jint n)
{ record(env, STORE, "nativeOnPurchaseRefund", "si", sku, n); }
CALL(Java_com_norlania_inapp_google_InAppStore_nativeOnPurchaseCancel)(JNIEnv *env, jclass c, jstring sku, jint n)
{ record(env, STORE, "nativeOnPurchaseCancel", "si", sku, n); }
CALL(Java_com_norlania_inapp_google_InAppStore_nativeOnPurchaseFail)(JNIEnv *env, jclass c, jstring sku, jint n)
{ record(env, STORE, "nativeOnPurchaseFail", "si", sku, n); }
CALL(Java_com_norlania_inapp_google_InAppStore_nativeOnPurchasePending)(JNIEnv *env, jclass c, jstring sku, jint n, jstring receipt)
{ record(env, STORE, "nativeOnPurchasePending", "sis", sku, n, receipt); }
JNIEXPORT jboolean JNICALL Java_com_norlania_inapp_google_InAppStore_nativeIsNonConsumable(JNIEnv *env, jclass c, jstring sku)
{
  record(env, STORE, "nativeIsNonConsumable", "s", sku);
  char *list = property(env, "claw.store.nonconsumables");
  if (list == NULL || sku == NULL) { free(list); return JNI_FALSE; }
  const char *s = (*env)->GetStringUTFChars(env, sku, NULL);
  jboolean found = JNI_FALSE;
  char *save = NULL;
  for (char *id = strtok_r(list, ",", &save); id && !found; id = strtok_r(NULL, ",", &save))
    found = strcmp(id, s) == 0;
  (*env)->ReleaseStringUTFChars(env, sku, s);
  free(list);
  return found;
}
CALL(Java_com_norlania_inapp_google_InAppStore_nativeOnSubscriptionCancel)(JNIEnv *env, jclass c, jstring sku)
{ record(env, STORE, "nativeOnSubscriptionCancel", "s", sku); }
CALL(Java_com_norlania_inapp_google_InAppStore_nativeOnSubscriptionAlreadyOwned)(JNIEnv *env, jclass c, jstring sku, jstring receipt)
{ record(env, STORE, "nativeOnSubscriptionAlreadyOwned", "ss", sku, receipt); }
CALL(Java_com_norlania_inapp_google_InAppStore_nativeOnSubscriptionStatus)(JNIEnv *env, jclass c, jstring sku, jboolean subscribed, jstring receipt)
{ record(env, STORE, "nativeOnSubscriptionStatus", "szs", sku, subscribed, receipt); }
CALL(Java_com_norlania_inapp_google_InAppStore_nativeOnSubscriptionFail)(JNIEnv *env, jclass c, jstring sku)
{ record(env, STORE, "nativeOnSubscriptionFail", "s", sku); }
CALL(Java_com_norlania_inapp_google_InAppStore_nativeOnSubscriptionBought)(JNIEnv *env, jclass c, jstring sku, jstring receipt)
{ record(env, STORE, "nativeOnSubscriptionBought", "ss", sku, receipt); }
CALL(Java_com_norlania_inapp_google_InAppStore_nativeOnQueriedProductsBegin)(JNIEnv *env, jclass c)
{ record(env, STORE, "nativeOnQueriedProductsBegin", ""); }
CALL(Java_com_norlania_inapp_google_InAppStore_nativeOnQueriedProductsEntry)(JNIEnv *env, jclass c, jstring sku, jstring title, jstring description, jstring price)
{ record(env, STORE, "nativeOnQueriedProductsEntry", "ssss", sku, title, description, price); }
CALL(Java_com_norlania_inapp_google_InAppStore_nativeOnQueriedProductsEnd)(JNIEnv *env, jclass c)
{ record(env, STORE, "nativeOnQueriedProductsEnd", ""); }

/* ---- com.norlania services ---- */
CALL(Java_com_norlania_LocalNotification_setEnabled)(JNIEnv *env, jclass c, jboolean enable)
{ record(env, "LocalNotification", "setEnabled", "z", enable); }
CALL(Java_com_norlania_appsflyer_OnelinkReceiver_nativeBroadcastDeeplink)(JNIEnv *env, jclass c, jstring deeplink)
{ record(env, "OnelinkReceiver", "nativeBroadcastDeeplink", "s", deeplink); }
CALL(Java_com_norlania_email_EmailService_EmailSent)(JNIEnv *env, jclass c, jboolean success)
{ record(env, "EmailService", "EmailSent", "z", success); }
CALL(Java_com_norlania_deeplink_DeepLinkReceiver_nativeOpenLocation)(JNIEnv *env, jclass c, jstring location)
{ record(env, "DeepLinkReceiver", "nativeOpenLocation", "s", location); }
CALL(Java_com_norlania_advertising_AdvertisingId_onAdvertisingIdAcquired)(JNIEnv *env, jclass c, jstring id)
{ record(env, "AdvertisingId", "onAdvertisingIdAcquired", "s", id); }

/* ---- host: EGL classes ----
 * Robolectric loads javax.microedition.khronos.egl and com.google.android.gles_jni from android-all
 * on the class path, with no natives: EGL10's constants (EGL_NO_CONTEXT, EGL_NO_SURFACE) then fail
 * to initialize. The class-init natives of EGLImpl and GLImpl are registered here as no-ops, so a
 * test can play the GL host with an EGL10 of its own. */
static void egl_class_init(JNIEnv *env, jclass c) {}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
  JNIEnv *env;
  if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK) return JNI_VERSION_1_6;
  /* the system class loader, which holds android-all; FindClass would initialize what it finds */
  jclass cls = (*env)->FindClass(env, "java/lang/Class"), loaders = (*env)->FindClass(env, "java/lang/ClassLoader");
  jobject loader = (*env)->CallStaticObjectMethod(env, loaders, (*env)->GetStaticMethodID(env, loaders, "getSystemClassLoader", "()Ljava/lang/ClassLoader;"));
  jmethodID forName = (*env)->GetStaticMethodID(env, cls, "forName", "(Ljava/lang/String;ZLjava/lang/ClassLoader;)Ljava/lang/Class;");
  const char *names[] = { "com.google.android.gles_jni.EGLImpl", "com.google.android.gles_jni.GLImpl" };
  JNINativeMethod init = { "_nativeClassInit", "()V", (void *)egl_class_init };
  for (int i = 0; i < 2; i++)
  {
    jclass impl = (jclass)(*env)->CallStaticObjectMethod(env, cls, forName, (*env)->NewStringUTF(env, names[i]), JNI_FALSE, loader);
    if (impl == NULL || (*env)->RegisterNatives(env, impl, &init, 1) != 0) (*env)->ExceptionClear(env);
  }
  return JNI_VERSION_1_6;
}
