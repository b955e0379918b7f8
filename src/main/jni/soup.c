/*
 * JNISoupConnection: the SDK's Soup protocol over TCP, driven by the main loop's pulse without
 * blocking.
 *
 * The protocol: every frame is a type byte, a 4-byte big-endian payload length, then the payload.
 *   1 PUBLISH  client -> server  token
 *   2 PLAY     client -> server  4-byte buffer time in ms, token
 *   3 ACCEPT   server -> client  (empty) the server has taken the token
 *   4 REFUSE   server -> client  (empty) the server refuses it, then closes
 *   5 AUDIO    both ways         8-byte timestamp in ms, FLV audio tag body
 *   6 VIDEO    both ways         8-byte timestamp in ms, FLV video tag body
 *   7 ENABLE   player -> server  audio flag byte, video flag byte: the kinds this player wants
 * A publisher sends AUDIO and VIDEO; the server relays them to the players of the same token and
 * closes those players when the publisher leaves.
 */
#include "service.h"
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <sys/socket.h>
#include <unistd.h>

#define FN(name) Java_sdk_miraeye_net_JNISoupConnection_##name

enum { PUBLISH = 1, PLAY, ACCEPT, REFUSE, AUDIO, VIDEO, ENABLE };

#define HEADER 5

typedef struct {
    connection_t base;
    int fd;
    buffer_t in, out;
} soup_t;

static void put_frame(buffer_t *out, int type, const void *field, int field_size, const void *data, int size) {
    int length = field_size + size;
    uint8_t header[HEADER] = {(uint8_t)type, (uint8_t)(length >> 24), (uint8_t)(length >> 16),
            (uint8_t)(length >> 8), (uint8_t)length};
    buffer_append(out, header, HEADER);
    buffer_append(out, field, field_size);
    buffer_append(out, data, size);
}

static void put_enable(soup_t *c) {
    uint8_t flags[2] = {(uint8_t)c->base.audio, (uint8_t)c->base.video};
    put_frame(&c->out, ENABLE, flags, 2, NULL, 0);
}

static int close_connection(JNIEnv *env, soup_t *c) {
    c->base.state = CLOSED;
    close(c->fd);
    c->fd = -1;
    call_event(env, &c->base, "onClose");
    return 1;
}

/* Handles the frames in the input buffer; 0 when the server refused. */
static int read_frames(JNIEnv *env, soup_t *c) {
    while (c->in.size >= HEADER) {
        uint8_t *frame = c->in.data;
        int length = frame[1] << 24 | frame[2] << 16 | frame[3] << 8 | frame[4];
        if (c->in.size < HEADER + length) {
            break;
        }
        uint8_t *payload = frame + HEADER;
        if (frame[0] == REFUSE) {
            return 0;
        }
        if (frame[0] == ACCEPT && c->base.state == WAITING) {
            c->base.state = RUNNING;
            if (!c->base.publishing) {
                put_enable(c);
            }
            call_event(env, &c->base, "onConnected");
        } else if ((frame[0] == AUDIO || frame[0] == VIDEO) && length >= 8 && !c->base.publishing
                && (frame[0] == VIDEO ? c->base.video : c->base.audio)) {
            int64_t timestamp = 0;
            for (int i = 0; i < 8; i++) {
                timestamp = timestamp << 8 | payload[i];
            }
            call_media(env, &c->base, frame[0] == VIDEO, timestamp, payload + 8, length - 8);
        }
        buffer_consume(&c->in, HEADER + length);
    }
    return 1;
}

static int soup_pulse(JNIEnv *env, connection_t *base) {
    soup_t *c = (soup_t *)base;
    if (c->base.state == CLOSED) {
        return 0;
    }
    struct pollfd fd = {c->fd, POLLIN | POLLOUT, 0};
    if (poll(&fd, 1, 0) <= 0) {
        return 0;
    }
    if (c->base.state == CONNECTING) {
        int error = 0;
        socklen_t size = sizeof(error);
        if (!(fd.revents & POLLOUT)) {
            return 0;
        }
        getsockopt(c->fd, SOL_SOCKET, SO_ERROR, &error, &size);
        if (error) {
            return close_connection(env, c);
        }
        c->base.state = WAITING;
    }
    int busy = 0;
    if (c->base.state == RUNNING) {
        packet_t *packet;
        while (c->out.size < 65536 && (packet = queue_pop(&c->base.queue))) {
            uint8_t timestamp[8];
            for (int i = 0; i < 8; i++) {
                timestamp[i] = (uint8_t)(packet->timestamp >> (56 - 8 * i));
            }
            put_frame(&c->out, packet->video ? VIDEO : AUDIO, timestamp, 8, packet->data, packet->size);
            free(packet);
        }
    }
    if (c->out.size > 0 && (fd.revents & POLLOUT)) {
        ssize_t sent = send(c->fd, c->out.data, c->out.size, MSG_NOSIGNAL);
        if (sent < 0 && errno != EAGAIN) {
            return close_connection(env, c);
        }
        if (sent > 0) {
            buffer_consume(&c->out, sent);
            busy = 1;
        }
    }
    if (fd.revents & (POLLIN | POLLHUP | POLLERR)) {
        uint8_t data[16384];
        ssize_t received = recv(c->fd, data, sizeof(data), 0);
        if (received == 0 || (received < 0 && errno != EAGAIN)) {
            return close_connection(env, c);
        }
        if (received > 0) {
            buffer_append(&c->in, data, received);
            if (!read_frames(env, c)) {
                return close_connection(env, c);
            }
            busy = 1;
        }
    }
    return busy;
}

static jboolean start(JNIEnv *env, jobject self, jbyteArray ip, jshort port, jbyteArray token, int publishing, int buffer) {
    if (get_context(env, self)) {
        return JNI_FALSE;
    }
    soup_t *c = calloc(1, sizeof(soup_t));
    c->base.pulse = soup_pulse;
    c->base.publishing = publishing;
    c->base.audio = c->base.video = 1;
    c->fd = -1;
    char *host = (char *)copy_bytes(env, ip, NULL), service[8];
    snprintf(service, sizeof(service), "%u", (unsigned)(uint16_t)port);
    struct addrinfo hints = {0}, *address = NULL;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, service, &hints, &address) == 0) {
        c->fd = socket(address->ai_family, SOCK_STREAM, 0);
        fcntl(c->fd, F_SETFL, O_NONBLOCK);
        if (connect(c->fd, address->ai_addr, address->ai_addrlen) < 0 && errno != EINPROGRESS) {
            close(c->fd);
            c->fd = -1;
        }
        freeaddrinfo(address);
    }
    free(host);
    /* A connection that cannot even start is closed at once. */
    c->base.state = c->fd < 0 ? CLOSED : CONNECTING;
    int size;
    uint8_t *name = copy_bytes(env, token, &size);
    uint8_t time[4] = {(uint8_t)(buffer >> 24), (uint8_t)(buffer >> 16), (uint8_t)(buffer >> 8), (uint8_t)buffer};
    put_frame(&c->out, publishing ? PUBLISH : PLAY, time, publishing ? 0 : 4, name, size);
    free(name);
    service_add(env, &c->base, self);
    set_context(env, self, c);
    if (c->fd < 0) {
        call_event(env, &c->base, "onClose");
    }
    return c->fd >= 0;
}

JNIEXPORT jboolean JNICALL FN(publish)(JNIEnv *env, jobject self, jbyteArray ip, jshort port, jbyteArray token) {
    return start(env, self, ip, port, token, 1, 0);
}

JNIEXPORT jboolean JNICALL FN(play)(JNIEnv *env, jobject self, jbyteArray ip, jshort port, jbyteArray token, jint buffer) {
    return start(env, self, ip, port, token, 0, buffer);
}

JNIEXPORT jboolean JNICALL FN(sendAudio)(JNIEnv *env, jobject self, jlong timestamp, jbyteArray packet, jlong lifetime) {
    return connection_send(env, self, 0, timestamp, packet, lifetime);
}

JNIEXPORT jboolean JNICALL FN(sendVideo)(JNIEnv *env, jobject self, jlong timestamp, jbyteArray packet, jlong lifetime) {
    return connection_send(env, self, 1, timestamp, packet, lifetime);
}

static jboolean enable(JNIEnv *env, jobject self, int video, jboolean on) {
    soup_t *c = (soup_t *)connection_enable(env, self, video, on);
    if (c && c->base.state == RUNNING) {
        put_enable(c);
    }
    return c != NULL;
}

JNIEXPORT jboolean JNICALL FN(enableAudio)(JNIEnv *env, jobject self, jboolean on) {
    return enable(env, self, 0, on);
}

JNIEXPORT jboolean JNICALL FN(enableVideo)(JNIEnv *env, jobject self, jboolean on) {
    return enable(env, self, 1, on);
}

JNIEXPORT jboolean JNICALL FN(disconnect)(JNIEnv *env, jobject self) {
    soup_t *c = get_context(env, self);
    if (!c) {
        return JNI_FALSE;
    }
    if (c->fd >= 0) {
        close(c->fd);
    }
    queue_clear(&c->base.queue);
    free(c->in.data);
    free(c->out.data);
    service_remove(env, &c->base);
    free(c);
    set_context(env, self, NULL);
    return JNI_TRUE;
}
