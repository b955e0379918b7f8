/*
 * JNIAvAudioEncoder over libvo-aacenc: 16-bit mono PCM in, raw AAC-LC frames (no ADTS) out, one
 * frame for each 1024 samples.
 */
#include "common.h"
#include <vo-aacenc/voAAC.h>
#include <vo-aacenc/cmnMemory.h>

#define FN(name) Java_sdk_miraeye_codec_JNIAvAudioEncoder_##name

#define FRAME_SAMPLES 1024

typedef struct {
    VO_AUDIO_CODECAPI api;
    VO_MEM_OPERATOR memory;
    VO_HANDLE handle;
    int sample_rate;
    buffer_t pcm;
    double pcm_time; /* ms of the first buffered sample */
} audio_encoder_t;

#define ENCODER ((audio_encoder_t *)get_context(env, self))

static const int RATES[] = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

JNIEXPORT jboolean JNICALL FN(create)(JNIEnv *env, jobject self, jint bitrate, jint sampleRate) {
    audio_encoder_t *e = calloc(1, sizeof(audio_encoder_t));
    voGetAACEncAPI(&e->api);
    e->memory.Alloc = cmnMemAlloc;
    e->memory.Copy = cmnMemCopy;
    e->memory.Free = cmnMemFree;
    e->memory.Set = cmnMemSet;
    e->memory.Check = cmnMemCheck;
    VO_CODEC_INIT_USERDATA user = {VO_IMF_USERMEMOPERATOR, &e->memory};
    AACENC_PARAM param = {sampleRate, bitrate, 1, 0};
    e->sample_rate = sampleRate;
    set_context(env, self, e);
    if (e->api.Init(&e->handle, VO_AUDIO_CodingAAC, &user) != VO_ERR_NONE) {
        e->handle = NULL;
        return JNI_FALSE;
    }
    return e->api.SetParam(e->handle, VO_PID_AAC_ENCPARAM, &param) == VO_ERR_NONE;
}

JNIEXPORT jboolean JNICALL FN(release)(JNIEnv *env, jobject self) {
    audio_encoder_t *e = ENCODER;
    if (!e) {
        return JNI_FALSE;
    }
    if (e->handle) {
        e->api.Uninit(e->handle);
    }
    free(e->pcm.data);
    free(e);
    set_context(env, self, NULL);
    return JNI_TRUE;
}

/* The AudioSpecificConfig: object type 2 (AAC-LC), the sampling frequency index, one channel. */
JNIEXPORT jbyteArray JNICALL FN(getCodecConfig)(JNIEnv *env, jobject self) {
    int index = 0;
    while (index < 12 && RATES[index] != ENCODER->sample_rate) {
        index++;
    }
    uint8_t config[2] = {(uint8_t)(2 << 3 | index >> 1), (uint8_t)((index & 1) << 7 | 1 << 3)};
    return new_bytes(env, config, 2);
}

JNIEXPORT jbyteArray JNICALL FN(encode)(JNIEnv *env, jobject self, jbyteArray pcm, jlong time,
        jlongArray ptsOut, jbyteArray out) {
    audio_encoder_t *e = ENCODER;
    int size;
    uint8_t *samples = copy_bytes(env, pcm, &size);
    if (e->pcm.size == 0) {
        e->pcm_time = time;
    }
    buffer_append(&e->pcm, samples, size);
    free(samples);
    if (!e->handle || e->pcm.size < FRAME_SAMPLES * 2) {
        return NULL;
    }
    VO_CODECBUFFER input = {e->pcm.data, FRAME_SAMPLES * 2, 0};
    uint8_t frame[FRAME_SAMPLES * 2];
    VO_CODECBUFFER output = {frame, sizeof(frame), 0};
    VO_AUDIO_OUTPUTINFO info;
    e->api.SetInputData(e->handle, &input);
    int ok = e->api.GetOutputData(e->handle, &output, &info) == VO_ERR_NONE;
    jlong pts = (jlong)e->pcm_time;
    buffer_consume(&e->pcm, FRAME_SAMPLES * 2);
    e->pcm_time += FRAME_SAMPLES * 1000.0 / e->sample_rate;
    if (!ok) {
        return NULL;
    }
    if (ptsOut && (*env)->GetArrayLength(env, ptsOut) > 0) {
        (*env)->SetLongArrayRegion(env, ptsOut, 0, 1, &pts);
    }
    return new_bytes(env, frame, output.Length);
}
