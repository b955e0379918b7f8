/* JNIService: the connections' main loop, and what the connections share. */
#include "service.h"
#include <time.h>

static connection_t *connections;

void service_add(JNIEnv *env, connection_t *connection, jobject self) {
    connection->self = (*env)->NewGlobalRef(env, self);
    connection->next = connections;
    connections = connection;
}

void service_remove(JNIEnv *env, connection_t *connection) {
    for (connection_t **link = &connections; *link; link = &(*link)->next) {
        if (*link == connection) {
            *link = connection->next;
            break;
        }
    }
    (*env)->DeleteGlobalRef(env, connection->self);
}

int64_t now_ms(void) {
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    return (int64_t)now.tv_sec * 1000 + now.tv_nsec / 1000000;
}

/* An exception that a listener threw is printed and cleared, so the loop goes on. */
static void report_exception(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
    }
}

void call_event(JNIEnv *env, connection_t *connection, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, connection->self);
    (*env)->CallVoidMethod(env, connection->self, (*env)->GetMethodID(env, cls, name, "()V"));
    (*env)->DeleteLocalRef(env, cls);
    report_exception(env);
}

void call_media(JNIEnv *env, connection_t *connection, int video, int64_t timestamp, const uint8_t *data, int size) {
    jclass cls = (*env)->GetObjectClass(env, connection->self);
    jmethodID method = (*env)->GetMethodID(env, cls, video ? "onVideo" : "onAudio", "(J[B)V");
    jbyteArray packet = new_bytes(env, data, size);
    (*env)->CallVoidMethod(env, connection->self, method, (jlong)timestamp, packet);
    (*env)->DeleteLocalRef(env, packet);
    (*env)->DeleteLocalRef(env, cls);
    report_exception(env);
}

void queue_push(JNIEnv *env, send_queue_t *queue, int video, jlong timestamp, jbyteArray data, jlong lifetime) {
    int size = data ? (*env)->GetArrayLength(env, data) : 0;
    packet_t *packet = malloc(sizeof(packet_t) + size);
    *packet = (packet_t){video, timestamp, now_ms(), lifetime, size, NULL};
    if (size > 0) {
        (*env)->GetByteArrayRegion(env, data, 0, size, (jbyte *)packet->data);
    }
    if (queue->tail) {
        queue->tail->next = packet;
    } else {
        queue->head = packet;
    }
    queue->tail = packet;
}

packet_t *queue_pop(send_queue_t *queue) {
    while (queue->head) {
        packet_t *packet = queue->head;
        queue->head = packet->next;
        if (!queue->head) {
            queue->tail = NULL;
        }
        if (now_ms() - packet->enqueued <= packet->lifetime) {
            return packet;
        }
        queue->dropped_bytes += packet->size;
        queue->dropped_packets++;
        free(packet);
    }
    return NULL;
}

void queue_clear(send_queue_t *queue) {
    while (queue->head) {
        packet_t *packet = queue->head;
        queue->head = packet->next;
        free(packet);
    }
    queue->tail = NULL;
}

jboolean connection_send(JNIEnv *env, jobject self, int video, jlong timestamp, jbyteArray packet, jlong lifetime) {
    connection_t *c = get_context(env, self);
    if (!c || !c->publishing || c->state == CLOSED) {
        return JNI_FALSE;
    }
    queue_push(env, &c->queue, video, timestamp, packet, lifetime);
    return JNI_TRUE;
}

connection_t *connection_enable(JNIEnv *env, jobject self, int video, jboolean on) {
    connection_t *c = get_context(env, self);
    if (!c || c->publishing) {
        return NULL;
    }
    if (video) {
        c->video = on;
    } else {
        c->audio = on;
    }
    return c;
}

JNIEXPORT jboolean JNICALL Java_sdk_miraeye_net_JNIService_init(JNIEnv *env, jclass cls) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_sdk_miraeye_net_JNIService_pulse(JNIEnv *env, jclass cls) {
    int busy = 0;
    connection_t *connection = connections;
    while (connection) {
        /* A callback may disconnect this connection, so take the next one first. */
        connection_t *next = connection->next;
        busy |= connection->pulse(env, connection);
        connection = next;
    }
    return busy ? JNI_TRUE : JNI_FALSE;
}
