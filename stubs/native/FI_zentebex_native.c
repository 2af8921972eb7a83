/*
 * Stand-in for the native servlet library FI_zentebex_native, which is the user's own and not
 * part of this code: the five functions of FI.zentebex.server.Native. A servlet instance keeps
 * its native name; a request is answered with a plain text line naming the servlet, the method
 * and the request URI.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct { char name[256]; } servlet;

JNIEXPORT void JNICALL Java_FI_zentebex_server_Native_initialize(JNIEnv *env, jclass cls) {
}

JNIEXPORT jlong JNICALL Java_FI_zentebex_server_Native_construct(JNIEnv *env, jobject obj) {
    return (jlong)(size_t)calloc(1, sizeof(servlet));
}

JNIEXPORT void JNICALL Java_FI_zentebex_server_Native_init0(JNIEnv *env, jobject obj, jlong instance, jstring name) {
    const char *s = (*env)->GetStringUTFChars(env, name, NULL);
    strncpy(((servlet *)(size_t)instance)->name, s, sizeof(((servlet *)0)->name) - 1);
    (*env)->ReleaseStringUTFChars(env, name, s);
}

static jobject call(JNIEnv *env, jobject obj, const char *method, const char *signature) {
    return (*env)->CallObjectMethod(env, obj, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), method, signature));
}

JNIEXPORT void JNICALL Java_FI_zentebex_server_Native_service0(JNIEnv *env, jobject obj, jlong instance, jobject request) {
    jclass requestClass = (*env)->GetObjectClass(env, request);
    jobject response = (*env)->GetObjectField(env, request,
        (*env)->GetFieldID(env, requestClass, "sender", "LFI/zentebex/server/W3Response;"));
    const char *method, *uri;
    jstring m = call(env, request, "getMethod", "()Ljava/lang/String;"), u = call(env, request, "getRequestURI", "()Ljava/lang/String;");
    char text[1024];
    jobject writer;
    method = (*env)->GetStringUTFChars(env, m, NULL);
    uri = (*env)->GetStringUTFChars(env, u, NULL);
    snprintf(text, sizeof text, "%s answers %s %s\n", ((servlet *)(size_t)instance)->name, method, uri);
    (*env)->ReleaseStringUTFChars(env, m, method);
    (*env)->ReleaseStringUTFChars(env, u, uri);
    (*env)->CallVoidMethod(env, response, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, response),
        "setContentType", "(Ljava/lang/String;)V"), (*env)->NewStringUTF(env, "text/plain"));
    writer = call(env, response, "getWriter", "()Ljava/io/PrintWriter;");
    (*env)->CallVoidMethod(env, writer, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, writer),
        "print", "(Ljava/lang/String;)V"), (*env)->NewStringUTF(env, text));
}

JNIEXPORT void JNICALL Java_FI_zentebex_server_Native_destroy0(JNIEnv *env, jobject obj, jlong instance) {
    free((void *)(size_t)instance);
}
