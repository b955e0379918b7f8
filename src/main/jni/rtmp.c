/*
 * JNIRtmpConnection over librtmp. Connecting blocks in librtmp, so it runs on a thread of its
 * own; once it is done, the main loop's pulse reports it and from then on sends the queued tag
 * bodies as RTMP audio and video messages and reads what the server sends, without blocking.
 */
#include "service.h"
#include <librtmp/rtmp.h>
#include <librtmp/log.h>
#include <poll.h>
#include <pthread.h>

#define FN(name) Java_sdk_miraeye_net_JNIRtmpConnection_##name


#define PING_INTERVAL 1000
#define CONNECT_TIMEOUT 5

typedef struct {
    connection_t base;
    RTMP *rtmp;
    char *url;
    pthread_t thread;
    int joined;
    int64_t in_bytes, in_packets, out_bytes, out_packets, last_ping;
    int rtt;
} rtmp_t;

static void *connect_thread(void *arg) {
    rtmp_t *c = arg;
    int ok = RTMP_SetupURL(c->rtmp, c->url);
    if (ok) {
        c->rtmp->Link.timeout = CONNECT_TIMEOUT;
        if (c->base.publishing) {
            RTMP_EnableWrite(c->rtmp);
        } else {
            c->rtmp->Link.lFlags |= RTMP_LF_LIVE;
        }
        ok = RTMP_Connect(c->rtmp, NULL) && RTMP_ConnectStream(c->rtmp, 0);
    }
    __atomic_store_n(&c->base.state, ok ? CONNECTED : FAILED, __ATOMIC_RELEASE);
    return NULL;
}

static int can(RTMP *rtmp, short events) {
    struct pollfd fd = {RTMP_Socket(rtmp), events, 0};
    return poll(&fd, 1, 0) > 0;
}

/* NetStream.receiveAudio / receiveVideo(enable): ask the server to send that kind or not. */
static void send_receive(rtmp_t *c, const char *command, int enable) {
    char buffer[RTMP_MAX_HEADER_SIZE + 64];
    char *body = buffer + RTMP_MAX_HEADER_SIZE, *end = buffer + sizeof(buffer);
    AVal name = {(char *)command, (int)strlen(command)};
    char *p = AMF_EncodeString(body, end, &name);
    p = AMF_EncodeNumber(p, end, 0);
    *p++ = AMF_NULL;
    p = AMF_EncodeBoolean(p, end, enable);
    RTMPPacket packet = {0};
    packet.m_headerType = RTMP_PACKET_SIZE_LARGE;
    packet.m_packetType = RTMP_PACKET_TYPE_INVOKE;
    packet.m_nChannel = 0x08;
    packet.m_nInfoField2 = c->rtmp->m_stream_id;
    packet.m_body = body;
    packet.m_nBodySize = p - body;
    RTMP_SendPacket(c->rtmp, &packet, FALSE);
}

static int send_queued(rtmp_t *c) {
    int busy = 0;
    packet_t *queued;
    while (can(c->rtmp, POLLOUT) && (queued = queue_pop(&c->base.queue))) {
        RTMPPacket packet = {0};
        RTMPPacket_Alloc(&packet, queued->size);
        memcpy(packet.m_body, queued->data, queued->size);
        packet.m_headerType = RTMP_PACKET_SIZE_LARGE;
        packet.m_packetType = queued->video ? RTMP_PACKET_TYPE_VIDEO : RTMP_PACKET_TYPE_AUDIO;
        packet.m_nChannel = queued->video ? 0x06 : 0x04;
        packet.m_nTimeStamp = (uint32_t)queued->timestamp;
        packet.m_hasAbsTimestamp = 1;
        packet.m_nInfoField2 = c->rtmp->m_stream_id;
        packet.m_nBodySize = queued->size;
        if (RTMP_SendPacket(c->rtmp, &packet, FALSE)) {
            c->out_bytes += queued->size;
            c->out_packets++;
        }
        RTMPPacket_Free(&packet);
        free(queued);
        busy = 1;
    }
    return busy;
}

static void received(JNIEnv *env, rtmp_t *c, RTMPPacket *packet) {
    uint8_t *body = (uint8_t *)packet->m_body;
    int video = packet->m_packetType == RTMP_PACKET_TYPE_VIDEO;
    if (video || packet->m_packetType == RTMP_PACKET_TYPE_AUDIO) {
        c->in_bytes += packet->m_nBodySize;
        c->in_packets++;
        if (video ? c->base.video : c->base.audio) {
            call_media(env, &c->base, video, packet->m_nTimeStamp, body, packet->m_nBodySize);
        }
        return;
    }
    /* A ping response (user control event 7) echoes the time of our ping request. */
    if (packet->m_packetType == RTMP_PACKET_TYPE_CONTROL && packet->m_nBodySize >= 6 && body[1] == 7) {
        uint32_t sent = (uint32_t)body[2] << 24 | body[3] << 16 | body[4] << 8 | body[5];
        c->rtt = (int)((uint32_t)now_ms() - sent);
    }
    RTMP_ClientPacket(c->rtmp, packet);
}

static int rtmp_pulse(JNIEnv *env, connection_t *base) {
    rtmp_t *c = (rtmp_t *)base;
    int state = __atomic_load_n(&c->base.state, __ATOMIC_ACQUIRE);
    if (state == CONNECTING || state == CLOSED) {
        return 0;
    }
    if (!c->joined) {
        pthread_join(c->thread, NULL);
        c->joined = 1;
    }
    if (state == FAILED) {
        c->base.state = CLOSED;
        call_event(env, base, "onClose");
        return 1;
    }
    if (state == CONNECTED) {
        c->base.state = RUNNING;
        if (!c->base.publishing && !c->base.audio) {
            send_receive(c, "receiveAudio", 0);
        }
        if (!c->base.publishing && !c->base.video) {
            send_receive(c, "receiveVideo", 0);
        }
        call_event(env, base, "onConnected");
        return 1;
    }
    int busy = send_queued(c);
    if (now_ms() - c->last_ping >= PING_INTERVAL) {
        c->last_ping = now_ms();
        RTMP_SendCtrl(c->rtmp, 6, (unsigned int)c->last_ping, 0);
    }
    for (int i = 0; i < 64 && RTMP_IsConnected(c->rtmp) && (c->rtmp->m_sb.sb_size > 0 || can(c->rtmp, POLLIN)); i++) {
        RTMPPacket packet = {0};
        if (!RTMP_ReadPacket(c->rtmp, &packet)) {
            RTMP_Close(c->rtmp);
            break;
        }
        if (RTMPPacket_IsReady(&packet) && packet.m_body) {
            received(env, c, &packet);
        }
        RTMPPacket_Free(&packet);
        busy = 1;
    }
    if (!RTMP_IsConnected(c->rtmp)) {
        c->base.state = CLOSED;
        call_event(env, base, "onClose");
        return 1;
    }
    return busy;
}

static jboolean start(JNIEnv *env, jobject self, jbyteArray url, int publishing, int buffer) {
    if (get_context(env, self)) {
        return JNI_FALSE;
    }
    RTMP_LogSetLevel(RTMP_LOGCRIT);
    rtmp_t *c = calloc(1, sizeof(rtmp_t));
    c->base.pulse = rtmp_pulse;
    c->url = (char *)copy_bytes(env, url, NULL);
    c->base.publishing = publishing;
    c->base.audio = c->base.video = 1;
    c->rtmp = RTMP_Alloc();
    RTMP_Init(c->rtmp);
    if (!publishing) {
        RTMP_SetBufferMS(c->rtmp, buffer);
    }
    pthread_create(&c->thread, NULL, connect_thread, c);
    service_add(env, &c->base, self);
    set_context(env, self, c);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(publish)(JNIEnv *env, jobject self, jbyteArray server, jbyteArray app, jbyteArray token) {
    return start(env, self, server, 1, 0);
}

JNIEXPORT jboolean JNICALL FN(play)(JNIEnv *env, jobject self, jbyteArray server, jbyteArray app,
        jbyteArray stream, jbyteArray token, jint buffer) {
    return start(env, self, server, 0, buffer);
}

JNIEXPORT jboolean JNICALL FN(sendAudio)(JNIEnv *env, jobject self, jlong timestamp, jbyteArray packet, jlong lifetime) {
    return connection_send(env, self, 0, timestamp, packet, lifetime);
}

JNIEXPORT jboolean JNICALL FN(sendVideo)(JNIEnv *env, jobject self, jlong timestamp, jbyteArray packet, jlong lifetime) {
    return connection_send(env, self, 1, timestamp, packet, lifetime);
}

static jboolean enable(JNIEnv *env, jobject self, int video, jboolean on) {
    rtmp_t *c = (rtmp_t *)connection_enable(env, self, video, on);
    if (c && c->base.state == RUNNING) {
        send_receive(c, video ? "receiveVideo" : "receiveAudio", on);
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
    rtmp_t *c = get_context(env, self);
    if (!c) {
        return JNI_FALSE;
    }
    if (!c->joined) {
        pthread_join(c->thread, NULL);
    }
    RTMP_Close(c->rtmp);
    RTMP_Free(c->rtmp);
    queue_clear(&c->base.queue);
    service_remove(env, &c->base);
    free(c->url);
    free(c);
    set_context(env, self, NULL);
    return JNI_TRUE;
}

static void set_long(JNIEnv *env, jobject qos, jclass cls, const char *name, int64_t value) {
    (*env)->SetLongField(env, qos, (*env)->GetFieldID(env, cls, name, "J"), value);
}

JNIEXPORT jboolean JNICALL FN(doQueryQos)(JNIEnv *env, jobject self, jobject qos) {
    rtmp_t *c = get_context(env, self);
    if (!c || !qos) {
        return JNI_FALSE;
    }
    jclass cls = (*env)->GetObjectClass(env, qos);
    set_long(env, qos, cls, "incomingBytes", c->in_bytes);
    set_long(env, qos, cls, "incomingPackets", c->in_packets);
    set_long(env, qos, cls, "outgoingBytes", c->out_bytes);
    set_long(env, qos, cls, "outgoingPackets", c->out_packets);
    set_long(env, qos, cls, "droppedBytes", c->base.queue.dropped_bytes);
    set_long(env, qos, cls, "droppedPackets", c->base.queue.dropped_packets);
    (*env)->SetIntField(env, qos, (*env)->GetFieldID(env, cls, "rtt", "I"), c->rtt);
    (*env)->DeleteLocalRef(env, cls);
    return JNI_TRUE;
}
