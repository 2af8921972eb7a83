/*
 * FI_zentebex_own: the native side of FI.zentebex.MultiSocketImpl and FI.zentebex.SocketSet
 * for POSIX systems.
 *
 * AF_INET (2) sockets are plain BSD sockets. The SMS families AF_GSMSMS (20) and AF_NBS (31)
 * belong to the system's SMS socket provider, which this machine lacks. The SMS part of this file
 * (every branch taken for those families) stands for that provider: a stand-in, not the provider.
 * Such a socket is a UDP socket speaking a protocol of its own to the SMS centre named by the
 * system property sms.centre ("host:port"), e.g. the stand-in stubs/smsc.py. Lines sent to the centre:
 *   BIND <number>                          the number this gateway answers to
 *   SUBMIT <to> <port> <from> <af>\n<data>  a message to a phone
 * and from the centre:
 *   DELIVER <from> <port>\n<data>           a message from a phone
 * Without sms.centre the SMS families answer that the transport is unavailable.
 * A timeval handle is the timeout in milliseconds (0 = wait forever).
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <sys/ioctl.h>
#include <sys/select.h>
#include <sys/socket.h>

#define AF_GSMSMS_ 20
#define AF_NBS_ 31
#define NBS_REFNUM 1344208910
#define NBS_CONCATINFO 1344208904
#define MAXFD 4096
#define SMS_MAX 8192

/* What a socket needs beyond its descriptor: family, bound SMS number, IO controls. */
static struct own {
    int af, type, refnum;
    char number[64];
    int ioc[16];
} own[MAXFD];

static void throwNew(JNIEnv *env, const char *cls, const char *msg)
{
    jclass c = (*env)->FindClass(env, cls);
    if (c != NULL) (*env)->ThrowNew(env, c, msg);
}

static void throwErrno(JNIEnv *env, const char *what)
{
    char msg[256];
    snprintf(msg, sizeof msg, "%s: %s", what, strerror(errno));
    throwNew(env, errno == ECONNREFUSED ? "java/net/ConnectException" : "java/net/SocketException", msg);
}

/* The SMS part: every branch where sms(af) holds stands for the system's SMS socket provider (see the top). */
static int sms(int af)
{
    return af == AF_GSMSMS_ || af == AF_NBS_;
}

/* Waits until fd is readable; 0 when ready, -1 with an exception thrown. */
static int waitRead(JNIEnv *env, int fd, jlong ms)
{
    struct pollfd p;
    int n;
    if (ms <= 0) return 0;
    p.fd = fd;
    p.events = POLLIN;
    while ((n = poll(&p, 1, (int) ms)) < 0 && errno == EINTR);
    if (n == 0) {
        throwNew(env, "java/net/SocketTimeoutException", "Receive timed out");
        return -1;
    }
    if (n < 0) {
        throwErrno(env, "poll");
        return -1;
    }
    return 0;
}

/* A Java address: 4 or 16 raw bytes, or the text of an address or host name. */
static int toSockaddr(JNIEnv *env, jbyteArray address, int port, struct sockaddr_storage *sa, socklen_t *len)
{
    memset(sa, 0, sizeof *sa);
    if (address == NULL || (*env)->GetArrayLength(env, address) == 4) {
        struct sockaddr_in *in = (struct sockaddr_in *) sa;
        in->sin_family = AF_INET;
        in->sin_port = htons(port);
        if (address != NULL) (*env)->GetByteArrayRegion(env, address, 0, 4, (jbyte *) &in->sin_addr);
        else in->sin_addr.s_addr = htonl(INADDR_ANY);
        *len = sizeof *in;
    } else if ((*env)->GetArrayLength(env, address) == 16) {
        struct sockaddr_in6 *in6 = (struct sockaddr_in6 *) sa;
        in6->sin6_family = AF_INET6;
        in6->sin6_port = htons(port);
        (*env)->GetByteArrayRegion(env, address, 0, 16, (jbyte *) &in6->sin6_addr);
        *len = sizeof *in6;
    } else {
        char host[256];
        struct addrinfo hints, *res;
        jsize n = (*env)->GetArrayLength(env, address);
        if (n >= (jsize) sizeof host) n = sizeof host - 1;
        (*env)->GetByteArrayRegion(env, address, 0, n, (jbyte *) host);
        host[n] = 0;
        memset(&hints, 0, sizeof hints);
        hints.ai_family = AF_INET;
        if (getaddrinfo(host, NULL, &hints, &res) != 0) {
            throwNew(env, "java/net/UnknownHostException", host);
            return -1;
        }
        memcpy(sa, res->ai_addr, res->ai_addrlen);
        ((struct sockaddr_in *) sa)->sin_port = htons(port);
        *len = res->ai_addrlen;
        freeaddrinfo(res);
    }
    return 0;
}

static jbyteArray fromSockaddr(JNIEnv *env, struct sockaddr_storage *sa, int *port)
{
    jbyteArray a;
    if (sa->ss_family == AF_INET6) {
        struct sockaddr_in6 *in6 = (struct sockaddr_in6 *) sa;
        a = (*env)->NewByteArray(env, 16);
        (*env)->SetByteArrayRegion(env, a, 0, 16, (jbyte *) &in6->sin6_addr);
        *port = ntohs(in6->sin6_port);
    } else {
        struct sockaddr_in *in = (struct sockaddr_in *) sa;
        a = (*env)->NewByteArray(env, 4);
        (*env)->SetByteArrayRegion(env, a, 0, 4, (jbyte *) &in->sin_addr);
        *port = ntohs(in->sin_port);
    }
    return a;
}

static jstring property(JNIEnv *env, const char *name)
{
    jclass c = (*env)->FindClass(env, "java/lang/System");
    jmethodID m = (*env)->GetStaticMethodID(env, c, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, c, m, (*env)->NewStringUTF(env, name));
}

/* The address of a datagram binding: the local one, or for SMS the centre's. */
static int binding(int fd, struct sockaddr_storage *sa, socklen_t *len)
{
    *len = sizeof *sa;
    memset(sa, 0, sizeof *sa);
    return sms(own[fd].af) ? getpeername(fd, (struct sockaddr *) sa, len) : getsockname(fd, (struct sockaddr *) sa, len);
}

/* Another descriptor of this process bound to the same datagram address (or SMS number, whatever its transport). */
static int sameBinding(int fd, int af, struct sockaddr_storage *sa, socklen_t len, const char *number)
{
    int i;
    for (i = 0; i < MAXFD; i++) {
        struct sockaddr_storage other;
        socklen_t olen;
        if (i == fd || (sms(af) ? !sms(own[i].af) : own[i].af != af) || own[i].type != SOCK_DGRAM) continue;
        if (sms(af) && strcmp(own[i].number, number) != 0) continue;
        if (binding(i, &other, &olen) == 0 && olen == len && memcmp(&other, sa, len) == 0) return i;
    }
    return -1;
}

JNIEXPORT void JNICALL Java_FI_zentebex_MultiSocketImpl_initialize(JNIEnv *env, jclass c)
{
}

JNIEXPORT jstring JNICALL Java_FI_zentebex_MultiSocketImpl_getHostName(JNIEnv *env, jclass c)
{
    char name[256];
    if (gethostname(name, sizeof name) != 0) strcpy(name, "localhost");
    name[sizeof name - 1] = 0;
    return (*env)->NewStringUTF(env, name);
}

JNIEXPORT jlong JNICALL Java_FI_zentebex_MultiSocketImpl_getTimeval(JNIEnv *env, jclass c, jlong timeval, jint ms)
{
    return ms;
}

static jobjectArray hostent(JNIEnv *env, const char *name, struct addrinfo *res)
{
    jclass bc = (*env)->FindClass(env, "[B"), sc = (*env)->FindClass(env, "java/lang/String");
    jobjectArray r = (*env)->NewObjectArray(env, 3, (*env)->FindClass(env, "java/lang/Object"), NULL);
    struct addrinfo *ai;
    jobjectArray addrs;
    int n = 0, port;
    for (ai = res; ai != NULL; ai = ai->ai_next) n++;
    addrs = (*env)->NewObjectArray(env, n, bc, NULL);
    for (n = 0, ai = res; ai != NULL; ai = ai->ai_next, n++)
        (*env)->SetObjectArrayElement(env, addrs, n, fromSockaddr(env, (struct sockaddr_storage *) ai->ai_addr, &port));
    (*env)->SetObjectArrayElement(env, r, 0, (*env)->NewStringUTF(env, name));
    (*env)->SetObjectArrayElement(env, r, 1, addrs);
    (*env)->SetObjectArrayElement(env, r, 2, (*env)->NewObjectArray(env, 0, sc, NULL));
    return r;
}

JNIEXPORT jobjectArray JNICALL Java_FI_zentebex_MultiSocketImpl_getHostByName0(JNIEnv *env, jclass c, jstring hostname)
{
    struct addrinfo hints, *res;
    jobjectArray r;
    const char *h = (*env)->GetStringUTFChars(env, hostname, NULL);
    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_INET;
    hints.ai_socktype = SOCK_STREAM;
    hints.ai_flags = AI_CANONNAME;
    if (getaddrinfo(h, NULL, &hints, &res) != 0) {
        throwNew(env, "java/net/UnknownHostException", h);
        (*env)->ReleaseStringUTFChars(env, hostname, h);
        return NULL;
    }
    r = hostent(env, res->ai_canonname != NULL ? res->ai_canonname : h, res);
    freeaddrinfo(res);
    (*env)->ReleaseStringUTFChars(env, hostname, h);
    return r;
}

JNIEXPORT jobjectArray JNICALL Java_FI_zentebex_MultiSocketImpl_getHostByAddr0(JNIEnv *env, jclass c, jbyteArray address)
{
    struct sockaddr_storage sa;
    struct addrinfo ai;
    socklen_t len;
    char name[NI_MAXHOST];
    if (toSockaddr(env, address, 0, &sa, &len) < 0) return NULL;
    if (getnameinfo((struct sockaddr *) &sa, len, name, sizeof name, NULL, 0, NI_NAMEREQD) != 0) {
        throwNew(env, "java/net/UnknownHostException", "No name for address");
        return NULL;
    }
    memset(&ai, 0, sizeof ai);
    ai.ai_addr = (struct sockaddr *) &sa;
    ai.ai_addrlen = len;
    return hostent(env, name, &ai);
}

JNIEXPORT jint JNICALL Java_FI_zentebex_MultiSocketImpl_select0(JNIEnv *env, jclass c, jlong r, jlong w, jlong e, jint secs, jint usecs)
{
    struct timeval tv;
    int n;
    tv.tv_sec = secs;
    tv.tv_usec = usecs;
    n = select(FD_SETSIZE, (fd_set *) (intptr_t) r, (fd_set *) (intptr_t) w, (fd_set *) (intptr_t) e,
               secs == 0 && usecs == 0 ? NULL : &tv);
    if (n < 0) throwErrno(env, "select");
    return n;
}

JNIEXPORT jint JNICALL Java_FI_zentebex_MultiSocketImpl_create0(JNIEnv *env, jobject o, jint af, jint type, jint protocol,
    jlong protocolInfo, jint group, jint flags)
{
    int fd;
    if (sms(af)) {
        struct addrinfo hints, *res;
        jstring centre = property(env, "sms.centre");
        const char *s;
        char host[256], *colon;
        if (centre == NULL) {
            throwNew(env, "java/net/SocketException", "SMS transport unavailable: no sms.centre");
            return -1;
        }
        s = (*env)->GetStringUTFChars(env, centre, NULL);
        snprintf(host, sizeof host, "%s", s);
        (*env)->ReleaseStringUTFChars(env, centre, s);
        if ((colon = strrchr(host, ':')) == NULL) {
            throwNew(env, "java/net/SocketException", "sms.centre must be host:port");
            return -1;
        }
        *colon++ = 0;
        memset(&hints, 0, sizeof hints);
        hints.ai_family = AF_INET;
        hints.ai_socktype = SOCK_DGRAM;
        if (getaddrinfo(host, colon, &hints, &res) != 0) {
            throwNew(env, "java/net/UnknownHostException", host);
            return -1;
        }
        fd = socket(AF_INET, SOCK_DGRAM, 0);
        if (fd >= 0 && connect(fd, res->ai_addr, res->ai_addrlen) < 0) {
            close(fd);
            fd = -1;
        }
        freeaddrinfo(res);
        type = SOCK_DGRAM;
    } else
        fd = socket(af == 23 ? AF_INET6 : AF_INET, type, protocol);
    if (fd < 0 || fd >= MAXFD) {
        throwErrno(env, "socket");
        if (fd >= 0) close(fd);
        return -1;
    }
    memset(&own[fd], 0, sizeof own[fd]);
    own[fd].af = af;
    own[fd].type = type;
    return fd;
}

/* A timeval of 0 waits as long as the system does, else at most that many milliseconds. */
JNIEXPORT void JNICALL Java_FI_zentebex_MultiSocketImpl_connect0(JNIEnv *env, jobject o, jint fd, jint af, jlong timeval,
    jbyteArray address, jint port)
{
    struct sockaddr_storage sa;
    socklen_t len;
    struct pollfd p;
    int flags = fcntl(fd, F_GETFL), r, e = 0;
    if (sms(af)) return;
    if (toSockaddr(env, address, port, &sa, &len) < 0) return;
    if (timeval > 0) fcntl(fd, F_SETFL, flags | O_NONBLOCK);
    r = connect(fd, (struct sockaddr *) &sa, len);
    if (r < 0 && errno == EINPROGRESS && timeval > 0) {
        p.fd = fd;
        p.events = POLLOUT;
        while ((r = poll(&p, 1, (int) timeval)) < 0 && errno == EINTR);
        len = sizeof e;
        if (r > 0) getsockopt(fd, SOL_SOCKET, SO_ERROR, &e, &len);
        errno = r == 0 ? ETIMEDOUT : r > 0 ? e : errno;
        r = r > 0 && e == 0 ? 0 : -1;
    }
    if (timeval > 0) fcntl(fd, F_SETFL, flags);
    if (r < 0 && errno == ETIMEDOUT && timeval > 0) throwNew(env, "java/net/SocketTimeoutException", "connect timed out");
    else if (r < 0) throwErrno(env, "connect");
}

/* A datagram address (or SMS number) already bound in this process is shared: the new
   descriptor becomes a duplicate of the bound one, so replies leave from the same address. */
JNIEXPORT void JNICALL Java_FI_zentebex_MultiSocketImpl_bind0(JNIEnv *env, jobject o, jint fd, jint af, jbyteArray localAddr, jint port)
{
    struct sockaddr_storage sa;
    socklen_t len = 0;
    int other;
    if (sms(af)) {
        char msg[80];
        jsize n = localAddr != NULL ? (*env)->GetArrayLength(env, localAddr) : 0;
        if (n >= (jsize) sizeof own[fd].number) n = sizeof own[fd].number - 1;
        if (n > 0) (*env)->GetByteArrayRegion(env, localAddr, 0, n, (jbyte *) own[fd].number);
        own[fd].number[n] = 0;
        if (binding(fd, &sa, &len) == 0 && (other = sameBinding(fd, af, &sa, len, own[fd].number)) >= 0) {
            dup2(other, fd);
            return;
        }
        n = snprintf(msg, sizeof msg, "BIND %s\n", own[fd].number);
        if (send(fd, msg, n, 0) < 0) throwErrno(env, "bind");
        return;
    }
    if (toSockaddr(env, localAddr, port, &sa, &len) < 0) return;
    if (bind(fd, (struct sockaddr *) &sa, len) == 0) return;
    if (errno == EADDRINUSE && own[fd].type == SOCK_DGRAM && (other = sameBinding(fd, af, &sa, len, NULL)) >= 0) {
        dup2(other, fd);
        return;
    }
    throwErrno(env, "bind");
}

JNIEXPORT void JNICALL Java_FI_zentebex_MultiSocketImpl_listen0(JNIEnv *env, jobject o, jint fd, jint backlog)
{
    if (listen(fd, backlog) < 0) throwErrno(env, "listen");
}

JNIEXPORT jint JNICALL Java_FI_zentebex_MultiSocketImpl_accept0(JNIEnv *env, jobject o, jint fd, jint af, jlong timeval, jobject s)
{
    struct sockaddr_storage sa;
    socklen_t len = sizeof sa;
    jclass ic = (*env)->FindClass(env, "java/net/InetAddress");
    jclass sc = (*env)->FindClass(env, "java/net/SocketImpl");
    jbyteArray a;
    int nfd, port;
    if (waitRead(env, fd, timeval) < 0) return -1;
    if ((nfd = accept(fd, (struct sockaddr *) &sa, &len)) < 0 || nfd >= MAXFD) {
        throwErrno(env, "accept");
        if (nfd >= 0) close(nfd);
        return -1;
    }
    memset(&own[nfd], 0, sizeof own[nfd]);
    own[nfd].af = af;
    own[nfd].type = SOCK_STREAM;
    a = fromSockaddr(env, &sa, &port);
    (*env)->SetIntField(env, s, (*env)->GetFieldID(env, sc, "port", "I"), port);
    (*env)->SetObjectField(env, s, (*env)->GetFieldID(env, sc, "address", "Ljava/net/InetAddress;"),
        (*env)->CallStaticObjectMethod(env, ic, (*env)->GetStaticMethodID(env, ic, "getByAddress", "([B)Ljava/net/InetAddress;"), a));
    if ((*env)->IsInstanceOf(env, s, (*env)->FindClass(env, "FI/zentebex/OwnSocketImpl")))
        (*env)->SetObjectField(env, s, (*env)->GetFieldID(env, (*env)->FindClass(env, "FI/zentebex/OwnSocketImpl"), "addr", "[B"), a);
    return nfd;
}

JNIEXPORT jint JNICALL Java_FI_zentebex_MultiSocketImpl_available0(JNIEnv *env, jobject o, jint fd)
{
    int n = 0;
    if (ioctl(fd, FIONREAD, &n) < 0) throwErrno(env, "available");
    return n;
}

JNIEXPORT void JNICALL Java_FI_zentebex_MultiSocketImpl_close0(JNIEnv *env, jobject o, jint fd, jlong timeval)
{
    struct sockaddr_storage sa;
    socklen_t len = sizeof sa;
    /* The last descriptor of a datagram binding wakes a receive blocked on it. */
    if (fd >= 0 && fd < MAXFD && own[fd].type == SOCK_DGRAM && binding(fd, &sa, &len) == 0
        && sameBinding(fd, own[fd].af, &sa, len, own[fd].number) < 0)
        shutdown(fd, SHUT_RDWR);
    if (fd >= 0 && fd < MAXFD) own[fd].af = 0;
    if (close(fd) < 0) throwErrno(env, "close");
}

JNIEXPORT void JNICALL Java_FI_zentebex_MultiSocketImpl_shutdownInput0(JNIEnv *env, jobject o, jint fd)
{
    if (shutdown(fd, SHUT_RD) < 0 && errno != ENOTCONN) throwErrno(env, "shutdown");
}

JNIEXPORT void JNICALL Java_FI_zentebex_MultiSocketImpl_shutdownOutput0(JNIEnv *env, jobject o, jint fd)
{
    if (shutdown(fd, SHUT_WR) < 0 && errno != ENOTCONN) throwErrno(env, "shutdown");
}

/* Option numbers are java.net.SocketOptions'. */
static int option(int opt, int *level, int *name)
{
    *level = SOL_SOCKET;
    switch (opt) {
    case 0x0001: *level = IPPROTO_TCP; *name = TCP_NODELAY; return 0;
    case 0x0004: *name = SO_REUSEADDR; return 0;
    case 0x0008: *name = SO_KEEPALIVE; return 0;
    case 0x0020: *name = SO_BROADCAST; return 0;
    case 0x0080: *name = SO_LINGER; return 0;
    case 0x1001: *name = SO_SNDBUF; return 0;
    case 0x1002: *name = SO_RCVBUF; return 0;
    }
    return -1;
}

JNIEXPORT void JNICALL Java_FI_zentebex_MultiSocketImpl_setOption0(JNIEnv *env, jobject o, jint fd, jint opt, jboolean on, jint value)
{
    int level, name, r;
    if (option(opt, &level, &name) < 0) {
        throwNew(env, "java/net/SocketException", "Unsupported option");
        return;
    }
    if (name == SO_LINGER) {
        struct linger l;
        l.l_onoff = on;
        l.l_linger = value;
        r = setsockopt(fd, level, name, &l, sizeof l);
    } else r = setsockopt(fd, level, name, &value, sizeof value);
    if (r < 0) throwErrno(env, "setsockopt");
}

JNIEXPORT jint JNICALL Java_FI_zentebex_MultiSocketImpl_getOption0(JNIEnv *env, jobject o, jint fd, jint opt)
{
    int level, name, value = 0;
    socklen_t len = sizeof value;
    if (option(opt, &level, &name) < 0) return 0;
    if (name == SO_LINGER) {
        struct linger l;
        len = sizeof l;
        if (getsockopt(fd, level, name, &l, &len) < 0) throwErrno(env, "getsockopt");
        return l.l_onoff ? l.l_linger : -1;
    }
    if (getsockopt(fd, level, name, &value, &len) < 0) throwErrno(env, "getsockopt");
    return value;
}

JNIEXPORT jint JNICALL Java_FI_zentebex_MultiSocketImpl_read0(JNIEnv *env, jobject o, jint fd, jlong timeval,
    jbyteArray buffer, jint offset, jint count)
{
    char buf[8192];
    ssize_t n;
    if (count > (jint) sizeof buf) count = sizeof buf;
    if (waitRead(env, fd, timeval) < 0) return -1;
    while ((n = recv(fd, buf, count, 0)) < 0 && errno == EINTR);
    if (n < 0) {
        throwErrno(env, "read");
        return -1;
    }
    (*env)->SetByteArrayRegion(env, buffer, offset, n, (jbyte *) buf);
    return n == 0 ? -1 : (jint) n;
}

JNIEXPORT void JNICALL Java_FI_zentebex_MultiSocketImpl_write0(JNIEnv *env, jobject o, jint fd, jbyteArray buffer, jint offset, jint count)
{
    char buf[8192];
    while (count > 0) {
        int n = count < (jint) sizeof buf ? count : (jint) sizeof buf, done = 0;
        (*env)->GetByteArrayRegion(env, buffer, offset, n, (jbyte *) buf);
        while (done < n) {
            ssize_t w = send(fd, buf + done, n - done, MSG_NOSIGNAL);
            if (w < 0 && errno == EINTR) continue;
            if (w < 0) {
                throwErrno(env, "write");
                return;
            }
            done += w;
        }
        offset += n;
        count -= n;
    }
}

/* MultiDatagramPacket fields: byte[] buf, int length, byte[] address, int port. */
JNIEXPORT void JNICALL Java_FI_zentebex_MultiSocketImpl_receive0(JNIEnv *env, jobject o, jint fd, jint af, jlong timeval, jobject p)
{
    jclass pc = (*env)->GetObjectClass(env, p);
    jfieldID bufF = (*env)->GetFieldID(env, pc, "buf", "[B"), lenF = (*env)->GetFieldID(env, pc, "length", "I");
    jfieldID addrF = (*env)->GetFieldID(env, pc, "address", "[B"), portF = (*env)->GetFieldID(env, pc, "port", "I");
    jbyteArray buf = (jbyteArray) (*env)->GetObjectField(env, p, bufF);
    jint max = (*env)->GetIntField(env, p, lenF);
    char *data = malloc(65536 + SMS_MAX), *body;
    struct sockaddr_storage sa;
    socklen_t len;
    ssize_t n;
    int port;
    if (buf != NULL && max > (*env)->GetArrayLength(env, buf)) max = (*env)->GetArrayLength(env, buf);
    for (;;) {
        len = sizeof sa;
        if (waitRead(env, fd, timeval) < 0) break;
        while ((n = recvfrom(fd, data, 65536 + SMS_MAX - 1, 0, (struct sockaddr *) &sa, &len)) < 0 && errno == EINTR);
        if (n < 0) {
            throwErrno(env, "receive");
            break;
        }
        if (!sms(af)) {
            (*env)->SetObjectField(env, p, addrF, fromSockaddr(env, &sa, &port));
            body = data;
            break;
        }
        data[n] = 0;
        if (strncmp(data, "DELIVER ", 8) == 0 && (body = strchr(data, '\n')) != NULL) {
            char from[64];
            *body++ = 0;
            if (sscanf(data + 8, "%63s %d", from, &port) != 2) continue;
            (*env)->SetObjectField(env, p, addrF, (*env)->NewByteArray(env, strlen(from)));
            (*env)->SetByteArrayRegion(env, (jbyteArray) (*env)->GetObjectField(env, p, addrF), 0, strlen(from), (jbyte *) from);
            n -= body - data;
            own[fd].refnum++;
            break;
        }
    }
    if (!(*env)->ExceptionCheck(env)) {
        if (n > max) n = max;
        (*env)->SetByteArrayRegion(env, buf, 0, n, (jbyte *) body);
        (*env)->SetIntField(env, p, lenF, n);
        (*env)->SetIntField(env, p, portF, port);
    }
    free(data);
}

JNIEXPORT void JNICALL Java_FI_zentebex_MultiSocketImpl_send0(JNIEnv *env, jobject o, jint fd, jint af, jobject p)
{
    jclass pc = (*env)->GetObjectClass(env, p);
    jbyteArray buf = (jbyteArray) (*env)->GetObjectField(env, p, (*env)->GetFieldID(env, pc, "buf", "[B"));
    jint n = (*env)->GetIntField(env, p, (*env)->GetFieldID(env, pc, "length", "I"));
    jbyteArray address = (jbyteArray) (*env)->GetObjectField(env, p, (*env)->GetFieldID(env, pc, "address", "[B"));
    jint port = (*env)->GetIntField(env, p, (*env)->GetFieldID(env, pc, "port", "I"));
    char *data;
    ssize_t r = 0;
    int h = 0;
    if (n < 0 || n > 65536) {
        throwNew(env, "java/net/SocketException", "Bad datagram length");
        return;
    }
    data = malloc(65536 + SMS_MAX);
    if (sms(af)) {
        char to[64];
        jsize tn = address != NULL ? (*env)->GetArrayLength(env, address) : 0;
        if (tn >= (jsize) sizeof to) tn = sizeof to - 1;
        if (tn > 0) (*env)->GetByteArrayRegion(env, address, 0, tn, (jbyte *) to);
        to[tn] = 0;
        h = snprintf(data, SMS_MAX, "SUBMIT %s %d %s %s\n", to, port,
                     own[fd].number[0] ? own[fd].number : "-", af == AF_NBS_ ? "nbs" : "cimd");
        (*env)->GetByteArrayRegion(env, buf, 0, n, (jbyte *) data + h);
        /* no destination number fails as a send to no address does */
        r = tn > 0 ? send(fd, data, h + n, 0) : (errno = EDESTADDRREQ, -1);
    } else {
        struct sockaddr_storage sa;
        socklen_t len;
        if (toSockaddr(env, address, port, &sa, &len) == 0) {
            (*env)->GetByteArrayRegion(env, buf, 0, n, (jbyte *) data);
            r = sendto(fd, data, n, 0, (struct sockaddr *) &sa, len);
        }
    }
    if (r < 0) throwErrno(env, "send");
    free(data);
}

/* NBS IO controls are kept per socket; whole messages arrive, so no concatenation is reported. */
JNIEXPORT void JNICALL Java_FI_zentebex_MultiSocketImpl_setIOControl0(JNIEnv *env, jobject o, jint fd, jint af, jint command, jint option)
{
    own[fd].ioc[command & 15] = option;
}

JNIEXPORT jint JNICALL Java_FI_zentebex_MultiSocketImpl_getIOControl0(JNIEnv *env, jobject o, jint fd, jint af, jint command)
{
    if (command == NBS_REFNUM) return own[fd].refnum & 0xFF;
    if (command == NBS_CONCATINFO) return -1;
    return own[fd].ioc[command & 15];
}

JNIEXPORT jint JNICALL Java_FI_zentebex_MultiSocketImpl_getLocalPort(JNIEnv *env, jobject o, jint fd)
{
    struct sockaddr_storage sa;
    socklen_t len = sizeof sa;
    if (getsockname(fd, (struct sockaddr *) &sa, &len) < 0) {
        throwErrno(env, "getsockname");
        return -1;
    }
    return ntohs(sa.ss_family == AF_INET6 ? ((struct sockaddr_in6 *) &sa)->sin6_port : ((struct sockaddr_in *) &sa)->sin_port);
}

JNIEXPORT jboolean JNICALL Java_FI_zentebex_MultiSocketImpl_isConnected0(JNIEnv *env, jobject o, jint fd)
{
    struct sockaddr_storage sa;
    socklen_t len = sizeof sa;
    return fd >= 0 && getpeername(fd, (struct sockaddr *) &sa, &len) == 0;
}

JNIEXPORT jlong JNICALL Java_FI_zentebex_SocketSet_construct(JNIEnv *env, jobject o)
{
    fd_set *s = calloc(1, sizeof(fd_set));
    return (jlong) (intptr_t) s;
}

JNIEXPORT void JNICALL Java_FI_zentebex_SocketSet_destroy(JNIEnv *env, jobject o, jlong s)
{
    free((void *) (intptr_t) s);
}

JNIEXPORT void JNICALL Java_FI_zentebex_SocketSet_clr0(JNIEnv *env, jobject o, jlong s, jint fd)
{
    FD_CLR(fd, (fd_set *) (intptr_t) s);
}

JNIEXPORT jboolean JNICALL Java_FI_zentebex_SocketSet_isSet0(JNIEnv *env, jobject o, jlong s, jint fd)
{
    return FD_ISSET(fd, (fd_set *) (intptr_t) s) != 0;
}

JNIEXPORT void JNICALL Java_FI_zentebex_SocketSet_set0(JNIEnv *env, jobject o, jlong s, jint fd)
{
    FD_SET(fd, (fd_set *) (intptr_t) s);
}

JNIEXPORT void JNICALL Java_FI_zentebex_SocketSet_zero0(JNIEnv *env, jobject o, jlong s)
{
    FD_ZERO((fd_set *) (intptr_t) s);
}
