/*
 * Stand-in for the native scroll engine, JNI library "automaticscroll" (a device part, not served by
 * any registry). It implements the natives of jni/JniProxy and jni/jio/JniStdio:
 *  - JniProxy sends action codes (JniProxy.EventorAction); the engine keeps the state they imply
 *    (started, connected to the root server, activated, paused, scrolling), answers the queries and
 *    reports state changes (JniManager.EventorState) through JavaProxy.onEventorStateChanged.
 *  - The root server ("eventor", stubs/native/scrollserver.c) is started from Java with its stdin and
 *    stdout piped through JniStdio. The engine writes command lines to it via the JniStdio listener
 *    (onNativeDataReceived) and gets its answers via jniSendData. Each command is answered by
 *    "ok <command>":
 *      hello                      -> connects (PREPARE_EVENTOR waits for the answer)
 *      prefs key=value ...        -> the preferences applied by jniUpdatePrefs
 *      scroll <seq> <action>      -> a scroll or leap; its answer ends it (SCROLL_STOPPED)
 *      stop                       -> PAUSE_SCROLL of a running scroll
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <time.h>
#include <errno.h>

/* JniProxy.EventorAction */
enum {
    PREPARE_EVENTOR = 1, START_EVENTOR, STOP_EVENTOR, ENABLE_SCROLL, DISABLE_SCROLL,
    IS_STARTED, IS_ACTIVATED, PAUSE, RESUME, IS_PAUSED, PAUSE_SCROLL,
    SCROLL_DOWN, SCROLL_UP, SCROLL_LEFT, SCROLL_RIGHT,
    SCROLLTO_BOTTOM, SCROLLTO_TOP, SCROLLTO_LEFTMOST, SCROLLTO_RIGHTMOST
};

/* JniManager.EventorState */
enum { STATE_NONE = 0, STATE_STOPPED = 1, STATE_DEACTIVATED, STATE_SCROLL_STARTED, STATE_SCROLL_STOPPED };

#define CONNECT_TIMEOUT_SEC 5

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t g_connectedCond = PTHREAD_COND_INITIALIZER;

/* up-calls */
static jobject g_proxy;            /* the JniProxy registered by jniSetListener */
static jclass g_javaProxyClass;
static jmethodID g_javaProxyGetInstance;
static jmethodID g_javaProxyOnStateChanged;
static jobject g_stdioListener;     /* JniStdio.JniCallback */
static jmethodID g_stdioOnData;

/* engine state */
static int g_stdioStarted;
static int g_started, g_connected, g_activated, g_paused, g_scrolling;
static int g_scrollSeq;
static char g_line[1024];
static size_t g_lineLen;

/* preferences: set by the setters, sent to the server by jniUpdatePrefs */
static struct {
    int screenWidth, screenHeight, orientationParam, sdkVersion;
    float dp;
    int screenAngle, scrollDirection, orientation, type, scrollSpeed, flingSpeed, pagingMode;
    long long timeout;
    int reverse, swipeMode, fastMode, swipeSpeed;
} g_prefs;

static void clear_exception(JNIEnv *env)
{
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

/* Reports a state code to JavaProxy. Called without g_lock held. */
static void report_state(JNIEnv *env, int state)
{
    jobject proxy;

    if (state == STATE_NONE || g_javaProxyClass == NULL)
        return;
    proxy = (*env)->CallStaticObjectMethod(env, g_javaProxyClass, g_javaProxyGetInstance);
    if (proxy != NULL) {
        (*env)->CallVoidMethod(env, proxy, g_javaProxyOnStateChanged, (jint) state);
        (*env)->DeleteLocalRef(env, proxy);
    }
    clear_exception(env);
}

/* Writes one command line to the server through JniStdio. Called without g_lock held. */
static int send_to_server(JNIEnv *env, const char *line)
{
    jobject listener = NULL;
    jbyteArray data;
    jsize len = (jsize) strlen(line);

    pthread_mutex_lock(&g_lock);
    if (g_stdioStarted && g_stdioListener != NULL)
        listener = (*env)->NewLocalRef(env, g_stdioListener);
    pthread_mutex_unlock(&g_lock);
    if (listener == NULL)
        return 0;

    data = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, data, 0, len, (const jbyte *) line);
    (*env)->CallVoidMethod(env, listener, g_stdioOnData, data);
    (*env)->DeleteLocalRef(env, data);
    (*env)->DeleteLocalRef(env, listener);
    if ((*env)->ExceptionCheck(env)) {
        clear_exception(env);
        return 0;
    }
    return 1;
}

/* Ends a running scroll; returns the state to report. Called with g_lock held. */
static int end_scroll_locked(void)
{
    if (!g_scrolling)
        return STATE_NONE;
    g_scrolling = 0;
    return STATE_SCROLL_STOPPED;
}

/* Sends "hello" and waits until the server answers it. */
static int connect_server(JNIEnv *env)
{
    struct timespec deadline;
    int connected;

    pthread_mutex_lock(&g_lock);
    connected = g_connected;
    pthread_mutex_unlock(&g_lock);
    if (connected)
        return 1;
    if (!send_to_server(env, "hello\n"))
        return 0;

    clock_gettime(CLOCK_REALTIME, &deadline);
    deadline.tv_sec += CONNECT_TIMEOUT_SEC;
    pthread_mutex_lock(&g_lock);
    while (!g_connected && g_started) {
        if (pthread_cond_timedwait(&g_connectedCond, &g_lock, &deadline) == ETIMEDOUT)
            break;
    }
    connected = g_connected;
    pthread_mutex_unlock(&g_lock);
    return connected;
}

static int scroll(JNIEnv *env, int action)
{
    char line[64];
    int ok, report = STATE_NONE;

    pthread_mutex_lock(&g_lock);
    ok = g_connected && !g_paused;
    if (ok) {
        if (!g_scrolling)
            report = STATE_SCROLL_STARTED;
        g_scrolling = 1;
        snprintf(line, sizeof line, "scroll %d %d\n", ++g_scrollSeq, action);
    }
    pthread_mutex_unlock(&g_lock);
    if (!ok)
        return 0;

    report_state(env, report);
    if (send_to_server(env, line))
        return 1;

    pthread_mutex_lock(&g_lock);
    report = end_scroll_locked();
    pthread_mutex_unlock(&g_lock);
    report_state(env, report);
    return 0;
}

/* One answer line from the server. */
static void on_server_line(JNIEnv *env, const char *line)
{
    int seq, action, report = STATE_NONE;

    pthread_mutex_lock(&g_lock);
    if (strcmp(line, "ok hello") == 0) {
        g_connected = 1;
        pthread_cond_broadcast(&g_connectedCond);
    } else if (sscanf(line, "ok scroll %d %d", &seq, &action) == 2 && seq == g_scrollSeq) {
        report = end_scroll_locked();
    }
    pthread_mutex_unlock(&g_lock);
    report_state(env, report);
}

/* ---------------- JniProxy ---------------- */

JNIEXPORT void JNICALL
Java_com_privenex_kineticscroll_jni_JniProxy_jniSetListener(JNIEnv *env, jclass cls, jobject listener)
{
    if (g_proxy != NULL)
        (*env)->DeleteGlobalRef(env, g_proxy);
    g_proxy = listener != NULL ? (*env)->NewGlobalRef(env, listener) : NULL;
}

/* Resolves JavaProxy with the class loader of JniProxy, so later up-calls work from any thread. */
JNIEXPORT void JNICALL
Java_com_privenex_kineticscroll_jni_JniProxy_jniInit(JNIEnv *env, jclass cls)
{
    jclass local;

    if (g_javaProxyClass != NULL)
        return;
    local = (*env)->FindClass(env, "com/privenex/kineticscroll/jni/JavaProxy");
    if (local == NULL)
        return;
    g_javaProxyGetInstance = (*env)->GetStaticMethodID(env, local, "getInstance",
                                                       "()Lcom/privenex/kineticscroll/jni/JavaProxy;");
    g_javaProxyOnStateChanged = (*env)->GetMethodID(env, local, "onEventorStateChanged", "(I)V");
    if (g_javaProxyGetInstance != NULL && g_javaProxyOnStateChanged != NULL)
        g_javaProxyClass = (*env)->NewGlobalRef(env, local);
    (*env)->DeleteLocalRef(env, local);
}

/* The server is started from Java (NativeServerHelper), so the paths are not used here. */
JNIEXPORT void JNICALL
Java_com_privenex_kineticscroll_jni_JniProxy_jniSetEventorStaticPrefs(JNIEnv *env, jclass cls,
        jstring serverScript, jstring tmpDir, jstring dataDir, jint screenWidth, jint screenHeight,
        jfloat dpValue, jint orientation, jint sdkVersion)
{
    pthread_mutex_lock(&g_lock);
    g_prefs.screenWidth = screenWidth;
    g_prefs.screenHeight = screenHeight;
    g_prefs.dp = dpValue;
    g_prefs.orientationParam = orientation;
    g_prefs.sdkVersion = sdkVersion;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL
Java_com_privenex_kineticscroll_jni_JniProxy_jniSetEventorDynamicPrefs(JNIEnv *env, jclass cls,
        jint screenOrientationValue, jbyte scrollDirectionValue, jint orientation, jint type,
        jint scrollSpeed, jint flingSpeed, jint pagingMode, jlong timeout, jboolean scrollReverse)
{
    pthread_mutex_lock(&g_lock);
    g_prefs.screenAngle = screenOrientationValue;
    g_prefs.scrollDirection = scrollDirectionValue;
    g_prefs.orientation = orientation;
    g_prefs.type = type;
    g_prefs.scrollSpeed = scrollSpeed;
    g_prefs.flingSpeed = flingSpeed;
    g_prefs.pagingMode = pagingMode;
    g_prefs.timeout = timeout;
    g_prefs.reverse = scrollReverse ? 1 : 0;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL
Java_com_privenex_kineticscroll_jni_JniProxy_jniToggleSwipeMode(JNIEnv *env, jclass cls,
        jint mode, jboolean fastMode, jint scrollSpeed)
{
    pthread_mutex_lock(&g_lock);
    g_prefs.swipeMode = mode;
    g_prefs.fastMode = fastMode ? 1 : 0;
    g_prefs.swipeSpeed = scrollSpeed;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jboolean JNICALL
Java_com_privenex_kineticscroll_jni_JniProxy_jniSetScrollTimeout(JNIEnv *env, jclass cls, jint timeout)
{
    pthread_mutex_lock(&g_lock);
    g_prefs.timeout = timeout;
    pthread_mutex_unlock(&g_lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_privenex_kineticscroll_jni_JniProxy_jniToggleScrollDirectionReverse(JNIEnv *env, jclass cls,
        jboolean enable)
{
    pthread_mutex_lock(&g_lock);
    g_prefs.reverse = enable ? 1 : 0;
    pthread_mutex_unlock(&g_lock);
    return JNI_TRUE;
}

/* Sends the current preferences to the server; needs a connected server. */
JNIEXPORT jboolean JNICALL
Java_com_privenex_kineticscroll_jni_JniProxy_jniUpdatePrefs(JNIEnv *env, jclass cls)
{
    char line[512];
    int connected;

    pthread_mutex_lock(&g_lock);
    connected = g_connected;
    snprintf(line, sizeof line,
             "prefs width=%d height=%d dp=%.2f orientationParam=%d sdk=%d angle=%d direction=%d"
             " orientation=%d type=%d speed=%d fling=%d paging=%d timeout=%lld reverse=%d"
             " swipeMode=%d fastMode=%d swipeSpeed=%d\n",
             g_prefs.screenWidth, g_prefs.screenHeight, g_prefs.dp, g_prefs.orientationParam,
             g_prefs.sdkVersion, g_prefs.screenAngle, g_prefs.scrollDirection, g_prefs.orientation,
             g_prefs.type, g_prefs.scrollSpeed, g_prefs.flingSpeed, g_prefs.pagingMode,
             g_prefs.timeout, g_prefs.reverse, g_prefs.swipeMode, g_prefs.fastMode, g_prefs.swipeSpeed);
    pthread_mutex_unlock(&g_lock);

    return connected && send_to_server(env, line) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_privenex_kineticscroll_jni_JniProxy_jniSendEventorAction(JNIEnv *env, jclass cls, jint action)
{
    int ret = 0, report = STATE_NONE, report2 = STATE_NONE, stopScroll = 0;

    switch (action) {
    case PREPARE_EVENTOR:
        pthread_mutex_lock(&g_lock);
        ret = g_started;
        pthread_mutex_unlock(&g_lock);
        return ret && connect_server(env) ? JNI_TRUE : JNI_FALSE;
    case SCROLL_DOWN: case SCROLL_UP: case SCROLL_LEFT: case SCROLL_RIGHT:
    case SCROLLTO_BOTTOM: case SCROLLTO_TOP: case SCROLLTO_LEFTMOST: case SCROLLTO_RIGHTMOST:
        return scroll(env, action) ? JNI_TRUE : JNI_FALSE;
    }

    pthread_mutex_lock(&g_lock);
    switch (action) {
    case START_EVENTOR:
        g_started = 1;
        ret = 1;
        break;
    case STOP_EVENTOR:
        if (g_started) {
            g_scrolling = g_activated = g_paused = g_connected = 0;
            g_started = 0;
            report = STATE_STOPPED;
            pthread_cond_broadcast(&g_connectedCond);
        }
        ret = 1;
        break;
    case ENABLE_SCROLL:
        ret = g_connected;
        if (ret)
            g_activated = 1;
        break;
    case DISABLE_SCROLL:
        if (g_activated) {
            report = end_scroll_locked();
            g_activated = 0;
            report2 = STATE_DEACTIVATED;
        }
        ret = 1;
        break;
    case PAUSE:
        ret = g_started;
        if (ret) {
            g_paused = 1;
            report = end_scroll_locked();
        }
        break;
    case RESUME:
        ret = g_started;
        if (ret)
            g_paused = 0;
        break;
    case PAUSE_SCROLL:
        ret = g_connected;
        report = end_scroll_locked();
        stopScroll = report != STATE_NONE;
        break;
    case IS_STARTED:
        ret = g_started;
        break;
    case IS_ACTIVATED:
        ret = g_activated;
        break;
    case IS_PAUSED:
        ret = g_paused;
        break;
    }
    pthread_mutex_unlock(&g_lock);

    if (stopScroll)
        send_to_server(env, "stop\n");
    report_state(env, report);
    report_state(env, report2);
    return ret ? JNI_TRUE : JNI_FALSE;
}

/* ---------------- JniStdio ---------------- */

JNIEXPORT void JNICALL
Java_com_privenex_kineticscroll_jni_jio_JniStdio_jniSetListener(JNIEnv *env, jclass cls, jobject listener)
{
    jclass listenerClass;

    pthread_mutex_lock(&g_lock);
    if (g_stdioListener != NULL)
        (*env)->DeleteGlobalRef(env, g_stdioListener);
    g_stdioListener = NULL;
    if (listener != NULL) {
        listenerClass = (*env)->GetObjectClass(env, listener);
        g_stdioOnData = (*env)->GetMethodID(env, listenerClass, "onNativeDataReceived", "([B)V");
        (*env)->DeleteLocalRef(env, listenerClass);
        if (g_stdioOnData != NULL)
            g_stdioListener = (*env)->NewGlobalRef(env, listener);
    }
    pthread_mutex_unlock(&g_lock);
}

/* A new session talks to a new server: it has to connect again. */
JNIEXPORT jboolean JNICALL
Java_com_privenex_kineticscroll_jni_jio_JniStdio_jniStart(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&g_lock);
    g_stdioStarted = 1;
    g_connected = 0;
    g_lineLen = 0;
    pthread_mutex_unlock(&g_lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_privenex_kineticscroll_jni_jio_JniStdio_jniStop(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&g_lock);
    g_stdioStarted = 0;
    g_connected = 0;
    g_lineLen = 0;
    pthread_cond_broadcast(&g_connectedCond);
    pthread_mutex_unlock(&g_lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_privenex_kineticscroll_jni_jio_JniStdio_jniIsStarted(JNIEnv *env, jclass cls)
{
    int started;

    pthread_mutex_lock(&g_lock);
    started = g_stdioStarted;
    pthread_mutex_unlock(&g_lock);
    return started ? JNI_TRUE : JNI_FALSE;
}

/* Server output: split into lines, each handled as an answer. */
JNIEXPORT void JNICALL
Java_com_privenex_kineticscroll_jni_jio_JniStdio_jniSendData(JNIEnv *env, jclass cls, jbyteArray data)
{
    jsize i, len;
    jbyte *bytes;
    char line[sizeof g_line];
    int complete;

    if (data == NULL)
        return;
    len = (*env)->GetArrayLength(env, data);
    bytes = (*env)->GetByteArrayElements(env, data, NULL);
    if (bytes == NULL)
        return;

    for (i = 0; i < len; i++) {
        complete = 0;
        pthread_mutex_lock(&g_lock);
        if (g_stdioStarted) {
            if (bytes[i] == '\n') {
                memcpy(line, g_line, g_lineLen);
                line[g_lineLen] = '\0';
                g_lineLen = 0;
                complete = 1;
            } else if (g_lineLen < sizeof g_line - 1) {
                g_line[g_lineLen++] = (char) bytes[i];
            }
        }
        pthread_mutex_unlock(&g_lock);
        if (complete)
            on_server_line(env, line);
    }
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
}
