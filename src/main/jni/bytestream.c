/*
 * JNIByteStream: NAL units of an H.264 Annex B byte stream. A unit after a 4-byte start code
 * (00 00 00 01) is flagged start-of-access-unit; one after 00 00 01 is not.
 */
#include "common.h"

#define FN(name) Java_sdk_miraeye_avc_JNIByteStream_##name

typedef struct {
    units_t units;
    buffer_t pending; /* the last unit of an incomplete decode, from its start code on */
} bytestream_t;

JNIEXPORT jboolean JNICALL FN(create)(JNIEnv *env, jobject self) {
    set_context(env, self, calloc(1, sizeof(bytestream_t)));
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(release)(JNIEnv *env, jobject self) {
    bytestream_t *stream = get_context(env, self);
    if (!stream) {
        return JNI_FALSE;
    }
    units_clear(&stream->units);
    free(stream->units.items);
    free(stream->pending.data);
    free(stream);
    set_context(env, self, NULL);
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL FN(count)(JNIEnv *env, jobject self) {
    return ((bytestream_t *)get_context(env, self))->units.count;
}

JNIEXPORT void JNICALL FN(clear)(JNIEnv *env, jobject self) {
    bytestream_t *stream = get_context(env, self);
    units_clear(&stream->units);
    stream->pending.size = 0;
}

JNIEXPORT void JNICALL FN(put)(JNIEnv *env, jobject self, jbyteArray nalu, jboolean startOfAccessUnit) {
    int size;
    uint8_t *data = copy_bytes(env, nalu, &size);
    units_put(&((bytestream_t *)get_context(env, self))->units, data, size, startOfAccessUnit);
    free(data);
}

static jbyteArray first(JNIEnv *env, jobject self, jbooleanArray flags, int remove) {
    bytestream_t *stream = get_context(env, self);
    if (stream->units.count == 0) {
        return NULL;
    }
    unit_t *unit = &stream->units.items[0];
    jboolean flag = unit->flag ? JNI_TRUE : JNI_FALSE;
    if (flags && (*env)->GetArrayLength(env, flags) > 0) {
        (*env)->SetBooleanArrayRegion(env, flags, 0, 1, &flag);
    }
    jbyteArray result = new_bytes(env, unit->data, unit->size);
    if (remove) {
        units_remove_first(&stream->units);
    }
    return result;
}

JNIEXPORT jbyteArray JNICALL FN(pop)(JNIEnv *env, jobject self, jbooleanArray flags) {
    return first(env, self, flags, 1);
}

JNIEXPORT jbyteArray JNICALL FN(peek)(JNIEnv *env, jobject self, jbooleanArray flags) {
    return first(env, self, flags, 0);
}

JNIEXPORT jbyteArray JNICALL FN(encode)(JNIEnv *env, jobject self) {
    static const uint8_t start_code[] = {0, 0, 0, 1};
    bytestream_t *stream = get_context(env, self);
    buffer_t out = {0};
    for (int i = 0; i < stream->units.count; i++) {
        unit_t *unit = &stream->units.items[i];
        buffer_append(&out, unit->flag ? start_code : start_code + 1, unit->flag ? 4 : 3);
        buffer_append(&out, unit->data, unit->size);
    }
    jbyteArray result = new_bytes(env, out.data, out.size);
    free(out.data);
    return result;
}

/* The position of the next 00 00 01 at or after from, or -1. */
static int find_start_code(const uint8_t *data, int size, int from) {
    for (int i = from; i + 2 < size; i++) {
        if (data[i] == 0 && data[i + 1] == 0 && data[i + 2] == 1) {
            return i;
        }
    }
    return -1;
}

JNIEXPORT jint JNICALL FN(decode)(JNIEnv *env, jobject self, jbyteArray encoding, jboolean complete) {
    bytestream_t *stream = get_context(env, self);
    int length;
    uint8_t *input = copy_bytes(env, encoding, &length);
    buffer_append(&stream->pending, input, length);
    free(input);

    buffer_t buffer = stream->pending;
    const uint8_t *data = buffer.data;
    int size = buffer.size;
    stream->pending = (buffer_t){0};

    /* Leading zeros, then the first start code. */
    int zeros = 0;
    while (zeros < size && data[zeros] == 0) {
        zeros++;
    }
    int result = length;
    if (zeros == size) {
        if (!complete) {
            buffer_append(&stream->pending, data, size);
        }
    } else if (data[zeros] != 1 || zeros < 2) {
        result = -1;
    } else {
        int begin = 0;                /* where this unit's start code begins */
        int start = zeros + 1;        /* where this unit begins */
        int flag = zeros >= 3;
        for (;;) {
            int next = find_start_code(data, size, start);
            if (next < 0 && !complete) {
                buffer_append(&stream->pending, data + begin, size - begin);
                break;
            }
            int end = next < 0 ? size : next;
            while (end > start && data[end - 1] == 0) {
                end--;
            }
            if (end > start) {
                units_put(&stream->units, data + start, end - start, flag);
            }
            if (next < 0) {
                break;
            }
            flag = next > end;
            begin = end;
            start = next + 3;
        }
    }
    free(buffer.data);
    return result;
}
