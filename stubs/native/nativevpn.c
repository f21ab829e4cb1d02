/*
 * Stand-in for libnativevpn.so, the OpenVPN engine that com.calrivio.vpn.NativeVPN loads with
 * System.loadLibrary("nativevpn"); the real engine is not rebuilt here. It speaks no OpenVPN
 * protocol and contacts no server. What it does, through the app's own code:
 *
 *   startVPN(service, config, username, password)  (called on HefaVpnService's VPNNativeThread)
 *     reads from the config the "remote" line (required), "dev" (must be tun), "auth-user-pass"
 *     (then username and password must be non-empty), and, if present, "ifconfig", "route",
 *     "redirect-gateway", "dhcp-option DNS" and "tun-mtu"; where the config names no address,
 *     routes, DNS or MTU it uses what the app's own Builder code uses (10.0.0.2/24, 0.0.0.0/0,
 *     8.8.8.8 and 1.1.1.1, 1500). It builds the tunnel through service.newBuilder() (addAddress,
 *     addRoute, addDnsServer, setMtu, setSession, establish), reports
 *     service.updateStatus("CONNECTED", ...), then blocks until stopVPN(), reading the TUN
 *     descriptor and counting what it reads. On return it closes the ParcelFileDescriptor.
 *     Returns 0 after a stop; -1 bad config, -2 already running, -3 missing credentials,
 *     -4 establish() gave no descriptor; a Java exception thrown by the service propagates.
 *   stopVPN()          ends a running startVPN; 0 if one was running, 1 if none was.
 *   getTrafficStats()  long[2] of this session: { bytes written to the TUN (received from the
 *                      tunnel; always 0, as nothing comes from a server), bytes read from the TUN
 *                      (sent into the tunnel) }. The app sums the two.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <pthread.h>
#include <stdatomic.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define MAX_ROUTES 64
#define MAX_DNS 8
#define TUN_BUF 65536

struct route { char net[64]; int prefix; };

struct ovpn_config {
    char remote_host[256];
    int remote_port;
    char proto[16];
    int dev_is_tun;
    int dev_seen;
    int auth_user_pass;
    char address[64];
    int address_prefix;
    struct route routes[MAX_ROUTES];
    int route_count;
    int redirect_gateway;
    char dns[MAX_DNS][64];
    int dns_count;
    int mtu;
};

static pthread_mutex_t state_lock = PTHREAD_MUTEX_INITIALIZER;
static int running = 0;
static int stop_pipe[2] = { -1, -1 };
static atomic_llong bytes_in = 0;   /* written to the TUN */
static atomic_llong bytes_out = 0;  /* read from the TUN */

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void) vm;
    (void) reserved;
    return JNI_VERSION_1_6;
}

/* ---- config ---------------------------------------------------------------------------- */

static int netmask_to_prefix(const char *mask) {
    struct in_addr a;
    if (inet_pton(AF_INET, mask, &a) != 1) return -1;
    uint32_t m = ntohl(a.s_addr);
    int prefix = 0;
    while (prefix < 32 && (m & (0x80000000u >> prefix))) prefix++;
    if (prefix < 32 && (m << prefix) != 0) return -1; /* not contiguous */
    return prefix;
}

static int is_ipv4(const char *s) {
    struct in_addr a;
    return inet_pton(AF_INET, s, &a) == 1;
}

static void copy_token(char *dst, size_t cap, const char *src) {
    snprintf(dst, cap, "%s", src ? src : "");
}

static int parse_config(const char *text, struct ovpn_config *c, char *err, size_t errcap) {
    memset(c, 0, sizeof *c);
    c->remote_port = 1194;
    copy_token(c->proto, sizeof c->proto, "udp");
    c->mtu = 0;
    c->address_prefix = -1;

    char *copy = strdup(text);
    if (!copy) { snprintf(err, errcap, "out of memory"); return -1; }
    char inline_tag[64] = "";
    char *save_line = NULL;
    for (char *line = strtok_r(copy, "\r\n", &save_line); line; line = strtok_r(NULL, "\r\n", &save_line)) {
        while (*line == ' ' || *line == '\t') line++;
        if (inline_tag[0]) { /* inside <ca>...</ca> and the like */
            char close_tag[70];
            snprintf(close_tag, sizeof close_tag, "</%s>", inline_tag);
            if (strncmp(line, close_tag, strlen(close_tag)) == 0) inline_tag[0] = '\0';
            continue;
        }
        if (*line == '<') {
            const char *end = strchr(line, '>');
            if (end && line[1] != '/') {
                size_t n = (size_t) (end - line - 1);
                if (n >= sizeof inline_tag) n = sizeof inline_tag - 1;
                memcpy(inline_tag, line + 1, n);
                inline_tag[n] = '\0';
            }
            continue;
        }
        if (*line == '#' || *line == ';' || *line == '\0') continue;

        char *tok[6] = { 0 };
        int nt = 0;
        char *save_tok = NULL;
        for (char *t = strtok_r(line, " \t", &save_tok); t && nt < 6; t = strtok_r(NULL, " \t", &save_tok)) tok[nt++] = t;
        if (nt == 0) continue;

        if (strcmp(tok[0], "remote") == 0 && nt >= 2) {
            if (c->remote_host[0] == '\0') { /* the first remote is the one used */
                copy_token(c->remote_host, sizeof c->remote_host, tok[1]);
                if (nt >= 3) c->remote_port = atoi(tok[2]);
                if (nt >= 4) copy_token(c->proto, sizeof c->proto, tok[3]);
            }
        } else if (strcmp(tok[0], "proto") == 0 && nt >= 2) {
            copy_token(c->proto, sizeof c->proto, tok[1]);
        } else if (strcmp(tok[0], "dev") == 0 && nt >= 2) {
            c->dev_seen = 1;
            c->dev_is_tun = strncmp(tok[1], "tun", 3) == 0;
        } else if (strcmp(tok[0], "auth-user-pass") == 0) {
            c->auth_user_pass = 1;
        } else if (strcmp(tok[0], "ifconfig") == 0 && nt >= 3) {
            int p = netmask_to_prefix(tok[2]);
            if (!is_ipv4(tok[1])) { snprintf(err, errcap, "ifconfig: bad address %s", tok[1]); free(copy); return -1; }
            /* topology subnet gives a netmask; net30/p2p gives the peer address: a /32 host */
            copy_token(c->address, sizeof c->address, tok[1]);
            c->address_prefix = p >= 0 ? p : 32;
        } else if (strcmp(tok[0], "route") == 0 && nt >= 2 && c->route_count < MAX_ROUTES) {
            if (!is_ipv4(tok[1])) continue; /* names like vpn_gateway need a server; skipped */
            int p = nt >= 3 ? netmask_to_prefix(tok[2]) : 32;
            if (p < 0) { snprintf(err, errcap, "route: bad netmask %s", tok[2]); free(copy); return -1; }
            copy_token(c->routes[c->route_count].net, sizeof c->routes[0].net, tok[1]);
            c->routes[c->route_count].prefix = p;
            c->route_count++;
        } else if (strcmp(tok[0], "redirect-gateway") == 0) {
            c->redirect_gateway = 1;
        } else if (strcmp(tok[0], "dhcp-option") == 0 && nt >= 3 && strcmp(tok[1], "DNS") == 0
                   && c->dns_count < MAX_DNS) {
            copy_token(c->dns[c->dns_count++], sizeof c->dns[0], tok[2]);
        } else if (strcmp(tok[0], "tun-mtu") == 0 && nt >= 2) {
            c->mtu = atoi(tok[1]);
        }
    }
    free(copy);

    if (c->remote_host[0] == '\0') { snprintf(err, errcap, "no remote in config"); return -1; }
    if (c->remote_port <= 0 || c->remote_port > 65535) { snprintf(err, errcap, "bad remote port"); return -1; }
    if (c->dev_seen && !c->dev_is_tun) { snprintf(err, errcap, "only dev tun is possible on Android"); return -1; }
    if (c->address_prefix < 0) { copy_token(c->address, sizeof c->address, "10.0.0.2"); c->address_prefix = 24; }
    if (c->route_count == 0 || c->redirect_gateway) {
        int i = c->route_count < MAX_ROUTES ? c->route_count++ : MAX_ROUTES - 1;
        copy_token(c->routes[i].net, sizeof c->routes[0].net, "0.0.0.0");
        c->routes[i].prefix = 0;
    }
    if (c->dns_count == 0) {
        copy_token(c->dns[0], sizeof c->dns[0], "8.8.8.8");
        copy_token(c->dns[1], sizeof c->dns[1], "1.1.1.1");
        c->dns_count = 2;
    }
    if (c->mtu < 576 || c->mtu > 65535) c->mtu = 1500;
    return 0;
}

/* ---- JNI helpers ----------------------------------------------------------------------- */

static char *dup_jstring(JNIEnv *env, jstring s) {
    if (s == NULL) return strdup("");
    const char *u = (*env)->GetStringUTFChars(env, s, NULL);
    if (u == NULL) return NULL;
    char *r = strdup(u);
    (*env)->ReleaseStringUTFChars(env, s, u);
    return r;
}

/* Calls builder.<name>(String[, int]) and drops the returned Builder; 0 unless an exception. */
static int builder_call_si(JNIEnv *env, jobject builder, const char *name, const char *str, int num, int with_int) {
    jclass cls = (*env)->GetObjectClass(env, builder);
    jmethodID m = (*env)->GetMethodID(env, cls, name,
        with_int ? "(Ljava/lang/String;I)Landroid/net/VpnService$Builder;"
                 : "(Ljava/lang/String;)Landroid/net/VpnService$Builder;");
    (*env)->DeleteLocalRef(env, cls);
    if (m == NULL) return -1;
    jstring js = (*env)->NewStringUTF(env, str);
    if (js == NULL) return -1;
    jobject r = with_int ? (*env)->CallObjectMethod(env, builder, m, js, (jint) num)
                         : (*env)->CallObjectMethod(env, builder, m, js);
    (*env)->DeleteLocalRef(env, js);
    if (r) (*env)->DeleteLocalRef(env, r);
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}

static int builder_call_i(JNIEnv *env, jobject builder, const char *name, int num) {
    jclass cls = (*env)->GetObjectClass(env, builder);
    jmethodID m = (*env)->GetMethodID(env, cls, name, "(I)Landroid/net/VpnService$Builder;");
    (*env)->DeleteLocalRef(env, cls);
    if (m == NULL) return -1;
    jobject r = (*env)->CallObjectMethod(env, builder, m, (jint) num);
    if (r) (*env)->DeleteLocalRef(env, r);
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}

static int update_status(JNIEnv *env, jobject service, const char *status, const char *message) {
    jclass cls = (*env)->GetObjectClass(env, service);
    jmethodID m = (*env)->GetMethodID(env, cls, "updateStatus", "(Ljava/lang/String;Ljava/lang/String;)V");
    (*env)->DeleteLocalRef(env, cls);
    if (m == NULL) return -1;
    jstring s = (*env)->NewStringUTF(env, status);
    jstring msg = (*env)->NewStringUTF(env, message);
    if (s && msg) (*env)->CallVoidMethod(env, service, m, s, msg);
    if (s) (*env)->DeleteLocalRef(env, s);
    if (msg) (*env)->DeleteLocalRef(env, msg);
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}

/* pfd.close(), keeping any exception already pending. */
static void close_pfd(JNIEnv *env, jobject pfd) {
    if (pfd == NULL) return;
    jthrowable pending = (*env)->ExceptionOccurred(env);
    if (pending) (*env)->ExceptionClear(env);
    jclass cls = (*env)->GetObjectClass(env, pfd);
    jmethodID m = (*env)->GetMethodID(env, cls, "close", "()V");
    (*env)->DeleteLocalRef(env, cls);
    if (m) (*env)->CallVoidMethod(env, pfd, m);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    if (pending) {
        (*env)->Throw(env, pending);
        (*env)->DeleteLocalRef(env, pending);
    }
}

static int stop_requested(void) {
    struct pollfd p = { .fd = stop_pipe[0], .events = POLLIN };
    return poll(&p, 1, 0) > 0;
}

static void end_session(void) {
    pthread_mutex_lock(&state_lock);
    if (stop_pipe[0] >= 0) close(stop_pipe[0]);
    if (stop_pipe[1] >= 0) close(stop_pipe[1]);
    stop_pipe[0] = stop_pipe[1] = -1;
    running = 0;
    pthread_mutex_unlock(&state_lock);
}

/* ---- NativeVPN ------------------------------------------------------------------------- */

JNIEXPORT jint JNICALL Java_com_calrivio_vpn_NativeVPN_startVPN(JNIEnv *env, jobject thiz, jobject service,
                                                                jstring jconfig, jstring juser, jstring jpass) {
    (void) thiz;
    pthread_mutex_lock(&state_lock);
    if (running) {
        pthread_mutex_unlock(&state_lock);
        return -2;
    }
    if (pipe(stop_pipe) != 0) {
        pthread_mutex_unlock(&state_lock);
        return -1;
    }
    fcntl(stop_pipe[0], F_SETFD, FD_CLOEXEC);
    fcntl(stop_pipe[1], F_SETFD, FD_CLOEXEC);
    running = 1;
    atomic_store(&bytes_in, 0);
    atomic_store(&bytes_out, 0);
    pthread_mutex_unlock(&state_lock);

    if (service == NULL) {
        end_session();
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/NullPointerException"), "service is null");
        return -1;
    }

    char *config = dup_jstring(env, jconfig);
    char *user = dup_jstring(env, juser);
    char *pass = dup_jstring(env, jpass);
    struct ovpn_config cfg;
    char err[160] = "";
    int rc = 0;
    if (!config || !user || !pass) rc = -1;
    else if (parse_config(config, &cfg, err, sizeof err) != 0) rc = -1;
    else if (cfg.auth_user_pass && (user[0] == '\0' || pass[0] == '\0')) {
        snprintf(err, sizeof err, "auth-user-pass without username or password");
        rc = -3;
    }
    free(config);
    free(user);
    free(pass);
    if (rc != 0) {
        fprintf(stderr, "nativevpn (stand-in): %s\n", err[0] ? err : "cannot read arguments");
        end_session();
        return rc;
    }

    jobject builder = NULL, pfd = NULL;
    jclass scls = (*env)->GetObjectClass(env, service);
    jmethodID new_builder = (*env)->GetMethodID(env, scls, "newBuilder", "()Landroid/net/VpnService$Builder;");
    (*env)->DeleteLocalRef(env, scls);
    if (new_builder == NULL) goto java_error;
    builder = (*env)->CallObjectMethod(env, service, new_builder);
    if ((*env)->ExceptionCheck(env) || builder == NULL) goto java_error;

    if (builder_call_si(env, builder, "addAddress", cfg.address, cfg.address_prefix, 1)) goto java_error;
    for (int i = 0; i < cfg.route_count; i++)
        if (builder_call_si(env, builder, "addRoute", cfg.routes[i].net, cfg.routes[i].prefix, 1)) goto java_error;
    for (int i = 0; i < cfg.dns_count; i++)
        if (builder_call_si(env, builder, "addDnsServer", cfg.dns[i], 0, 0)) goto java_error;
    if (builder_call_i(env, builder, "setMtu", cfg.mtu)) goto java_error;
    char session[300];
    snprintf(session, sizeof session, "OpenVPN %s", cfg.remote_host);
    if (builder_call_si(env, builder, "setSession", session, 0, 0)) goto java_error;

    jclass bcls = (*env)->GetObjectClass(env, builder);
    jmethodID establish = (*env)->GetMethodID(env, bcls, "establish", "()Landroid/os/ParcelFileDescriptor;");
    (*env)->DeleteLocalRef(env, bcls);
    if (establish == NULL) goto java_error;
    pfd = (*env)->CallObjectMethod(env, builder, establish);
    if ((*env)->ExceptionCheck(env)) goto java_error;
    (*env)->DeleteLocalRef(env, builder);
    builder = NULL;
    if (pfd == NULL) {
        fprintf(stderr, "nativevpn (stand-in): establish() returned no descriptor\n");
        end_session();
        return -4;
    }

    jclass pcls = (*env)->GetObjectClass(env, pfd);
    jmethodID get_fd = (*env)->GetMethodID(env, pcls, "getFd", "()I");
    (*env)->DeleteLocalRef(env, pcls);
    if (get_fd == NULL) goto java_error;
    int tun_fd = (*env)->CallIntMethod(env, pfd, get_fd);
    if ((*env)->ExceptionCheck(env)) goto java_error;

    if (stop_requested()) { /* stopped while the tunnel was being built */
        close_pfd(env, pfd);
        end_session();
        return 0;
    }

    char message[400];
    snprintf(message, sizeof message, "OpenVPN stand-in: tunnel up (remote %s %d %s, %s/%d)",
             cfg.remote_host, cfg.remote_port, cfg.proto, cfg.address, cfg.address_prefix);
    if (update_status(env, service, "CONNECTED", message)) goto java_error;

    unsigned char *buf = malloc(TUN_BUF);
    int tun_open = buf != NULL;
    for (;;) {
        struct pollfd fds[2] = {
            { .fd = stop_pipe[0], .events = POLLIN },
            { .fd = tun_open ? tun_fd : -1, .events = POLLIN },
        };
        int n = poll(fds, 2, -1);
        if (n < 0) {
            if (errno == EINTR) continue;
            break;
        }
        if (fds[0].revents) break;
        if (fds[1].revents & POLLIN) {
            ssize_t r = read(tun_fd, buf, TUN_BUF);
            if (r > 0) atomic_fetch_add(&bytes_out, (long long) r);
            else if (r == 0) tun_open = 0; /* end of input: nothing more will come from this descriptor */
            else if (errno != EINTR && errno != EAGAIN) tun_open = 0;
        } else if (fds[1].revents & (POLLERR | POLLHUP | POLLNVAL)) {
            tun_open = 0;
        }
    }
    free(buf);
    close_pfd(env, pfd);
    (*env)->DeleteLocalRef(env, pfd);
    end_session();
    return 0;

java_error:
    if (builder) (*env)->DeleteLocalRef(env, builder);
    if (pfd) {
        close_pfd(env, pfd);
        (*env)->DeleteLocalRef(env, pfd);
    }
    end_session();
    return -1; /* the pending Java exception is what the caller sees */
}

JNIEXPORT jint JNICALL Java_com_calrivio_vpn_NativeVPN_stopVPN(JNIEnv *env, jobject thiz) {
    (void) env;
    (void) thiz;
    int rc = 1;
    pthread_mutex_lock(&state_lock);
    if (running && stop_pipe[1] >= 0) {
        char b = 1;
        ssize_t w;
        do { w = write(stop_pipe[1], &b, 1); } while (w < 0 && errno == EINTR);
        rc = 0;
    }
    pthread_mutex_unlock(&state_lock);
    return rc;
}

JNIEXPORT jlongArray JNICALL Java_com_calrivio_vpn_NativeVPN_getTrafficStats(JNIEnv *env, jobject thiz) {
    (void) thiz;
    jlong v[2] = { (jlong) atomic_load(&bytes_in), (jlong) atomic_load(&bytes_out) };
    jlongArray arr = (*env)->NewLongArray(env, 2);
    if (arr) (*env)->SetLongArrayRegion(env, arr, 0, 2, v);
    return arr;
}
