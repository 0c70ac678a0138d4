/*
 * Stand-in for libMiscUtil (outside code): the device's speed rating. It answers 1000 BogoMIPS, a
 * fast device, so the camera keeps its full-size frames.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_pelvalia_core_util_DeviceInfo_getSpeedRatingBogoMIPSNative(JNIEnv *env, jclass cls, jfloatArray out) {
    jfloat rating = 1000.0f;
    (*env)->SetFloatArrayRegion(env, out, 0, 1, &rating);
}
