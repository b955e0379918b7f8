/*
 * JNIDecoderConfigurationRecord: the AVCDecoderConfigurationRecord of ISO/IEC 14496-15:
 * version, profile, compatibility, level, 6 reserved bits and lengthSizeMinusOne, 3 reserved
 * bits and the SPS count, each SPS with a 16-bit length, the PPS count, each PPS likewise.
 */
#include "common.h"

#define FN(name) Java_sdk_miraeye_avc_JNIDecoderConfigurationRecord_##name

typedef struct {
    int version, profile, compatibility, level, length_size;
    units_t sps, pps;
} record_t;

#define RECORD ((record_t *)get_context(env, self))

JNIEXPORT jboolean JNICALL FN(create)(JNIEnv *env, jobject self) {
    record_t *record = calloc(1, sizeof(record_t));
    record->version = 1;
    record->length_size = 4;
    set_context(env, self, record);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(release)(JNIEnv *env, jobject self) {
    record_t *record = RECORD;
    if (!record) {
        return JNI_FALSE;
    }
    units_clear(&record->sps);
    units_clear(&record->pps);
    free(record->sps.items);
    free(record->pps.items);
    free(record);
    set_context(env, self, NULL);
    return JNI_TRUE;
}

#define FIELD(Name, field) \
    JNIEXPORT jint JNICALL FN(get##Name)(JNIEnv *env, jobject self) { return RECORD->field; } \
    JNIEXPORT void JNICALL FN(set##Name)(JNIEnv *env, jobject self, jint value) { RECORD->field = value; }

FIELD(ConfigurationVersion, version)
FIELD(ProfileIndicator, profile)
FIELD(ProfileCompatibility, compatibility)
FIELD(LevelIndicator, level)
FIELD(LengthSize, length_size)

JNIEXPORT jint JNICALL FN(getSPSCount)(JNIEnv *env, jobject self) { return RECORD->sps.count; }
JNIEXPORT jint JNICALL FN(getPPSCount)(JNIEnv *env, jobject self) { return RECORD->pps.count; }

static jbyteArray get_unit(JNIEnv *env, units_t *units, int index) {
    if (index < 0 || index >= units->count) {
        return NULL;
    }
    return new_bytes(env, units->items[index].data, units->items[index].size);
}

JNIEXPORT jbyteArray JNICALL FN(getSPS)(JNIEnv *env, jobject self, jint index) {
    return get_unit(env, &RECORD->sps, index);
}

JNIEXPORT jbyteArray JNICALL FN(getPPS)(JNIEnv *env, jobject self, jint index) {
    return get_unit(env, &RECORD->pps, index);
}

static void put_unit(JNIEnv *env, units_t *units, jbyteArray array) {
    int size;
    uint8_t *data = copy_bytes(env, array, &size);
    units_put(units, data, size, 0);
    free(data);
}

JNIEXPORT void JNICALL FN(putSPS)(JNIEnv *env, jobject self, jbyteArray sps) { put_unit(env, &RECORD->sps, sps); }
JNIEXPORT void JNICALL FN(putPPS)(JNIEnv *env, jobject self, jbyteArray pps) { put_unit(env, &RECORD->pps, pps); }
JNIEXPORT void JNICALL FN(clearSPS)(JNIEnv *env, jobject self) { units_clear(&RECORD->sps); }
JNIEXPORT void JNICALL FN(clearPPS)(JNIEnv *env, jobject self) { units_clear(&RECORD->pps); }

static void append_units(buffer_t *out, units_t *units) {
    for (int i = 0; i < units->count; i++) {
        uint8_t length[2] = {(uint8_t)(units->items[i].size >> 8), (uint8_t)units->items[i].size};
        buffer_append(out, length, 2);
        buffer_append(out, units->items[i].data, units->items[i].size);
    }
}

JNIEXPORT jbyteArray JNICALL FN(encode)(JNIEnv *env, jobject self) {
    record_t *record = RECORD;
    uint8_t head[6] = {
        (uint8_t)record->version, (uint8_t)record->profile, (uint8_t)record->compatibility,
        (uint8_t)record->level, (uint8_t)(0xFC | ((record->length_size - 1) & 0x03)),
        (uint8_t)(0xE0 | (record->sps.count & 0x1F))};
    buffer_t out = {0};
    buffer_append(&out, head, 6);
    append_units(&out, &record->sps);
    uint8_t count = (uint8_t)record->pps.count;
    buffer_append(&out, &count, 1);
    append_units(&out, &record->pps);
    jbyteArray result = new_bytes(env, out.data, out.size);
    free(out.data);
    return result;
}

/* Reads count units with 16-bit lengths from data at *position; 0 when one runs past size. */
static int read_units(units_t *units, const uint8_t *data, int size, int *position, int count) {
    for (int i = 0; i < count; i++) {
        if (*position + 2 > size) {
            return 0;
        }
        int length = data[*position] << 8 | data[*position + 1];
        *position += 2;
        if (*position + length > size) {
            return 0;
        }
        units_put(units, data + *position, length, 0);
        *position += length;
    }
    return 1;
}

JNIEXPORT jint JNICALL FN(decode)(JNIEnv *env, jobject self, jbyteArray encoding) {
    record_t *record = RECORD;
    int size;
    uint8_t *data = copy_bytes(env, encoding, &size);
    int position = 6;
    units_clear(&record->sps);
    units_clear(&record->pps);
    int ok = size >= 7 && data[0] == 1
            && read_units(&record->sps, data, size, &position, data[5] & 0x1F) && position < size;
    if (ok) {
        int count = data[position++];
        ok = read_units(&record->pps, data, size, &position, count);
    }
    if (!ok) {
        free(data);
        return -1;
    }
    record->version = data[0];
    record->profile = data[1];
    record->compatibility = data[2];
    record->level = data[3];
    record->length_size = (data[4] & 0x03) + 1;
    free(data);
    return position;
}
