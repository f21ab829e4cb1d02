/*
 * Stand-in for libbox.so, the sing-box core's gomobile library that io.nekohasekai.libbox.Libbox
 * loads with System.loadLibrary("box"); the real core is not rebuilt here. It provides:
 *   Libbox.init()            marks the library initialised;
 *   Libbox.newService(c, p)  returns a stubs.host.StandInBoxService (Java, in stubs/host) built
 *                            from the configuration text and the PlatformInterface; its start()
 *                            opens the TUN through PlatformInterface.openTun and close()
 *                            releases it;
 *   the two helpers that service uses to hold the TUN descriptor: adoptTun (check it is open,
 *   dup it) and releaseTun (close the duplicate).
 * No packets are read or forwarded and no connection is made.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

#define SERVICE_CLASS "stubs/host/StandInBoxService"

static volatile int initialized = 0;

static void throw_new(JNIEnv *env, const char *cls, const char *msg) {
    jclass c = (*env)->FindClass(env, cls);
    if (c != NULL) (*env)->ThrowNew(env, c, msg);
}

JNIEXPORT void JNICALL Java_io_nekohasekai_libbox_Libbox_init(JNIEnv *env, jclass cls) {
    (void) env;
    (void) cls;
    initialized = 1;
}

JNIEXPORT jobject JNICALL Java_io_nekohasekai_libbox_Libbox_newService(JNIEnv *env, jclass cls,
                                                                         jstring config,
                                                                         jobject platform) {
    (void) cls;
    if (!initialized) {
        throw_new(env, "java/lang/IllegalStateException", "box: init() has not run");
        return NULL;
    }
    if (config == NULL || (*env)->GetStringLength(env, config) == 0) {
        throw_new(env, "java/lang/Exception", "decode config: empty configuration");
        return NULL;
    }
    if (platform == NULL) {
        throw_new(env, "java/lang/NullPointerException", "platform interface is null");
        return NULL;
    }
    jclass svc = (*env)->FindClass(env, SERVICE_CLASS);
    if (svc == NULL) return NULL; /* NoClassDefFoundError pending: stubs/host is not on the class path */
    jmethodID ctor = (*env)->GetMethodID(env, svc, "<init>",
                                         "(Ljava/lang/String;Lio/nekohasekai/libbox/PlatformInterface;)V");
    if (ctor == NULL) return NULL;
    /* A configuration the service cannot read leaves its exception pending for the caller. */
    return (*env)->NewObject(env, svc, ctor, config, platform);
}

JNIEXPORT jint JNICALL Java_stubs_host_StandInBoxService_adoptTun(JNIEnv *env, jclass cls, jint fd) {
    (void) cls;
    char msg[96];
    if (fd < 0 || fcntl(fd, F_GETFD) == -1) {
        snprintf(msg, sizeof msg, "open tun: fd %d is not an open descriptor", (int) fd);
        throw_new(env, "java/io/IOException", msg);
        return -1;
    }
    int dup_fd = fcntl(fd, F_DUPFD_CLOEXEC, 0);
    if (dup_fd < 0) {
        snprintf(msg, sizeof msg, "open tun: dup(%d): %s", (int) fd, strerror(errno));
        throw_new(env, "java/io/IOException", msg);
        return -1;
    }
    return dup_fd;
}

JNIEXPORT void JNICALL Java_stubs_host_StandInBoxService_releaseTun(JNIEnv *env, jclass cls, jint fd) {
    (void) env;
    (void) cls;
    if (fd >= 0) close(fd);
}
