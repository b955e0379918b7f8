/*
 * Plays an RTMP stream. Every native call is posted to the MainLoop handler, so connect, toggles
 * and disconnect run in call order on one thread. Events come back through Delegate, which
 * forwards them while a listener is set and starts or stops a 100 ms QoS poll.
 */
package sdk.miraeye.net;

import android.net.Uri;

class RtmpPlaySession extends PlaySession {
    RtmpPlaySession(Uri uri, int bufferTime, Listener listener) throws IllegalArgumentException {
        final String url = uri.toString();
        final String app = uri.getPathSegments().get(0);
        String streamName = null;
        if(uri.getPathSegments().size() > 1) {
            streamName = uri.getPathSegments().get(1);
        } else {
            streamName = new String();
        }
        final String stream = streamName;
        String tokenString = uri.getQueryParameter("token");
        if(tokenString == null) {
            tokenString = new String();
        }
        final String token = tokenString;
        _connection = new JNIRtmpConnection(new Delegate());
        _listener = listener;
        MainLoop.myHandler().post(new Runnable() {
            @Override
            public void run() {
                // getBytes uses the platform default charset; bufferTime is passed as given.
                _connection.play(url.getBytes(), app.getBytes(), stream.getBytes(), token.getBytes(), bufferTime);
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
     * Clearing _listener first drops callbacks that arrive before the disconnect runs on the loop
     * thread; the pending QoS query is then cancelled there too.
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
     * Reads the connection's shared Qos at once, off the loop thread; before the first poll its
     * fields and timestamp are 0.
     */
    public Qos getQos() {
        return _connection.getQos();
    }

    /**
     * Re-posts itself, so queries repeat every 100 ms on the main loop thread from the first
     * onConnected until close or onClose.
     */
    private class QosQuery implements Runnable {
        @Override
        public void run() {
            _connection.queryQos();
            MainLoop.myHandler().postDelayed(this, 100);
        }
    }

    private class Delegate implements JNIRtmpConnection.Listener {
        @Override
        public void onAudio(long timestamp, byte[] packet, JNIRtmpConnection connection) {
            if(_listener != null) {
                _listener.onAudio(timestamp, packet, RtmpPlaySession.this);
            }
        }

        @Override
        public void onVideo(long timestamp, byte[] packet, JNIRtmpConnection connection) {
            if(_listener != null) {
                _listener.onVideo(timestamp, packet, RtmpPlaySession.this);
            }
        }

        @Override
        public void onConnected(JNIRtmpConnection connection) {
            if(_listener != null) {
                _listener.onConnected(RtmpPlaySession.this);
            }
            // Polling starts even when the listener has already been cleared.
            MainLoop.myHandler().postDelayed(_qosQuery, 100);
        }

        @Override
        public void onClose(JNIRtmpConnection connection) {
            MainLoop.myHandler().removeCallbacks(_qosQuery);
            if(_listener != null) {
                _listener.onClose(RtmpPlaySession.this);
            }
        }
    }

    private JNIRtmpConnection _connection;
    private Listener _listener;
    /**
     * A single instance, so removeCallbacks in close and onClose finds the pending post.
     */
    private QosQuery _qosQuery = new QosQuery();
}
