/*
 * Stand-in for the PS2 emulator core's host library, which is outside code: the static native
 * methods of Ps2Pad. Each prints what it received.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_io_github_lordelix_spike_Ps2Pad_nativeSet(JNIEnv *env, jclass cls, jint buttons, jint lx, jint ly) {
    printf("ps2host: buttons 0x%04x stick %d,%d\n", (unsigned) buttons, (int) lx, (int) ly);
    fflush(stdout);
}

JNIEXPORT void JNICALL Java_io_github_lordelix_spike_Ps2Pad_nativeDisplayMode(JNIEnv *env, jclass cls, jint mode) {
    printf("ps2host: display mode %d\n", (int) mode);
    fflush(stdout);
}
