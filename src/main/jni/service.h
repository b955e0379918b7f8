/*
 * The main loop's connections. Every call, and every callback into Java, runs on the main loop's
 * one handler thread, so the list needs no lock.
 */
#ifndef MIRAEYE_SERVICE_H
#define MIRAEYE_SERVICE_H

#include "common.h"

typedef struct connection connection_t;

struct connection {
    /* One round of network work without blocking; non-zero when it did something. */
    int (*pulse)(JNIEnv *env, connection_t *connection);
    jobject self; /* a global reference to the Java connection */
    connection_t *next;
};

void service_add(JNIEnv *env, connection_t *connection, jobject self);
void service_remove(JNIEnv *env, connection_t *connection);

/* Milliseconds of a monotonic clock. */
int64_t now_ms(void);

/* Callbacks into the Java connection. */
void call_event(JNIEnv *env, connection_t *connection, const char *name);
void call_media(JNIEnv *env, connection_t *connection, int video, int64_t timestamp, const uint8_t *data, int size);

/* A queue of packets waiting to be sent, each with its lifetime. */
typedef struct packet {
    int video;
    int64_t timestamp, enqueued, lifetime;
    int size;
    struct packet *next;
    uint8_t data[];
} packet_t;

typedef struct {
    packet_t *head, *tail;
    int64_t dropped_bytes, dropped_packets;
} send_queue_t;

void queue_push(JNIEnv *env, send_queue_t *queue, int video, jlong timestamp, jbyteArray packet, jlong lifetime);
/* The next packet that is still within its lifetime, counting the others as dropped; NULL when none. */
packet_t *queue_pop(send_queue_t *queue);
void queue_clear(send_queue_t *queue);

#endif
