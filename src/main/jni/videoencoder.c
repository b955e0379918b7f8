/*
 * JNIAvVideoEncoder over libx264: I420 frames in, Annex B H.264 out, tuned for live streaming
 * (no frame delay, no B-frames), with the SPS and PPS kept out of the frames for getCodecConfig.
 */
#include "common.h"
#include <x264.h>

#define FN(name) Java_sdk_miraeye_codec_JNIAvVideoEncoder_##name

typedef struct {
    x264_param_t param;
    x264_t *encoder;
    x264_picture_t picture;
} video_encoder_t;

#define ENCODER ((video_encoder_t *)get_context(env, self))

JNIEXPORT jboolean JNICALL FN(create)(JNIEnv *env, jobject self) {
    video_encoder_t *e = calloc(1, sizeof(video_encoder_t));
    x264_param_default_preset(&e->param, "ultrafast", "zerolatency");
    e->param.i_csp = X264_CSP_I420;
    e->param.i_threads = 1;
    e->param.i_log_level = X264_LOG_NONE;
    e->param.b_repeat_headers = 0;
    e->param.b_annexb = 1;
    e->param.i_timebase_num = 1;
    e->param.i_timebase_den = 1000;
    e->param.rc.i_rc_method = X264_RC_ABR;
    set_context(env, self, e);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(release)(JNIEnv *env, jobject self) {
    video_encoder_t *e = ENCODER;
    if (!e) {
        return JNI_FALSE;
    }
    if (e->encoder) {
        x264_encoder_close(e->encoder);
        x264_picture_clean(&e->picture);
    }
    free(e);
    set_context(env, self, NULL);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL FN(setDimension)(JNIEnv *env, jobject self, jint width, jint height) {
    ENCODER->param.i_width = width;
    ENCODER->param.i_height = height;
}

JNIEXPORT void JNICALL FN(setBitrate)(JNIEnv *env, jobject self, jint bitrate) {
    ENCODER->param.rc.i_bitrate = bitrate / 1000;
}

JNIEXPORT void JNICALL FN(setFrameRate)(JNIEnv *env, jobject self, jint num, jint den) {
    ENCODER->param.i_fps_num = num;
    ENCODER->param.i_fps_den = den;
}

JNIEXPORT void JNICALL FN(setKeyFrameInterval)(JNIEnv *env, jobject self, jint interval) {
    ENCODER->param.i_keyint_max = interval;
}

JNIEXPORT jboolean JNICALL FN(prepare)(JNIEnv *env, jobject self) {
    video_encoder_t *e = ENCODER;
    if (e->encoder || x264_param_apply_profile(&e->param, "baseline") < 0) {
        return JNI_FALSE;
    }
    e->encoder = x264_encoder_open(&e->param);
    if (!e->encoder) {
        return JNI_FALSE;
    }
    x264_picture_alloc(&e->picture, X264_CSP_I420, e->param.i_width, e->param.i_height);
    return JNI_TRUE;
}

JNIEXPORT jbyteArray JNICALL FN(getCodecConfig)(JNIEnv *env, jobject self) {
    x264_nal_t *nals;
    int count;
    if (x264_encoder_headers(ENCODER->encoder, &nals, &count) < 0) {
        return NULL;
    }
    buffer_t out = {0};
    for (int i = 0; i < count; i++) {
        if (nals[i].i_type == NAL_SPS || nals[i].i_type == NAL_PPS) {
            buffer_append(&out, nals[i].p_payload, nals[i].i_payload);
        }
    }
    jbyteArray result = new_bytes(env, out.data, out.size);
    free(out.data);
    return result;
}

static void set_first(JNIEnv *env, jarray array, int type, const void *value) {
    if (!array || (*env)->GetArrayLength(env, array) == 0) {
        return;
    }
    if (type == 'I') {
        (*env)->SetIntArrayRegion(env, array, 0, 1, value);
    } else if (type == 'J') {
        (*env)->SetLongArrayRegion(env, array, 0, 1, value);
    } else {
        (*env)->SetBooleanArrayRegion(env, array, 0, 1, value);
    }
}

JNIEXPORT jbyteArray JNICALL FN(encode)(JNIEnv *env, jobject self, jbyteArray input, jlong time,
        jbyteArray output, jintArray size, jlongArray pts, jbooleanArray isKeyFrame) {
    video_encoder_t *e = ENCODER;
    int width = e->param.i_width, height = e->param.i_height;
    int luma = width * height, chroma = ((width + 1) / 2) * ((height + 1) / 2);
    if (!e->encoder || !input || (*env)->GetArrayLength(env, input) < luma + 2 * chroma) {
        return NULL;
    }
    x264_image_t *image = &e->picture.img;
    for (int plane = 0; plane < 3; plane++) {
        int w = plane ? (width + 1) / 2 : width, h = plane ? (height + 1) / 2 : height;
        int offset = plane ? luma + (plane - 1) * chroma : 0;
        for (int row = 0; row < h; row++) {
            (*env)->GetByteArrayRegion(env, input, offset + row * w, w,
                    (jbyte *)image->plane[plane] + row * image->i_stride[plane]);
        }
    }
    e->picture.i_pts = time;
    x264_picture_t coded;
    x264_nal_t *nals;
    int count;
    int bytes = x264_encoder_encode(e->encoder, &nals, &count, &e->picture, &coded);
    if (bytes <= 0) {
        return NULL;
    }
    jbyteArray result = output;
    if (!output || (*env)->GetArrayLength(env, output) < bytes) {
        result = (*env)->NewByteArray(env, bytes);
    }
    /* x264 lays the payloads of one frame out one after another. */
    (*env)->SetByteArrayRegion(env, result, 0, bytes, (jbyte *)nals[0].p_payload);
    jlong coded_pts = coded.i_pts;
    jboolean key = coded.b_keyframe ? JNI_TRUE : JNI_FALSE;
    set_first(env, size, 'I', &bytes);
    set_first(env, pts, 'J', &coded_pts);
    set_first(env, isKeyFrame, 'Z', &key);
    return result;
}
