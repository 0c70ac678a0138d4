/*
 * Stand-in for libcore (outside code): the native media core. It cannot decode video, so the app
 * plays videos with its Java player (NonARVideoRenderable); going to the background and back
 * changes nothing.
 */
#include <jni.h>

JNIEXPORT jboolean JNICALL Java_com_pelvalia_core_Core_nativeIsVideoSupported(JNIEnv *env, jclass cls) {
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_pelvalia_core_Core_nativeOnEnterForeground(JNIEnv *env, jclass cls) {
}

JNIEXPORT void JNICALL Java_com_pelvalia_core_Core_nativeOnEnterBackground(JNIEnv *env, jclass cls) {
}
