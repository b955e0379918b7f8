/*
 * JNIImageTransform over libyuv: crop the input frame, scale the crop, rotate, mirror left to
 * right, and write the result in the output format. Works in I420 between the steps.
 */
#include "common.h"
#include <libyuv.h>

#define FN(name) Java_sdk_miraeye_yuv_JNIImageTransform_##name

typedef struct {
    int input_format, output_format;
    int width, height;
    int crop_left, crop_top, crop_width, crop_height;
    int rotation, mirror;
    int scale_width, scale_height, scale_mode;
} transform_t;

#define TRANSFORM ((transform_t *)get_context(env, self))

/* COLOR_FORMAT_I420 .. COLOR_FORMAT_BGRA */
static const uint32_t FOURCCS[] = {
    FOURCC_I420, FOURCC_YV12, FOURCC_NV12, FOURCC_NV21,
    FOURCC_ARGB, FOURCC_ABGR, FOURCC_RGBA, FOURCC_BGRA};

static int i420_bytes(int width, int height) {
    return width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2);
}

static int frame_bytes(int format, int width, int height) {
    return format < 4 ? i420_bytes(width, height) : width * height * 4;
}

/* An I420 image in a buffer. */
typedef struct {
    uint8_t *y, *u, *v;
    int width, height;
} planes_t;

static planes_t planes(uint8_t *data, int width, int height) {
    planes_t p = {data, data + width * height, 0, width, height};
    p.v = p.u + ((width + 1) / 2) * ((height + 1) / 2);
    return p;
}

#define HALF(n) (((n) + 1) / 2)
#define ARGS(p) (p).y, (p).width, (p).u, HALF((p).width), (p).v, HALF((p).width)

JNIEXPORT jboolean JNICALL FN(create)(JNIEnv *env, jobject self) {
    set_context(env, self, calloc(1, sizeof(transform_t)));
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(release)(JNIEnv *env, jobject self) {
    free(TRANSFORM);
    set_context(env, self, NULL);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL FN(setInputFormat)(JNIEnv *env, jobject self, jint format) {
    TRANSFORM->input_format = format & 7;
}

JNIEXPORT void JNICALL FN(setOutputFormat)(JNIEnv *env, jobject self, jint format) {
    TRANSFORM->output_format = format & 7;
}

JNIEXPORT void JNICALL FN(setSize)(JNIEnv *env, jobject self, jint width, jint height) {
    transform_t *t = TRANSFORM;
    t->width = width;
    t->height = height;
    t->crop_left = t->crop_top = 0;
    t->crop_width = width;
    t->crop_height = height;
}

JNIEXPORT void JNICALL FN(setCrop)(JNIEnv *env, jobject self, jint left, jint top, jint width, jint height) {
    transform_t *t = TRANSFORM;
    t->crop_left = left;
    t->crop_top = top;
    t->crop_width = width;
    t->crop_height = height;
}

JNIEXPORT void JNICALL FN(setRotation)(JNIEnv *env, jobject self, jint rotation) {
    TRANSFORM->rotation = rotation & 3;
}

JNIEXPORT void JNICALL FN(setMirror)(JNIEnv *env, jobject self, jboolean flip) {
    TRANSFORM->mirror = flip;
}

JNIEXPORT void JNICALL FN(setScale)(JNIEnv *env, jobject self, jint width, jint height, jint mode) {
    transform_t *t = TRANSFORM;
    t->scale_width = width;
    t->scale_height = height;
    t->scale_mode = mode & 3;
}

JNIEXPORT jint JNICALL FN(getInputBytes)(JNIEnv *env, jobject self) {
    transform_t *t = TRANSFORM;
    return frame_bytes(t->input_format, t->width, t->height);
}

JNIEXPORT jint JNICALL FN(getOutputBytes)(JNIEnv *env, jobject self) {
    transform_t *t = TRANSFORM;
    return frame_bytes(t->output_format, t->scale_width, t->scale_height);
}

/* The cropped image, then two of the scaled size: one for the scaled, one for the rotated. */
JNIEXPORT jint JNICALL FN(getCacheBytes)(JNIEnv *env, jobject self) {
    transform_t *t = TRANSFORM;
    return i420_bytes(t->crop_width, t->crop_height) + 2 * i420_bytes(t->scale_width, t->scale_height);
}

JNIEXPORT jint JNICALL FN(transform)(JNIEnv *env, jobject self, jbyteArray input, jbyteArray output, jbyteArray cache) {
    transform_t *t = TRANSFORM;
    int rotated = t->rotation == 1 || t->rotation == 3;
    int out_width = rotated ? t->scale_height : t->scale_width;
    int out_height = rotated ? t->scale_width : t->scale_height;
    int input_bytes = frame_bytes(t->input_format, t->width, t->height);
    if (!input || !output || !cache
            || (*env)->GetArrayLength(env, input) < input_bytes
            || (*env)->GetArrayLength(env, output) < FN(getOutputBytes)(env, self)
            || (*env)->GetArrayLength(env, cache) < FN(getCacheBytes)(env, self)
            || t->crop_left < 0 || t->crop_top < 0 || t->crop_width <= 0 || t->crop_height <= 0
            || t->crop_left + t->crop_width > t->width || t->crop_top + t->crop_height > t->height
            || t->scale_width <= 0 || t->scale_height <= 0) {
        return -1;
    }
    uint8_t *in = (*env)->GetPrimitiveArrayCritical(env, input, NULL);
    uint8_t *out = (*env)->GetPrimitiveArrayCritical(env, output, NULL);
    uint8_t *scratch = (*env)->GetPrimitiveArrayCritical(env, cache, NULL);

    planes_t crop = planes(scratch, t->crop_width, t->crop_height);
    planes_t scaled = planes(scratch + i420_bytes(crop.width, crop.height), t->scale_width, t->scale_height);
    planes_t turned = planes(scaled.y + i420_bytes(scaled.width, scaled.height), out_width, out_height);
    int result = ConvertToI420(in, input_bytes, crop.y, crop.width, crop.u, HALF(crop.width),
            crop.v, HALF(crop.width), t->crop_left, t->crop_top, t->width, t->height,
            crop.width, crop.height, kRotate0, FOURCCS[t->input_format]);
    if (result == 0) {
        result = I420Scale(ARGS(crop), crop.width, crop.height, ARGS(scaled), scaled.width, scaled.height,
                (enum FilterMode)t->scale_mode);
    }
    if (result == 0) {
        result = I420Rotate(ARGS(scaled), ARGS(turned), scaled.width, scaled.height,
                (enum RotationMode)(t->rotation * 90));
    }
    planes_t last = turned;
    if (result == 0 && t->mirror) {
        last = planes(scaled.y, out_width, out_height);
        result = I420Mirror(ARGS(turned), ARGS(last), out_width, out_height);
    }
    if (result == 0 && (t->output_format == 2 || t->output_format == 3)) {
        result = (t->output_format == 2 ? I420ToNV12 : I420ToNV21)(ARGS(last), out, out_width,
                out + out_width * out_height, 2 * HALF(out_width), out_width, out_height);
    } else if (result == 0) {
        result = ConvertFromI420(ARGS(last), out, 0, out_width, out_height, FOURCCS[t->output_format]);
    }

    (*env)->ReleasePrimitiveArrayCritical(env, cache, scratch, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, output, out, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, input, in, JNI_ABORT);
    return result;
}
