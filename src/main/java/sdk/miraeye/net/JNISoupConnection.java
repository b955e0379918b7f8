/*
 * Binds one native Soup connection to a Listener. It connects by ip bytes and a 16-bit port rather
 * than a URL and offers no QoS query, and its on* methods forward events with this connection
 * added.
 */
package sdk.miraeye.net;

class JNISoupConnection {
    /**
     * Not touched by Java here; only the native methods can use it.
     */
    private long context = 0;

    static {
        System.loadLibrary("miraeyej");
    }

    /**
     * port is a signed short, so ports above 32767 arrive negative with the same 16 bits.
     */
    native boolean publish(byte[] ip, short port, byte[] token);
    native boolean play(byte[] ip, short port, byte[] token, int buffer);
    native boolean sendAudio(long timestamp, byte[] packet, long lifetime);
    native boolean sendVideo(long timestamp, byte[] packet, long lifetime);
    native boolean enableAudio(boolean enable);
    native boolean enableVideo(boolean enable);
    native boolean disconnect();

    interface Listener {
        void onAudio(long timestamp, byte[] packet, JNISoupConnection connection);
        void onVideo(long timestamp, byte[] packet, JNISoupConnection connection);
        void onConnected(JNISoupConnection connection);
        void onClose(JNISoupConnection connection);
    }

    /**
     * A null listener is allowed; each on* method then does nothing.
     */
    JNISoupConnection(Listener listener) {
        _listener = listener;
    }

    void onAudio(long timestamp, byte[] packet) {
        if(_listener != null) {
            _listener.onAudio(timestamp, packet, this);
        }
    }

    void onVideo(long timestamp, byte[] packet) {
        if(_listener != null) {
            _listener.onVideo(timestamp, packet, this);
        }
    }

    void onConnected() {
        if(_listener != null) {
            _listener.onConnected(this);
        }
    }

    void onClose() {
        if(_listener != null) {
            _listener.onClose(this);
        }
    }

    private Listener _listener;
}
