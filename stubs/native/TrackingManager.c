/*
 * Stand-in for libTrackingManager (outside code): the image tracker. It loads every target it is
 * given under a fresh id and never detects one, so the app runs its own bookkeeping and shows no
 * tracked content. Its clock is monotonic, in microseconds.
 */
#include <jni.h>
#include <time.h>

static jint next_target_id = 1;

static jobjectArray no_results(JNIEnv *env) {
    jclass cls = (*env)->FindClass(env, "com/pelvalia/tracking/TargetDetectorResult");
    return (*env)->NewObjectArray(env, 0, cls, NULL);
}

JNIEXPORT void JNICALL Java_com_pelvalia_tracking_TrackingManager_nativeInitialize(JNIEnv *env, jobject self) {
}

JNIEXPORT void JNICALL Java_com_pelvalia_tracking_TrackingManager_setOrientation(JNIEnv *env, jobject self, jboolean portrait) {
}

JNIEXPORT void JNICALL Java_com_pelvalia_tracking_TrackingManager_setLoggingLevel(JNIEnv *env, jobject self, jint level) {
}

JNIEXPORT void JNICALL Java_com_pelvalia_tracking_TrackingManager_setNrOfCores(JNIEnv *env, jobject self, jint cores) {
}

JNIEXPORT void JNICALL Java_com_pelvalia_tracking_TrackingManager_setMaximumDisplayBufferSize(JNIEnv *env, jobject self, jint buffers) {
}

JNIEXPORT void JNICALL Java_com_pelvalia_tracking_TrackingManager_setMaxNrTargetsToDetect(JNIEnv *env, jobject self, jint num) {
}

JNIEXPORT void JNICALL Java_com_pelvalia_tracking_TrackingManager_setSubsampling(JNIEnv *env, jobject self, jboolean done) {
}

JNIEXPORT void JNICALL Java_com_pelvalia_tracking_TrackingManager_setCameraMatrix(JNIEnv *env, jobject self,
        jfloat fx, jfloat fy, jfloat px, jfloat py) {
}

JNIEXPORT jlong JNICALL Java_com_pelvalia_tracking_TrackingManager_getTimestamp(JNIEnv *env, jobject self) {
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    return (jlong) now.tv_sec * 1000000 + now.tv_nsec / 1000;
}

JNIEXPORT jboolean JNICALL Java_com_pelvalia_tracking_TrackingManager_setupNewFrame(JNIEnv *env, jobject self,
        jlong timestamp, jbyteArray image, jint rotation, jint monochrome) {
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_pelvalia_tracking_TrackingManager_addImageToRGBBuffer(JNIEnv *env, jobject self, jlong timestamp) {
}

JNIEXPORT void JNICALL Java_com_pelvalia_tracking_TrackingManager_setDetectionMode(JNIEnv *env, jobject self, jint id, jint mode) {
}

JNIEXPORT void JNICALL Java_com_pelvalia_tracking_TrackingManager_setDetectionModeAll(JNIEnv *env, jobject self, jint mode) {
}

JNIEXPORT void JNICALL Java_com_pelvalia_tracking_TrackingManager_performDetectionOnBuffer(JNIEnv *env, jobject self, jlong timestamp) {
}

JNIEXPORT jobjectArray JNICALL Java_com_pelvalia_tracking_TrackingManager_peekDetectionResults(JNIEnv *env, jobject self, jlong timestamp) {
    return no_results(env);
}

JNIEXPORT jobjectArray JNICALL Java_com_pelvalia_tracking_TrackingManager_getDetectionResults(JNIEnv *env, jobject self, jlong timestamp) {
    return no_results(env);
}

JNIEXPORT jfloat JNICALL Java_com_pelvalia_tracking_TrackingManager_getDetectionTrackingFPS(JNIEnv *env, jobject self) {
    return 0.0f;
}

JNIEXPORT jobject JNICALL Java_com_pelvalia_tracking_TrackingManager_loadTargetFromFile(JNIEnv *env, jobject self, jstring file) {
    jclass cls = (*env)->FindClass(env, "com/pelvalia/tracking/TrackingManager$TargetIOResult");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(II)V");
    return (*env)->NewObject(env, cls, init, next_target_id++, 0);
}

JNIEXPORT void JNICALL Java_com_pelvalia_tracking_TrackingManager_setTargetName(JNIEnv *env, jobject self, jint id, jstring name) {
}

JNIEXPORT jboolean JNICALL Java_com_pelvalia_tracking_TrackingManager_unloadTarget(JNIEnv *env, jobject self, jint id) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_pelvalia_tracking_TrackingManager_unloadAllTargets(JNIEnv *env, jobject self) {
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_pelvalia_tracking_TrackingManager_resetState(JNIEnv *env, jobject self) {
}

JNIEXPORT void JNICALL Java_com_pelvalia_tracking_TrackingManager_changeCameraTexture(JNIEnv *env, jobject self,
        jlong timestamp, jint width, jint height) {
}
