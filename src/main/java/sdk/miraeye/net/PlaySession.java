/*
 * Public face for playing a stream: create picks the implementation for a protocol constant, and
 * each session reports media and connection state to its Listener with itself as the source.
 */
package sdk.miraeye.net;

import android.net.Uri;

public abstract class PlaySession {
    public static final int PROTOCOL_SOUP = 0;
    public static final int PROTOCOL_RTMP = 1;

    public interface Listener {
        void onAudio(long timestamp, byte[] packet, PlaySession session);
        void onVideo(long timestamp, byte[] packet, PlaySession session);
        void onConnected(PlaySession session);
        void onClose(PlaySession session);
    }

    public abstract void enableAudio(boolean enable);
    public abstract void enableVideo(boolean enable);
    public abstract void close();
    public abstract Qos getQos();

    /**
     * Returns null for an unknown protocol; the Soup session throws IllegalArgumentException when
     * the uri lacks a host or a token.
     */
    public static PlaySession create(int protocol, Uri uri, int bufferTime, Listener listener) {
        switch (protocol) {
            case PROTOCOL_SOUP:
                return new SoupPlaySession(uri, bufferTime, listener);
            case PROTOCOL_RTMP:
                return new RtmpPlaySession(uri, bufferTime, listener);
        }
        return null;
    }
}
