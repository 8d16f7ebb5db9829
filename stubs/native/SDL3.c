/*
 * Stand-in for SDL3's native side, which is outside code: the native main that SDLActivity hands
 * its arguments to. It prints them, one per line, and returns 0.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jint JNICALL Java_org_libsdl_app_SDLActivity_nativeRunMain(JNIEnv *env, jclass cls, jobjectArray args) {
    jsize n = args ? (*env)->GetArrayLength(env, args) : 0;
    printf("SDL main: %d arguments\n", (int) n);
    for (jsize i = 0; i < n; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, args, i);
        const char *text = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
        printf("  [%d] %s\n", (int) i, text ? text : "(null)");
        if (text) (*env)->ReleaseStringUTFChars(env, s, text);
    }
    fflush(stdout);
    return 0;
}
