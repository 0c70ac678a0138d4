/*
 * Stand-in for libImageConversions (outside code): converts a camera frame from NV21 (a Y plane,
 * then interleaved V and U at half resolution) to RGB 565 pixels, two bytes each in the machine's
 * byte order, as Bitmap.copyPixelsFromBuffer reads them.
 */
#include <jni.h>
#include <stdint.h>

static int clamp(int v) {
    return v < 0 ? 0 : (v > 255 ? 255 : v);
}

JNIEXPORT jbyteArray JNICALL Java_com_pelvalia_util_ImageConversions_convertNV21toRGB565(JNIEnv *env, jclass cls,
        jbyteArray yuv, jint width, jint height) {
    jbyte *in = (*env)->GetByteArrayElements(env, yuv, NULL);
    jbyteArray result = (*env)->NewByteArray(env, width * height * 2);
    jbyte *out = (*env)->GetByteArrayElements(env, result, NULL);
    const uint8_t *y_plane = (const uint8_t *) in;
    const uint8_t *vu_plane = y_plane + width * height;
    uint16_t *pixels = (uint16_t *) out;
    for (int row = 0; row < height; row++) {
        for (int col = 0; col < width; col++) {
            int y = y_plane[row * width + col] - 16;
            const uint8_t *vu = vu_plane + (row / 2) * width + (col & ~1);
            int v = vu[0] - 128;
            int u = vu[1] - 128;
            int c = 298 * (y < 0 ? 0 : y);
            int r = clamp((c + 409 * v + 128) >> 8);
            int g = clamp((c - 100 * u - 208 * v + 128) >> 8);
            int b = clamp((c + 516 * u + 128) >> 8);
            pixels[row * width + col] = (uint16_t) (((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3));
        }
    }
    (*env)->ReleaseByteArrayElements(env, result, out, 0);
    (*env)->ReleaseByteArrayElements(env, yuv, in, JNI_ABORT);
    return result;
}
