/*
 * Public face for sending audio and video: create picks the implementation for a protocol
 * constant, and the Listener hears only connect and close.
 */
package sdk.miraeye.net;

import android.net.Uri;

public abstract class PublishSession {
    public static final int PROTOCOL_SOUP = 0;
    public static final int PROTOCOL_RTMP = 1;

    public interface Listener {
        void onConnected(PublishSession session);
        void onClose(PublishSession session);
    }

    public abstract void sendAudio(long timestamp, byte[] packet, long lifetime);
    public abstract void sendVideo(long timestamp, byte[] packet, long lifetime);
    public abstract void close();
    public abstract Qos getQos();

    /**
     * Unknown protocols give null; the RTMP session throws IllegalArgumentException when the uri
     * has no token.
     */
    public static PublishSession create(int protocol, Uri uri, Listener listener) {
        switch (protocol) {
            case PROTOCOL_SOUP:
                return new SoupPublishSession(uri, listener);
            case PROTOCOL_RTMP:
                return new RtmpPublishSession(uri, listener);
        }
        return null;
    }
}
