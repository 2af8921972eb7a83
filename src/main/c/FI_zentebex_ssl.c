/*
 * FI_zentebex_ssl: the native side of FI.zentebex.SecureSocketsLayer over OpenSSL.
 *
 * One SSL_CTX, made by initialize(), holds the defaults (verify mode and locations, certificate,
 * chain and key files, session timeout, read ahead); an instance handle is an SSL of that context
 * working on the descriptor of a connected socket. Certificates, keys, stacks, digests and
 * ciphers are handed to Java as their pointers. PKCS#7 messages are written and read as S/MIME.
 */
#include <jni.h>
#include <errno.h>
#include <poll.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/err.h>
#include <openssl/evp.h>
#include <openssl/pem.h>
#include <openssl/pkcs7.h>
#include <openssl/ssl.h>
#include <openssl/x509.h>

static SSL_CTX *ctx;

static void throwNew(JNIEnv *env, const char *cls, const char *msg)
{
    jclass c = (*env)->FindClass(env, cls);
    if (c != NULL) (*env)->ThrowNew(env, c, msg);
}

/* Throws an exception of the class cls naming what failed and OpenSSL's first queued error. */
static void throwSSLAs(JNIEnv *env, const char *cls, const char *what)
{
    char msg[512];
    unsigned long e = ERR_get_error();
    if ((*env)->ExceptionCheck(env)) return;
    if (e != 0) {
        strcpy(msg, what);
        strcat(msg, ": ");
        ERR_error_string_n(e, msg + strlen(msg), sizeof msg - strlen(msg));
    } else if (errno != 0) {
        snprintf(msg, sizeof msg, "%s: %s", what, strerror(errno));
    } else snprintf(msg, sizeof msg, "%s failed", what);
    ERR_clear_error();
    throwNew(env, cls, msg);
}

/* An IOException, for the methods that declare it. */
static void throwSSL(JNIEnv *env, const char *what)
{
    throwSSLAs(env, "java/io/IOException", what);
}

/* A Java string as a C string to free with free, NULL for null. */
static char *cString(JNIEnv *env, jstring s)
{
    const char *u;
    char *r;
    if (s == NULL) return NULL;
    u = (*env)->GetStringUTFChars(env, s, NULL);
    if (u == NULL) return NULL;
    r = strdup(u);
    (*env)->ReleaseStringUTFChars(env, s, u);
    return r;
}

/* A Java byte array (a password) as a NUL terminated string, NULL for null. */
static char *cBytes(JNIEnv *env, jbyteArray a)
{
    jsize n;
    char *r;
    if (a == NULL) return NULL;
    n = (*env)->GetArrayLength(env, a);
    r = malloc(n + 1);
    (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *) r);
    r[n] = 0;
    return r;
}

/*
 * Waits for the socket as an operation asks after SSL_ERROR_WANT_READ or _WRITE (a descriptor
 * that the JDK has made non-blocking); 1 to try again, 0 when r is another result.
 */
static int again(SSL *ssl, int r)
{
    struct pollfd p;
    int e = SSL_get_error(ssl, r);
    if (e != SSL_ERROR_WANT_READ && e != SSL_ERROR_WANT_WRITE) return 0;
    p.fd = SSL_get_fd(ssl);
    p.events = e == SSL_ERROR_WANT_READ ? POLLIN : POLLOUT;
    while (poll(&p, 1, -1) < 0 && errno == EINTR);
    return 1;
}

JNIEXPORT void JNICALL Java_FI_zentebex_SecureSocketsLayer_initialize(JNIEnv *env, jclass c)
{
    OPENSSL_init_ssl(0, NULL);
    ctx = SSL_CTX_new(TLS_method());
    if (ctx == NULL) throwSSL(env, "SSL_CTX_new");
    /* An encrypted key without a password fails instead of asking on the terminal. */
    else SSL_CTX_set_default_passwd_cb_userdata(ctx, "");
}

JNIEXPORT void JNICALL Java_FI_zentebex_SecureSocketsLayer_flushSessions(JNIEnv *env, jclass c, jint tm)
{
    SSL_CTX_flush_sessions(ctx, tm);
}

JNIEXPORT void JNICALL Java_FI_zentebex_SecureSocketsLayer_setDefaultReadAhead(JNIEnv *env, jclass c, jboolean ra)
{
    SSL_CTX_set_read_ahead(ctx, ra);
}

JNIEXPORT void JNICALL Java_FI_zentebex_SecureSocketsLayer_setDefaultTimeout(JNIEnv *env, jclass c, jint tm)
{
    SSL_CTX_set_timeout(ctx, tm);
}

JNIEXPORT void JNICALL Java_FI_zentebex_SecureSocketsLayer_setDefaultVerify(JNIEnv *env, jclass c, jint mode)
{
    SSL_CTX_set_verify(ctx, mode, NULL);
}

JNIEXPORT void JNICALL Java_FI_zentebex_SecureSocketsLayer_loadVerifyLocations(JNIEnv *env, jclass c,
    jstring CAfile, jstring CApath)
{
    char *file = cString(env, CAfile), *path = cString(env, CApath);
    if (!SSL_CTX_load_verify_locations(ctx, file, path)) throwSSL(env, "loadVerifyLocations");
    free(file);
    free(path);
}

JNIEXPORT void JNICALL Java_FI_zentebex_SecureSocketsLayer_setCertificateChainFile(JNIEnv *env, jclass c, jstring path)
{
    char *p = cString(env, path);
    if (!SSL_CTX_use_certificate_chain_file(ctx, p)) throwSSL(env, p);
    free(p);
}

JNIEXPORT void JNICALL Java_FI_zentebex_SecureSocketsLayer_setCertificateFile(JNIEnv *env, jclass c,
    jstring path, jint fileType)
{
    char *p = cString(env, path);
    if (!SSL_CTX_use_certificate_file(ctx, p, fileType)) throwSSL(env, p);
    free(p);
}

/*
 * The password stays with the context, which asks for it whenever it reads an encrypted key; it
 * is not freed, as the handles made before hold it too.
 */
JNIEXPORT void JNICALL Java_FI_zentebex_SecureSocketsLayer_setRSAPrivateKeyFile(JNIEnv *env, jclass c,
    jstring path, jint fileType, jbyteArray password)
{
    char *p = cString(env, path), *pw = cBytes(env, password);
    SSL_CTX_set_default_passwd_cb_userdata(ctx, pw != NULL ? pw : "");
    if (!SSL_CTX_use_PrivateKey_file(ctx, p, fileType)) throwSSL(env, p);
    free(p);
}

JNIEXPORT jlong JNICALL Java_FI_zentebex_SecureSocketsLayer_getDigestByName(JNIEnv *env, jclass c, jstring name)
{
    char *n = cString(env, name);
    const EVP_MD *md = n != NULL ? EVP_get_digestbyname(n) : NULL;
    if (md == NULL) throwNew(env, "java/io/IOException", n != NULL ? n : "null");
    free(n);
    return (jlong) (intptr_t) md;
}

JNIEXPORT jlong JNICALL Java_FI_zentebex_SecureSocketsLayer_getCipherByName0(JNIEnv *env, jclass c, jstring name)
{
    char *n = cString(env, name);
    const EVP_CIPHER *cipher = n != NULL ? EVP_get_cipherbyname(n) : NULL;
    if (cipher == NULL) throwNew(env, "java/io/IOException", n != NULL ? n : "null");
    free(n);
    return (jlong) (intptr_t) cipher;
}

/* The bytes of a Java array as a memory BIO. */
static BIO *dataBIO(JNIEnv *env, jbyteArray data)
{
    jsize n = (*env)->GetArrayLength(env, data);
    BIO *b = BIO_new(BIO_s_mem());
    jbyte *d = (*env)->GetByteArrayElements(env, data, NULL);
    BIO_write(b, d, n);
    (*env)->ReleaseByteArrayElements(env, data, d, JNI_ABORT);
    return b;
}

/* A certificate or a private key from the bytes of a PEM (encrypted with the password) or DER file. */
static jlong fromBytes(JNIEnv *env, jbyteArray data, jbyteArray password, int certificate)
{
    BIO *b = dataBIO(env, data);
    char *pw = cBytes(env, password);
    void *r = certificate ? (void *) PEM_read_bio_X509(b, NULL, NULL, pw != NULL ? pw : "")
                          : (void *) PEM_read_bio_PrivateKey(b, NULL, NULL, pw != NULL ? pw : "");
    if (r == NULL) {
        /* the bytes again from the start, as DER */
        BIO_free(b);
        b = dataBIO(env, data);
        r = certificate ? (void *) d2i_X509_bio(b, NULL) : (void *) d2i_PrivateKey_bio(b, NULL);
    }
    if (r == NULL) throwSSL(env, certificate ? "getCertificate" : "getPrivateKey");
    else ERR_clear_error();
    BIO_free(b);
    free(pw);
    return (jlong) (intptr_t) r;
}

JNIEXPORT jlong JNICALL Java_FI_zentebex_SecureSocketsLayer_getPrivateKey0(JNIEnv *env, jclass c,
    jbyteArray data, jbyteArray password)
{
    return fromBytes(env, data, password, 0);
}

JNIEXPORT jlong JNICALL Java_FI_zentebex_SecureSocketsLayer_getCertificate0(JNIEnv *env, jclass c,
    jbyteArray data, jbyteArray password)
{
    return fromBytes(env, data, password, 1);
}

JNIEXPORT jint JNICALL Java_FI_zentebex_SecureSocketsLayer_freeCertificate0(JNIEnv *env, jclass c, jlong certificate)
{
    X509_free((X509 *) (intptr_t) certificate);
    return 0;
}

JNIEXPORT jlong JNICALL Java_FI_zentebex_SecureSocketsLayer_getCertificateStack0(JNIEnv *env, jclass c)
{
    STACK_OF(X509) *s = sk_X509_new_null();
    if (s == NULL) throwSSL(env, "getCertificateStack");
    return (jlong) (intptr_t) s;
}

/* The stack holds a reference of its own to the certificate; the count of the stack comes back. */
JNIEXPORT jint JNICALL Java_FI_zentebex_SecureSocketsLayer_certificateStackPush0(JNIEnv *env, jclass c,
    jlong certificateStack, jlong certificate)
{
    X509 *x = (X509 *) (intptr_t) certificate;
    int n;
    X509_up_ref(x);
    if ((n = sk_X509_push((STACK_OF(X509) *) (intptr_t) certificateStack, x)) == 0) {
        X509_free(x);
        throwSSL(env, "certificateStackPush");
    }
    return n;
}

JNIEXPORT jint JNICALL Java_FI_zentebex_SecureSocketsLayer_freeCertificateStack0(JNIEnv *env, jclass c,
    jlong certificateStack)
{
    sk_X509_pop_free((STACK_OF(X509) *) (intptr_t) certificateStack, X509_free);
    return 0;
}

/* Reads a Java input stream to its end through the buffer din into a memory BIO. */
static BIO *readStream(JNIEnv *env, jobject in, jbyteArray din)
{
    jclass c = (*env)->GetObjectClass(env, in);
    jmethodID read = (*env)->GetMethodID(env, c, "read", "([B)I");
    BIO *b = BIO_new(BIO_s_mem());
    jint n;
    while ((n = (*env)->CallIntMethod(env, in, read, din)) >= 0 || (*env)->ExceptionCheck(env)) {
        jbyte *d;
        if ((*env)->ExceptionCheck(env)) {
            BIO_free(b);
            return NULL;
        }
        d = (*env)->GetByteArrayElements(env, din, NULL);
        BIO_write(b, d, n);
        (*env)->ReleaseByteArrayElements(env, din, d, JNI_ABORT);
    }
    return b;
}

/* Writes what a BIO holds to a Java output stream through the buffer dout. */
static void writeStream(JNIEnv *env, BIO *b, jobject out, jbyteArray dout)
{
    jclass c = (*env)->GetObjectClass(env, out);
    jmethodID write = (*env)->GetMethodID(env, c, "write", "([BII)V");
    jsize size = (*env)->GetArrayLength(env, dout);
    jbyte *d = malloc(size);
    int n;
    while ((n = BIO_read(b, d, size)) > 0 && !(*env)->ExceptionCheck(env)) {
        (*env)->SetByteArrayRegion(env, dout, 0, n, d);
        (*env)->CallVoidMethod(env, out, write, dout, 0, n);
    }
    free(d);
}

/* The stream encrypted to the certificates of the stack, written as an S/MIME message. */
JNIEXPORT void JNICALL Java_FI_zentebex_SecureSocketsLayer_pkcs7Encrypt0(JNIEnv *env, jclass c,
    jlong certificates, jobject in, jobject out, jbyteArray din, jbyteArray dout, jlong cipher, jint flags)
{
    BIO *data = readStream(env, in, din), *result;
    PKCS7 *p7;
    if (data == NULL) return;
    p7 = PKCS7_encrypt((STACK_OF(X509) *) (intptr_t) certificates, data,
                       (const EVP_CIPHER *) (intptr_t) cipher, flags);
    if (p7 == NULL) {
        throwSSL(env, "pkcs7Encrypt");
        BIO_free(data);
        return;
    }
    result = BIO_new(BIO_s_mem());
    if (!SMIME_write_PKCS7(result, p7, data, flags)) throwSSL(env, "pkcs7Encrypt");
    else writeStream(env, result, out, dout);
    BIO_free(result);
    PKCS7_free(p7);
    BIO_free(data);
}

/*
 * An S/MIME message of the stream decrypted with the key of the certificate; pkcs7Decrypt declares
 * no IOException, so a message that does not decrypt is an IllegalArgumentException.
 */
JNIEXPORT void JNICALL Java_FI_zentebex_SecureSocketsLayer_pkcs7Decrypt0(JNIEnv *env, jclass c,
    jobject in, jbyteArray din, jlong privateKey, jlong certificate, jobject out, jbyteArray dout, jint flags)
{
    BIO *data = readStream(env, in, din), *result;
    PKCS7 *p7;
    if (data == NULL) return;
    p7 = SMIME_read_PKCS7(data, NULL);
    BIO_free(data);
    if (p7 == NULL) {
        throwSSLAs(env, "java/lang/IllegalArgumentException", "pkcs7Decrypt");
        return;
    }
    result = BIO_new(BIO_s_mem());
    if (!PKCS7_decrypt(p7, (EVP_PKEY *) (intptr_t) privateKey, (X509 *) (intptr_t) certificate, result, flags))
        throwSSLAs(env, "java/lang/IllegalArgumentException", "pkcs7Decrypt");
    else writeStream(env, result, out, dout);
    BIO_free(result);
    PKCS7_free(p7);
}

JNIEXPORT jlong JNICALL Java_FI_zentebex_SecureSocketsLayer_construct(JNIEnv *env, jobject o)
{
    SSL *ssl = SSL_new(ctx);
    if (ssl == NULL) throwSSL(env, "SSL_new");
    return (jlong) (intptr_t) ssl;
}

JNIEXPORT void JNICALL Java_FI_zentebex_SecureSocketsLayer_destroy(JNIEnv *env, jobject o, jlong instance)
{
    SSL_free((SSL *) (intptr_t) instance);
}

JNIEXPORT void JNICALL Java_FI_zentebex_SecureSocketsLayer_accept0(JNIEnv *env, jobject o, jlong instance)
{
    SSL *ssl = (SSL *) (intptr_t) instance;
    int r;
    errno = 0;
    while ((r = SSL_accept(ssl)) <= 0 && again(ssl, r));
    if (r <= 0) throwSSL(env, "SSL_accept");
}

JNIEXPORT void JNICALL Java_FI_zentebex_SecureSocketsLayer_connect0(JNIEnv *env, jobject o, jlong instance)
{
    SSL *ssl = (SSL *) (intptr_t) instance;
    int r;
    errno = 0;
    while ((r = SSL_connect(ssl)) <= 0 && again(ssl, r));
    if (r <= 0) throwSSL(env, "SSL_connect");
}

/* Makes the handle ready for another connection. */
JNIEXPORT void JNICALL Java_FI_zentebex_SecureSocketsLayer_clear0(JNIEnv *env, jobject o, jlong instance)
{
    SSL_clear((SSL *) (intptr_t) instance);
}

static jstring string(JNIEnv *env, const char *s)
{
    return s != NULL ? (*env)->NewStringUTF(env, s) : NULL;
}

JNIEXPORT jstring JNICALL Java_FI_zentebex_SecureSocketsLayer_getCipher0(JNIEnv *env, jobject o, jlong instance)
{
    return string(env, SSL_get_cipher((SSL *) (intptr_t) instance));
}

JNIEXPORT jstring JNICALL Java_FI_zentebex_SecureSocketsLayer_getCipherList0(JNIEnv *env, jobject o,
    jlong instance, jint priority)
{
    return string(env, SSL_get_cipher_list((SSL *) (intptr_t) instance, priority));
}

/* The ciphers that the client offered and this side has, colon separated, at most the length of buf. */
JNIEXPORT jstring JNICALL Java_FI_zentebex_SecureSocketsLayer_getSharedCiphers0(JNIEnv *env, jobject o,
    jlong instance, jbyteArray buf)
{
    jsize n = (*env)->GetArrayLength(env, buf);
    char *b = malloc(n > 0 ? n : 1);
    jstring r = string(env, SSL_get_shared_ciphers((SSL *) (intptr_t) instance, b, n));
    free(b);
    return r;
}

JNIEXPORT jint JNICALL Java_FI_zentebex_SecureSocketsLayer_getReadAhead0(JNIEnv *env, jobject o, jlong instance)
{
    return SSL_get_read_ahead((SSL *) (intptr_t) instance);
}

JNIEXPORT jint JNICALL Java_FI_zentebex_SecureSocketsLayer_isInitFinished0(JNIEnv *env, jobject o, jlong instance)
{
    return SSL_is_init_finished((SSL *) (intptr_t) instance);
}

JNIEXPORT jint JNICALL Java_FI_zentebex_SecureSocketsLayer_pending0(JNIEnv *env, jobject o, jlong instance)
{
    return SSL_pending((SSL *) (intptr_t) instance);
}

JNIEXPORT void JNICALL Java_FI_zentebex_SecureSocketsLayer_setCipherList0(JNIEnv *env, jobject o,
    jlong instance, jstring str)
{
    char *s = cString(env, str);
    if (s == NULL || !SSL_set_cipher_list((SSL *) (intptr_t) instance, s)) throwSSL(env, "setCipherList");
    free(s);
}

JNIEXPORT void JNICALL Java_FI_zentebex_SecureSocketsLayer_setReadAhead0(JNIEnv *env, jobject o,
    jlong instance, jboolean yes)
{
    SSL_set_read_ahead((SSL *) (intptr_t) instance, yes);
}

JNIEXPORT void JNICALL Java_FI_zentebex_SecureSocketsLayer_setSocket0(JNIEnv *env, jobject o, jlong instance, jint fd)
{
    if (!SSL_set_fd((SSL *) (intptr_t) instance, fd)) throwSSL(env, "setSocket");
}

JNIEXPORT void JNICALL Java_FI_zentebex_SecureSocketsLayer_setVerify0(JNIEnv *env, jobject o, jlong instance, jint mode)
{
    SSL_set_verify((SSL *) (intptr_t) instance, mode, NULL);
}

JNIEXPORT void JNICALL Java_FI_zentebex_SecureSocketsLayer_useCertificateFile0(JNIEnv *env, jobject o,
    jlong instance, jstring file, jint type)
{
    char *f = cString(env, file);
    if (!SSL_use_certificate_file((SSL *) (intptr_t) instance, f, type)) throwSSL(env, f);
    free(f);
}

JNIEXPORT void JNICALL Java_FI_zentebex_SecureSocketsLayer_useRSAPrivateKeyFile0(JNIEnv *env, jobject o,
    jlong instance, jstring file, jint type)
{
    char *f = cString(env, file);
    if (!SSL_use_PrivateKey_file((SSL *) (intptr_t) instance, f, type)) throwSSL(env, f);
    free(f);
}

/* Decrypted bytes into b; -1 at the end of the stream (the peer's close or the socket's end). */
JNIEXPORT jint JNICALL Java_FI_zentebex_SecureSocketsLayer_read0(JNIEnv *env, jobject o, jlong instance,
    jbyteArray b, jint off, jint len)
{
    SSL *ssl = (SSL *) (intptr_t) instance;
    char buf[16384];
    int n, e;
    if (len > (jint) sizeof buf) len = sizeof buf;
    errno = 0;
    while ((n = SSL_read(ssl, buf, len)) <= 0 && again(ssl, n));
    if (n > 0) {
        (*env)->SetByteArrayRegion(env, b, off, n, (jbyte *) buf);
        return n;
    }
    e = SSL_get_error(ssl, n);
    if (e == SSL_ERROR_ZERO_RETURN || (e == SSL_ERROR_SYSCALL && errno == 0)
        || ERR_GET_REASON(ERR_peek_error()) == SSL_R_UNEXPECTED_EOF_WHILE_READING) {
        ERR_clear_error();
        return -1;
    }
    throwSSL(env, "SSL_read");
    return -1;
}

JNIEXPORT void JNICALL Java_FI_zentebex_SecureSocketsLayer_write0(JNIEnv *env, jobject o, jlong instance,
    jbyteArray b, jint off, jint len)
{
    SSL *ssl = (SSL *) (intptr_t) instance;
    char buf[16384];
    while (len > 0) {
        int n = len < (jint) sizeof buf ? len : (jint) sizeof buf, done = 0, w;
        (*env)->GetByteArrayRegion(env, b, off, n, (jbyte *) buf);
        while (done < n) {
            errno = 0;
            while ((w = SSL_write(ssl, buf + done, n - done)) <= 0 && again(ssl, w));
            if (w <= 0) {
                throwSSL(env, "SSL_write");
                return;
            }
            done += w;
        }
        off += n;
        len -= n;
    }
}
