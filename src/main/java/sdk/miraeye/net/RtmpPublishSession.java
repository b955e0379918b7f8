/*
 * Publishes to an RTMP server: native calls go through the MainLoop handler in call order,
 * Delegate turns connect and close into Listener calls and runs the 100 ms QoS poll, and incoming
 * media is ignored.
 */
package sdk.miraeye.net;

import android.net.Uri;

class RtmpPublishSession extends PublishSession {
    /**
     * The server is the whole uri string and the app is the first path segment; no stream name is
     * sent. A uri without a token query parameter throws IllegalArgumentException before any
     * connection object exists.
     */
    public RtmpPublishSession(Uri uri, Listener listener) throws IllegalArgumentException {
        final String url = uri.toString();
        final String app = uri.getPathSegments().get(0);
        String tokenString = uri.getQueryParameter("token");
        if(tokenString == null) {
            throw new IllegalArgumentException();
        }
        final String token = tokenString;
        _connection = new JNIRtmpConnection(new Delegate());
        _listener = listener;
        MainLoop.myHandler().post(new Runnable() {
            @Override
            public void run() {
                _connection.publish(url.getBytes(), app.getBytes(), token.getBytes());
            }
        });
    }

    /**
     * packet is read when the posted task runs, so changing it before then changes what is sent;
     * timestamp and lifetime reach the native send unchanged.
     */
    public void sendAudio(final long timestamp, final byte[] packet, final long lifetime) {
        MainLoop.myHandler().post(new Runnable() {
            @Override
            public void run() {
                _connection.sendAudio(timestamp, packet, lifetime);
            }
        });
    }

    public void sendVideo(final long timestamp, final byte[] packet, final long lifetime) {
        MainLoop.myHandler().post(new Runnable() {
            @Override
            public void run() {
                _connection.sendVideo(timestamp, packet, lifetime);
            }
        });
    }

    /**
     * Clearing _listener first means callbacks that run after this find no listener; the
     * disconnect and the QoS cancel then run on the loop thread.
     */
    public void close() {
        _listener = null;
        MainLoop.myHandler().post(new Runnable() {
            @Override
            public void run() {
                _connection.disconnect();
                MainLoop.myHandler().removeCallbacks(_qosQuery);
            }
        });
    }

    /**
     * Returns the connection's shared Qos, read without going through the loop thread.
     */
    public Qos getQos() {
        return _connection.getQos();
    }

    /**
     * Repeats every 100 ms on the main loop thread from the first onConnected until close or
     * onClose.
     */
    private class QosQuery implements Runnable {
        @Override
        public void run() {
            _connection.queryQos();
            MainLoop.myHandler().postDelayed(this, 100);
        }
    }

    private class Delegate implements JNIRtmpConnection.Listener {
        /**
         * Media from the connection is dropped here.
         */
        @Override
        public void onAudio(long timestamp, byte[] packet, JNIRtmpConnection connection) {

        }

        @Override
        public void onVideo(long timestamp, byte[] packet, JNIRtmpConnection connection) {

        }

        @Override
        public void onConnected(JNIRtmpConnection connection) {
            if(_listener != null) {
                _listener.onConnected(RtmpPublishSession.this);
            }
            MainLoop.myHandler().postDelayed(_qosQuery, 100);
        }

        @Override
        public void onClose(JNIRtmpConnection connection) {
            MainLoop.myHandler().removeCallbacks(_qosQuery);
            if(_listener != null) {
                _listener.onClose(RtmpPublishSession.this);
            }
        }
    }

    private JNIRtmpConnection _connection;
    private Listener _listener;
    private QosQuery _qosQuery = new QosQuery();
}
