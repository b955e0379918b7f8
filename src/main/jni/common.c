#include "common.h"

static jfieldID context_field(JNIEnv *env, jobject self) {
    jclass cls = (*env)->GetObjectClass(env, self);
    jfieldID field = (*env)->GetFieldID(env, cls, "context", "J");
    (*env)->DeleteLocalRef(env, cls);
    return field;
}

void *get_context(JNIEnv *env, jobject self) {
    return (void *)(intptr_t)(*env)->GetLongField(env, self, context_field(env, self));
}

void set_context(JNIEnv *env, jobject self, void *context) {
    (*env)->SetLongField(env, self, context_field(env, self), (jlong)(intptr_t)context);
}

uint8_t *copy_bytes(JNIEnv *env, jbyteArray array, int *size) {
    int length = array ? (*env)->GetArrayLength(env, array) : 0;
    uint8_t *data = malloc(length + 1);
    if (length > 0) {
        (*env)->GetByteArrayRegion(env, array, 0, length, (jbyte *)data);
    }
    data[length] = 0;
    if (size) {
        *size = length;
    }
    return data;
}

jbyteArray new_bytes(JNIEnv *env, const uint8_t *data, int size) {
    jbyteArray array = (*env)->NewByteArray(env, size);
    if (array && size > 0) {
        (*env)->SetByteArrayRegion(env, array, 0, size, (const jbyte *)data);
    }
    return array;
}

void units_put(units_t *units, const uint8_t *data, int size, int flag) {
    if (units->count == units->capacity) {
        units->capacity = units->capacity ? units->capacity * 2 : 8;
        units->items = realloc(units->items, units->capacity * sizeof(unit_t));
    }
    unit_t *unit = &units->items[units->count++];
    unit->data = malloc(size > 0 ? size : 1);
    memcpy(unit->data, data, size);
    unit->size = size;
    unit->flag = flag;
}

void units_remove_first(units_t *units) {
    if (units->count == 0) {
        return;
    }
    free(units->items[0].data);
    memmove(units->items, units->items + 1, (units->count - 1) * sizeof(unit_t));
    units->count--;
}

void units_clear(units_t *units) {
    for (int i = 0; i < units->count; i++) {
        free(units->items[i].data);
    }
    units->count = 0;
}

void buffer_append(buffer_t *buffer, const void *data, int size) {
    if (buffer->size + size > buffer->capacity) {
        buffer->capacity = (buffer->size + size) * 2;
        buffer->data = realloc(buffer->data, buffer->capacity);
    }
    memcpy(buffer->data + buffer->size, data, size);
    buffer->size += size;
}

void buffer_consume(buffer_t *buffer, int size) {
    memmove(buffer->data, buffer->data + size, buffer->size - size);
    buffer->size -= size;
}
