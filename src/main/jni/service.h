/*
 * The main loop's connections. Every call, and every callback into Java, runs on the main loop's
 * one handler thread, so the list needs no lock.
 */
#ifndef MIRAEYE_SERVICE_H
#define MIRAEYE_SERVICE_H

#include "common.h"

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

/* The states of a connection; each protocol passes through some of them. */
enum { CONNECTING, CONNECTED, WAITING, RUNNING, FAILED, CLOSED };

typedef struct connection connection_t;

/* The start of each protocol's connection state, which the Java object's context points to. */
struct connection {
    /* One round of network work without blocking; non-zero when it did something. */
    int (*pulse)(JNIEnv *env, connection_t *connection);
    jobject self; /* a global reference to the Java connection */
    connection_t *next;
    int state; /* RTMP's connecting thread writes it until that thread ends */
    int publishing, audio, video;
    send_queue_t queue;
};

void service_add(JNIEnv *env, connection_t *connection, jobject self);
void service_remove(JNIEnv *env, connection_t *connection);

/* Milliseconds of a monotonic clock. */
int64_t now_ms(void);

/* Callbacks into the Java connection. */
void call_event(JNIEnv *env, connection_t *connection, const char *name);
void call_media(JNIEnv *env, connection_t *connection, int video, int64_t timestamp, const uint8_t *data, int size);

void queue_push(JNIEnv *env, send_queue_t *queue, int video, jlong timestamp, jbyteArray packet, jlong lifetime);
/* The next packet that is still within its lifetime, counting the others as dropped; NULL when none. */
packet_t *queue_pop(send_queue_t *queue);
void queue_clear(send_queue_t *queue);

/* sendAudio / sendVideo: queues the tag body of a publishing connection that is not closed. */
jboolean connection_send(JNIEnv *env, jobject self, int video, jlong timestamp, jbyteArray packet, jlong lifetime);
/* enableAudio / enableVideo: sets the flag of a playing connection; NULL for any other. */
connection_t *connection_enable(JNIEnv *env, jobject self, int video, jboolean on);

#endif
