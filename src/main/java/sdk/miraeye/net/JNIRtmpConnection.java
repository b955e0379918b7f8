/*
 * Binds one native RTMP connection to a Listener: the package-private on* methods pass media and
 * state events on with this connection added, and queryQos fills one Qos that callers share.
 */
package sdk.miraeye.net;

class JNIRtmpConnection {
    /**
     * Not touched by any Java code here; only the native methods can use it.
     */
    private long context = 0;

    static {
        System.loadLibrary("miraeyej");
    }

    native boolean publish(byte[] server, byte[] app, byte[] token);
    native boolean play(byte[] server, byte[] app, byte[] stream, byte[] token, int buffer);
    native boolean sendAudio(long timestamp, byte[] packet, long lifetime);
    native boolean sendVideo(long timestamp, byte[] packet, long lifetime);
    native boolean enableAudio(boolean enable);
    native boolean enableVideo(boolean enable);
    native boolean disconnect();
    native boolean doQueryQos(Qos qos);

    interface Listener {
        void onAudio(long timestamp, byte[] packet, JNIRtmpConnection connection);
        void onVideo(long timestamp, byte[] packet, JNIRtmpConnection connection);
        void onConnected(JNIRtmpConnection connection);
        void onClose(JNIRtmpConnection connection);
    }

    /**
     * A null listener is allowed; each on* method checks for it and then does nothing.
     */
    JNIRtmpConnection(Listener listener) {
        _listener = listener;
        _qos = new Qos();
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

    /**
     * doQueryQos is handed the held Qos, then the current wall-clock time in ms is stamped on it,
     * so getTimestamp tells when the figures were last read.
     */
    void queryQos() {
        doQueryQos(_qos);
        _qos.setTimestamp(System.currentTimeMillis());
    }

    /**
     * Returns the same object each time, not a copy; clone it to get a stable snapshot.
     */
    Qos getQos() {
        return _qos;
    }

    private Listener _listener;
    private Qos _qos;
}
