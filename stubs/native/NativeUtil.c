/*
 * Stand-in for libNativeUtil (outside code): the CPU probes the app asks. It reports no ARMv7, so
 * the plain library names load, and the machine's count of processors.
 */
#include <jni.h>
#include <unistd.h>

JNIEXPORT jboolean JNICALL Java_com_pelvalia_util_NativeUtil_hasARMv7(JNIEnv *env, jclass cls) {
    return JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_pelvalia_util_NativeUtil_getCpuCount(JNIEnv *env, jclass cls) {
    return (jint) sysconf(_SC_NPROCESSORS_ONLN);
}
