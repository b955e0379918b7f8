/* JNISample: NAL units, each prefixed by its length in lengthSize bytes, big-endian. */
#include "common.h"

#define FN(name) Java_sdk_miraeye_avc_JNISample_##name

typedef struct {
    units_t units;
    int length_size;
} sample_t;

/* Lengths of 1 to 4 bytes; with any other size, encode and decode fail. */
#define VALID(sample) ((sample)->length_size >= 1 && (sample)->length_size <= 4)

JNIEXPORT jboolean JNICALL FN(create)(JNIEnv *env, jobject self, jint lengthSize) {
    sample_t *sample = calloc(1, sizeof(sample_t));
    sample->length_size = lengthSize;
    set_context(env, self, sample);
    return VALID(sample);
}

JNIEXPORT jboolean JNICALL FN(release)(JNIEnv *env, jobject self) {
    sample_t *sample = get_context(env, self);
    if (!sample) {
        return JNI_FALSE;
    }
    units_clear(&sample->units);
    free(sample->units.items);
    free(sample);
    set_context(env, self, NULL);
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL FN(count)(JNIEnv *env, jobject self) {
    return ((sample_t *)get_context(env, self))->units.count;
}

JNIEXPORT void JNICALL FN(clear)(JNIEnv *env, jobject self) {
    units_clear(&((sample_t *)get_context(env, self))->units);
}

JNIEXPORT void JNICALL FN(put)(JNIEnv *env, jobject self, jbyteArray nalu) {
    int size;
    uint8_t *data = copy_bytes(env, nalu, &size);
    units_put(&((sample_t *)get_context(env, self))->units, data, size, 0);
    free(data);
}

JNIEXPORT jbyteArray JNICALL FN(get)(JNIEnv *env, jobject self, jint index) {
    sample_t *sample = get_context(env, self);
    if (index < 0 || index >= sample->units.count) {
        return NULL;
    }
    return new_bytes(env, sample->units.items[index].data, sample->units.items[index].size);
}

JNIEXPORT jbyteArray JNICALL FN(encode)(JNIEnv *env, jobject self) {
    sample_t *sample = get_context(env, self);
    if (!VALID(sample)) {
        return NULL;
    }
    buffer_t out = {0};
    for (int i = 0; i < sample->units.count; i++) {
        unit_t *unit = &sample->units.items[i];
        uint8_t prefix[4];
        for (int b = 0; b < sample->length_size; b++) {
            prefix[b] = (uint8_t)(unit->size >> (8 * (sample->length_size - 1 - b)));
        }
        buffer_append(&out, prefix, sample->length_size);
        buffer_append(&out, unit->data, unit->size);
    }
    jbyteArray result = new_bytes(env, out.data, out.size);
    free(out.data);
    return result;
}

JNIEXPORT jint JNICALL FN(decode)(JNIEnv *env, jobject self, jbyteArray encoding) {
    sample_t *sample = get_context(env, self);
    if (!VALID(sample)) {
        return -1;
    }
    int size;
    uint8_t *data = copy_bytes(env, encoding, &size);
    int position = 0;
    while (position < size) {
        if (position + sample->length_size > size) {
            position = -1;
            break;
        }
        uint32_t length = 0;
        for (int b = 0; b < sample->length_size; b++) {
            length = length << 8 | data[position++];
        }
        if (length > (uint32_t)(size - position)) {
            position = -1;
            break;
        }
        units_put(&sample->units, data + position, length, 0);
        position += length;
    }
    free(data);
    return position;
}
