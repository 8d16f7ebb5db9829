/*
 * Stand-in for the PS1 emulator core's host library, which is outside code: the static native
 * methods of Ps1Activity. Each prints what it received.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_io_github_lordelix_spike_Ps1Activity_nativePause(JNIEnv *env, jclass cls, jboolean pause) {
    printf("ps1host: pause %s\n", pause ? "on" : "off");
    fflush(stdout);
}

JNIEXPORT void JNICALL Java_io_github_lordelix_spike_Ps1Activity_nativeCommand(JNIEnv *env, jclass cls, jint command) {
    printf("ps1host: command %d\n", (int) command);
    fflush(stdout);
}

JNIEXPORT void JNICALL Java_io_github_lordelix_spike_Ps1Activity_nativeSetPad(JNIEnv *env, jclass cls, jint active) {
    printf("ps1host: pad 0x%04x\n", (unsigned) active);
    fflush(stdout);
}
