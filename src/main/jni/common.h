/* Helpers shared by the JNI classes of libmiraeyej. */
#ifndef MIRAEYE_COMMON_H
#define MIRAEYE_COMMON_H

#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

/* The native state that a JNI object's `long context` field points to. */
void *get_context(JNIEnv *env, jobject self);
void set_context(JNIEnv *env, jobject self, void *context);

/* A copy of a Java byte array (NUL-terminated, so that it also serves as a C string); free it. */
uint8_t *copy_bytes(JNIEnv *env, jbyteArray array, int *size);
jbyteArray new_bytes(JNIEnv *env, const uint8_t *data, int size);

/* A growable list of byte strings, each with a flag. */
typedef struct {
    uint8_t *data;
    int size;
    int flag;
} unit_t;

typedef struct {
    unit_t *items;
    int count;
    int capacity;
} units_t;

void units_put(units_t *units, const uint8_t *data, int size, int flag);
void units_remove_first(units_t *units);
void units_clear(units_t *units);

/* A growable byte buffer. */
typedef struct {
    uint8_t *data;
    int size;
    int capacity;
} buffer_t;

void buffer_append(buffer_t *buffer, const void *data, int size);
void buffer_consume(buffer_t *buffer, int size);

#endif
