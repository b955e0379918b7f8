/*
 * Plays a Soup stream. Host, port and token come from the uri, native calls are posted to the
 * MainLoop handler in call order, and Delegate forwards events while a listener is set. No QoS is
 * gathered.
 */
package sdk.miraeye.net;

import android.net.Uri;

class SoupPlaySession extends PlaySession {
    /**
     * A missing host or token throws IllegalArgumentException before anything is posted. getPort
     * gives -1 for a uri with no port, which becomes (short) -1; a port above 32767 keeps its 16
     * bits but turns negative, so 40000 becomes -25536.
     */
    SoupPlaySession(Uri uri, int bufferTime, Listener listener) throws IllegalArgumentException {
        final String ip = uri.getHost();
        final short port = (short) uri.getPort();
        final String token = uri.getQueryParameter("token");
        if(ip == null || token == null) {
            throw new IllegalArgumentException();
        }
        _connection = new JNISoupConnection(new Delegate());
        _listener = listener;
        MainLoop.myHandler().post(new Runnable() {
            @Override
            public void run() {
                // ip and token are sent as bytes in the platform default charset; bufferTime is
                // passed unchanged.
                _connection.play(ip.getBytes(), port, token.getBytes(), bufferTime);
            }
        });
    }

    public void enableAudio(final boolean enable) {
        MainLoop.myHandler().post(new Runnable() {
            @Override
            public void run() {
                _connection.enableAudio(enable);
            }
        });
    }

    public void enableVideo(final boolean enable) {
        MainLoop.myHandler().post(new Runnable() {
            @Override
            public void run() {
                _connection.enableVideo(enable);
            }
        });
    }

    /**
     * Clearing _listener first stops later callbacks from reaching the caller; the disconnect runs
     * afterwards on the loop thread.
     */
    public void close() {
        _listener = null;
        MainLoop.myHandler().post(new Runnable() {
            @Override
            public void run() {
                _connection.disconnect();
            }
        });
    }

    /**
     * Always returns null here, so code calling PlaySession.getQos must handle null.
     */
    public Qos getQos() {
        return null;
    }

    private class Delegate implements JNISoupConnection.Listener {
        @Override
        public void onAudio(long timestamp, byte[] packet, JNISoupConnection connection) {
            if(_listener != null) {
                _listener.onAudio(timestamp, packet, SoupPlaySession.this);
            }
        }

        @Override
        public void onVideo(long timestamp, byte[] packet, JNISoupConnection connection) {
            if(_listener != null) {
                _listener.onVideo(timestamp, packet, SoupPlaySession.this);
            }
        }

        @Override
        public void onConnected(JNISoupConnection connection) {
            if(_listener != null) {
                _listener.onConnected(SoupPlaySession.this);
            }
        }

        @Override
        public void onClose(JNISoupConnection connection) {
            if(_listener != null) {
                _listener.onClose(SoupPlaySession.this);
            }
        }
    }

    private JNISoupConnection _connection;
    private Listener _listener;
}
