/*
 * JNIFilters: a chain of filter stages over I420 frames of one size, the SDK's own image code.
 * Each stage reads the previous stage's frame and writes its own; setters address a stage by its
 * index in the chain.
 */
#include "common.h"
#include <math.h>

#define FN(name) Java_sdk_miraeye_mopi_JNIFilters_##name

enum {
    BILATERAL = 1, BLENDALPHA = 2, RETRO = 3, LORDKELVIN = 4, WALDEN = 5, INKWELL = 6,
    NASHVILLE = 7, LUMINANCE = 9, GAUSSIAN_BLUR = 10, BEAUTIFY = 11
};

typedef struct {
    int type;
    float distance;
    int horizontal;
    float alpha;
    int wx, wy, ww, wh;
    uint8_t *watermark;
    float brightness, contrast;
    int level;
} stage_t;

typedef struct {
    int width, height, size, count;
    stage_t *stages;
    uint8_t *queued, *result, *work[2], *scratch;
} chain_t;

/* The colour looks: luma gain and offset, chroma gain, then offsets added to U and V. */
typedef struct {
    float y_gain, y_offset, c_gain, u_offset, v_offset;
} look_t;

static const look_t LOOKS[] = {
    [RETRO] = {0.85f, 22, 0.6f, -14, 16},
    [LORDKELVIN] = {1.15f, -12, 1.1f, -30, 26},
    [WALDEN] = {0.9f, 30, 0.8f, -22, 4},
    [INKWELL] = {1.1f, -10, 0, 0, 0},
    [NASHVILLE] = {0.9f, 20, 0.8f, 12, 18},
};

static uint8_t clamp(float value) {
    return value < 0 ? 0 : value > 255 ? 255 : (uint8_t)(value + 0.5f);
}

static inline int half(int n) {
    return (n + 1) / 2;
}

static void apply_look(const look_t *look, uint8_t *frame, int width, int height) {
    int luma = width * height, chroma = half(width) * half(height);
    for (int i = 0; i < luma; i++) {
        frame[i] = clamp(frame[i] * look->y_gain + look->y_offset);
    }
    for (int i = 0; i < chroma; i++) {
        uint8_t *u = frame + luma + i, *v = u + chroma;
        *u = clamp(128 + (*u - 128) * look->c_gain + look->u_offset);
        *v = clamp(128 + (*v - 128) * look->c_gain + look->v_offset);
    }
}

/* Edge-preserving smoothing of one plane along one axis: near pixels of like value weigh most. */
static void bilateral(const uint8_t *src, uint8_t *dst, int width, int height, int horizontal,
        int reach, float sigma_range) {
    float spatial[64], range[256];
    if (reach > 31) {
        reach = 31;
    }
    float sigma_space = reach / 2.0f + 0.5f;
    for (int k = -reach; k <= reach; k++) {
        spatial[k + reach] = expf(-(k * k) / (2 * sigma_space * sigma_space));
    }
    for (int d = 0; d < 256; d++) {
        range[d] = expf(-(d * d) / (2 * sigma_range * sigma_range));
    }
    int length = horizontal ? width : height, step = horizontal ? 1 : width;
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            int position = horizontal ? x : y;
            const uint8_t *center = src + y * width + x;
            float sum = 0, weights = 0;
            for (int k = -reach; k <= reach; k++) {
                if (position + k < 0 || position + k >= length) {
                    continue;
                }
                int value = center[k * step];
                float w = spatial[k + reach] * range[abs(value - *center)];
                sum += w * value;
                weights += w;
            }
            dst[y * width + x] = clamp(sum / weights);
        }
    }
}

/* A 5-tap Gaussian (1 4 6 4 1) of one plane along one axis, edges clamped. */
static void gaussian(const uint8_t *src, uint8_t *dst, int width, int height, int horizontal) {
    static const int taps[] = {1, 4, 6, 4, 1};
    int length = horizontal ? width : height, step = horizontal ? 1 : width;
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            int position = horizontal ? x : y, sum = 0;
            for (int k = -2; k <= 2; k++) {
                int p = position + k < 0 ? 0 : position + k >= length ? length - 1 : position + k;
                sum += taps[k + 2] * src[y * width + x + (p - position) * step];
            }
            dst[y * width + x] = (uint8_t)((sum + 8) / 16);
        }
    }
}

static void blend(const stage_t *stage, uint8_t *frame, int width, int height) {
    int luma = width * height, chroma = half(width) * half(height);
    int wluma = stage->ww * stage->wh, wchroma = half(stage->ww) * half(stage->wh);
    for (int plane = 0; plane < 3; plane++) {
        int shift = plane ? 1 : 0;
        int fw = plane ? half(width) : width, fh = plane ? half(height) : height;
        int ww = plane ? half(stage->ww) : stage->ww, wh = plane ? half(stage->wh) : stage->wh;
        uint8_t *f = frame + (plane ? luma + (plane - 1) * chroma : 0);
        const uint8_t *w = stage->watermark + (plane ? wluma + (plane - 1) * wchroma : 0);
        for (int y = 0; y < wh; y++) {
            for (int x = 0; x < ww; x++) {
                int fx = (stage->wx >> shift) + x, fy = (stage->wy >> shift) + y;
                if (fx < 0 || fy < 0 || fx >= fw || fy >= fh) {
                    continue;
                }
                uint8_t *p = f + fy * fw + fx;
                *p = clamp(*p * (1 - stage->alpha) + w[y * ww + x] * stage->alpha);
            }
        }
    }
}

/* Smooths the luma of skin-coloured pixels, more with each level. */
static void beautify(const stage_t *stage, uint8_t *frame, uint8_t *scratch, int width, int height) {
    if (stage->level <= 0) {
        return;
    }
    int luma = width * height, chroma = half(width) * half(height);
    bilateral(frame, scratch, width, height, 1, 1 + stage->level, 10 + 5 * stage->level);
    bilateral(scratch, scratch + luma, width, height, 0, 1 + stage->level, 10 + 5 * stage->level);
    float strength = stage->level >= 5 ? 1 : stage->level / 5.0f;
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            int c = (y / 2) * half(width) + x / 2;
            int u = frame[luma + c], v = frame[luma + chroma + c];
            if (u >= 77 && u <= 127 && v >= 133 && v <= 173) {
                uint8_t *p = frame + y * width + x;
                *p = clamp(*p * (1 - strength) + scratch[luma + y * width + x] * strength);
            }
        }
    }
}

static void apply(chain_t *chain, const stage_t *stage, const uint8_t *src, uint8_t *dst) {
    int width = chain->width, height = chain->height, luma = width * height;
    memcpy(dst, src, chain->size);
    switch (stage->type) {
    case BILATERAL:
        bilateral(src, dst, width, height, stage->horizontal, (int)stage->distance, 30);
        break;
    case BLENDALPHA:
        if (stage->watermark) {
            blend(stage, dst, width, height);
        }
        break;
    case RETRO: case LORDKELVIN: case WALDEN: case INKWELL: case NASHVILLE:
        apply_look(&LOOKS[stage->type], dst, width, height);
        break;
    case LUMINANCE:
        for (int i = 0; i < luma; i++) {
            dst[i] = clamp((src[i] - 128) * stage->contrast + 128 + stage->brightness * 255);
        }
        break;
    case GAUSSIAN_BLUR:
        for (int offset = 0, plane = 0; plane < 3; plane++) {
            int w = plane ? half(width) : width, h = plane ? half(height) : height;
            gaussian(src + offset, chain->scratch, w, h, 1);
            gaussian(chain->scratch, dst + offset, w, h, 0);
            offset += w * h;
        }
        break;
    case BEAUTIFY:
        beautify(stage, dst, chain->scratch, width, height);
        break;
    }
}

static void run(chain_t *chain, const uint8_t *input, uint8_t *output) {
    const uint8_t *current = input;
    if (chain->count == 0) {
        memcpy(output, input, chain->size);
    }
    for (int i = 0; i < chain->count; i++) {
        uint8_t *target = i == chain->count - 1 ? output : chain->work[i % 2];
        apply(chain, &chain->stages[i], current, target);
        current = target;
    }
}

#define CHAIN ((chain_t *)get_context(env, self))

static stage_t *stage_at(JNIEnv *env, jobject self, int index) {
    chain_t *chain = CHAIN;
    return chain && index >= 0 && index < chain->count ? &chain->stages[index] : NULL;
}

JNIEXPORT jboolean JNICALL FN(create)(JNIEnv *env, jobject self, jint width, jint height, jintArray filters) {
    chain_t *chain = calloc(1, sizeof(chain_t));
    chain->width = width;
    chain->height = height;
    chain->size = width * height + 2 * half(width) * half(height);
    chain->count = filters ? (*env)->GetArrayLength(env, filters) : 0;
    chain->stages = calloc(chain->count + 1, sizeof(stage_t));
    for (int i = 0; i < chain->count; i++) {
        jint type;
        (*env)->GetIntArrayRegion(env, filters, i, 1, &type);
        chain->stages[i] = (stage_t){.type = type, .distance = 2, .horizontal = 1, .alpha = 1, .contrast = 1};
    }
    chain->queued = calloc(1, chain->size);
    chain->result = calloc(1, chain->size);
    chain->work[0] = malloc(chain->size);
    chain->work[1] = malloc(chain->size);
    chain->scratch = malloc(2 * width * height);
    set_context(env, self, chain);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(release)(JNIEnv *env, jobject self) {
    chain_t *chain = CHAIN;
    if (!chain) {
        return JNI_FALSE;
    }
    for (int i = 0; i < chain->count; i++) {
        free(chain->stages[i].watermark);
    }
    free(chain->stages);
    free(chain->queued);
    free(chain->result);
    free(chain->work[0]);
    free(chain->work[1]);
    free(chain->scratch);
    free(chain);
    set_context(env, self, NULL);
    return JNI_TRUE;
}

/* Copies the array's first bytes, at most size, into target. */
static void read_frame(JNIEnv *env, jbyteArray array, uint8_t *target, int size) {
    int length = (*env)->GetArrayLength(env, array);
    (*env)->GetByteArrayRegion(env, array, 0, length < size ? length : size, (jbyte *)target);
}

JNIEXPORT void JNICALL FN(process)(JNIEnv *env, jobject self, jbyteArray input, jbyteArray output) {
    chain_t *chain = CHAIN;
    uint8_t *in = calloc(1, chain->size), *out = malloc(chain->size);
    read_frame(env, input, in, chain->size);
    run(chain, in, out);
    int length = (*env)->GetArrayLength(env, output);
    (*env)->SetByteArrayRegion(env, output, 0, length < chain->size ? length : chain->size, (jbyte *)out);
    free(in);
    free(out);
}

JNIEXPORT void JNICALL FN(enqueue)(JNIEnv *env, jobject self, jbyteArray input) {
    read_frame(env, input, CHAIN->queued, CHAIN->size);
}

JNIEXPORT void JNICALL FN(flush)(JNIEnv *env, jobject self) {
    run(CHAIN, CHAIN->queued, CHAIN->result);
}

JNIEXPORT void JNICALL FN(dequeue)(JNIEnv *env, jobject self, jbyteArray output) {
    chain_t *chain = CHAIN;
    int length = (*env)->GetArrayLength(env, output);
    (*env)->SetByteArrayRegion(env, output, 0, length < chain->size ? length : chain->size, (jbyte *)chain->result);
}

JNIEXPORT void JNICALL FN(setBilateralDistance)(JNIEnv *env, jobject self, jint filter, jfloat distance) {
    stage_t *stage = stage_at(env, self, filter);
    if (stage) {
        stage->distance = distance;
    }
}

JNIEXPORT void JNICALL FN(setBilateralHorizontal)(JNIEnv *env, jobject self, jint filter) {
    stage_t *stage = stage_at(env, self, filter);
    if (stage) {
        stage->horizontal = 1;
    }
}

JNIEXPORT void JNICALL FN(setBilateralVertical)(JNIEnv *env, jobject self, jint filter) {
    stage_t *stage = stage_at(env, self, filter);
    if (stage) {
        stage->horizontal = 0;
    }
}

JNIEXPORT void JNICALL FN(setBlendAlphaAlpha)(JNIEnv *env, jobject self, jint filter, jfloat alpha) {
    stage_t *stage = stage_at(env, self, filter);
    if (stage) {
        stage->alpha = alpha < 0 ? 0 : alpha > 1 ? 1 : alpha;
    }
}

JNIEXPORT void JNICALL FN(setBlendAlphaWatermark)(JNIEnv *env, jobject self, jint filter, jint srcx, jint srcy,
        jint width, jint height, jbyteArray src) {
    stage_t *stage = stage_at(env, self, filter);
    if (!stage || width <= 0 || height <= 0) {
        return;
    }
    int size = width * height + 2 * half(width) * half(height);
    free(stage->watermark);
    stage->watermark = calloc(1, size);
    read_frame(env, src, stage->watermark, size);
    stage->wx = srcx;
    stage->wy = srcy;
    stage->ww = width;
    stage->wh = height;
}

JNIEXPORT void JNICALL FN(setLuminanceBrightness)(JNIEnv *env, jobject self, jint filter, jfloat brightness) {
    stage_t *stage = stage_at(env, self, filter);
    if (stage) {
        stage->brightness = brightness;
    }
}

JNIEXPORT void JNICALL FN(setLuminanceContrast)(JNIEnv *env, jobject self, jint filter, jfloat contrast) {
    stage_t *stage = stage_at(env, self, filter);
    if (stage) {
        stage->contrast = contrast;
    }
}

JNIEXPORT void JNICALL FN(setBeautifyLevel)(JNIEnv *env, jobject self, jint filter, jint level) {
    stage_t *stage = stage_at(env, self, filter);
    if (stage) {
        stage->level = level;
    }
}
