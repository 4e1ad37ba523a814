/*
 * Natives of com.pelnelio.camera.utils.ImageUtils. Image buffers are packed B8G8R8, 3 bytes a
 * pixel, at the addresses of mapped memory. Bitmaps are read and written through their Java
 * getPixels/setPixels, so the same code serves every host.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>

static uint8_t clamp(int v)
{
    return v < 0 ? 0 : (v > 255 ? 255 : (uint8_t) v);
}

/* One pixel of BT.601 video range YUV to B, G, R at out. */
static void yuv_to_bgr(int y, int u, int v, uint8_t *out)
{
    int c = y - 16 < 0 ? 0 : y - 16;
    int d = u - 128;
    int e = v - 128;
    out[0] = clamp((298 * c + 516 * d + 128) >> 8);
    out[1] = clamp((298 * c - 100 * d - 208 * e + 128) >> 8);
    out[2] = clamp((298 * c + 409 * e + 128) >> 8);
}

/* The B8G8R8 pixel of NV21 frame (w x h) at column x, row y; without uv it is grey. */
static void nv21_pixel(const uint8_t *nv21, int w, int h, int x, int y, int uv, uint8_t *out)
{
    int luma = nv21[y * w + x];
    if (!uv) {
        out[0] = out[1] = out[2] = (uint8_t) luma;
        return;
    }
    const uint8_t *vu = nv21 + w * h + (y / 2) * w + (x & ~1);
    yuv_to_bgr(luma, vu[1], vu[0], out);
}

static uint8_t *memory_file_address(JNIEnv *env, jobject memoryFile)
{
    jclass cls = (*env)->GetObjectClass(env, memoryFile);
    jmethodID getAddress = (*env)->GetMethodID(env, cls, "getAddress", "()J");
    return (uint8_t *) (intptr_t) (*env)->CallLongMethod(env, memoryFile, getAddress);
}

/* rotate: 0 keeps the frame, 1 turns it 90 degrees clockwise; scale 1 or 2 divides both sides. */
static void convert_nv21(JNIEnv *env, jobject dst, jbyteArray data, int w, int h, int rotate, int scale, int uv)
{
    uint8_t *out = memory_file_address(env, dst);
    if (out == NULL || data == NULL) {
        return;
    }
    jbyte *nv21 = (*env)->GetByteArrayElements(env, data, NULL);
    int ow = (rotate ? h : w) / scale;
    int oh = (rotate ? w : h) / scale;
    for (int oy = 0; oy < oh; oy++) {
        for (int ox = 0; ox < ow; ox++) {
            /* output (ox, oy) of a clockwise turn shows input (oy, h - 1 - ox) */
            int x = rotate ? oy * scale : ox * scale;
            int y = rotate ? h - 1 - ox * scale : oy * scale;
            nv21_pixel((const uint8_t *) nv21, w, h, x, y, uv, out + ((size_t) oy * ow + ox) * 3);
        }
    }
    (*env)->ReleaseByteArrayElements(env, data, nv21, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_pelnelio_camera_utils_ImageUtils_native_1memcpy(
        JNIEnv *env, jclass cls, jlong dst, jlong src, jlong len)
{
    if (dst != 0 && src != 0 && len > 0) {
        memmove((void *) (intptr_t) dst, (const void *) (intptr_t) src, (size_t) len);
    }
}

JNIEXPORT void JNICALL Java_com_pelnelio_camera_utils_ImageUtils_nativeNV21ToB8G8R8(
        JNIEnv *env, jclass cls, jobject dst, jbyteArray nv21, jint w, jint h)
{
    convert_nv21(env, dst, nv21, w, h, 0, 1, 1);
}

JNIEXPORT void JNICALL Java_com_pelnelio_camera_utils_ImageUtils_nativeNV21ToB8G8R8Rotate90(
        JNIEnv *env, jclass cls, jobject dst, jbyteArray nv21, jint w, jint h, jboolean uv)
{
    convert_nv21(env, dst, nv21, w, h, 1, 1, uv);
}

JNIEXPORT void JNICALL Java_com_pelnelio_camera_utils_ImageUtils_nativeNV21ToB8G8R8Rotate90WithDownScale(
        JNIEnv *env, jclass cls, jobject dst, jbyteArray nv21, jint w, jint h, jboolean uv)
{
    convert_nv21(env, dst, nv21, w, h, 1, 2, uv);
}

/* Runs getPixels (toBitmap 0) or setPixels (1) of bitmap over the whole w x h of pixels. */
static void bitmap_pixels(JNIEnv *env, jobject bitmap, jintArray pixels, int w, int h, int toBitmap)
{
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jmethodID m = (*env)->GetMethodID(env, cls, toBitmap ? "setPixels" : "getPixels", "([IIIIIII)V");
    (*env)->CallVoidMethod(env, bitmap, m, pixels, 0, w, 0, 0, w, h);
}

JNIEXPORT void JNICALL Java_com_pelnelio_camera_utils_ImageUtils_native_1convertBitmapToB8G8R8(
        JNIEnv *env, jclass cls, jobject src, jlong dstAddress)
{
    uint8_t *out = (uint8_t *) (intptr_t) dstAddress;
    if (src == NULL || out == NULL) {
        return;
    }
    jclass bitmapClass = (*env)->GetObjectClass(env, src);
    int w = (*env)->CallIntMethod(env, src, (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I"));
    int h = (*env)->CallIntMethod(env, src, (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I"));
    jintArray pixels = (*env)->NewIntArray(env, w * h);
    bitmap_pixels(env, src, pixels, w, h, 0);
    if ((*env)->ExceptionCheck(env)) {
        return;
    }
    jint *argb = (*env)->GetIntArrayElements(env, pixels, NULL);
    for (int i = 0; i < w * h; i++) {
        out[i * 3] = (uint8_t) argb[i];
        out[i * 3 + 1] = (uint8_t) (argb[i] >> 8);
        out[i * 3 + 2] = (uint8_t) (argb[i] >> 16);
    }
    (*env)->ReleaseIntArrayElements(env, pixels, argb, JNI_ABORT);
    (*env)->DeleteLocalRef(env, pixels);
}

JNIEXPORT void JNICALL Java_com_pelnelio_camera_utils_ImageUtils_native_1saveToBitmap(
        JNIEnv *env, jclass cls, jobject dst, jlong srcAddress, jint w, jint h)
{
    const uint8_t *in = (const uint8_t *) (intptr_t) srcAddress;
    if (dst == NULL || in == NULL || w <= 0 || h <= 0) {
        return;
    }
    jintArray pixels = (*env)->NewIntArray(env, w * h);
    jint *argb = (*env)->GetIntArrayElements(env, pixels, NULL);
    for (int i = 0; i < w * h; i++) {
        argb[i] = (jint) (0xFF000000u | (uint32_t) in[i * 3 + 2] << 16 | (uint32_t) in[i * 3 + 1] << 8 | in[i * 3]);
    }
    (*env)->ReleaseIntArrayElements(env, pixels, argb, 0);
    bitmap_pixels(env, dst, pixels, w, h, 1);
    (*env)->DeleteLocalRef(env, pixels);
}
