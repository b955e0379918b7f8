/*
 * Publishes audio and video over a native connection. The constructor reads the host, port and a
 * token query parameter from the URI. Every connection call, starting with publish, is posted to
 * the main loop's handler, so the connection is driven from that one thread. Connection callbacks
 * reach the caller's listener through the inner delegate until close clears the listener.
 */
package sdk.miraeye.net;

import android.net.Uri;

class SoupPublishSession extends PublishSession {
	private JNISoupConnection _connection;
	private Listener _listener;

	public SoupPublishSession(Uri uri, Listener listener) throws IllegalArgumentException {
		final String ip = uri.getHost();
		final short port = (short)uri.getPort();
		final String token = uri.getQueryParameter("token");

		// A URI with no host or no token query parameter is rejected before any connection is
		// created.
		if (ip == null || token == null)
			throw new IllegalArgumentException();

		_connection = new JNISoupConnection(new Delegate());
		_listener = listener;

		MainLoop.myHandler().post(new Runnable() {
			@Override
			public void run() {
				// Host and token go to the native layer as byte arrays in the platform default
				// charset.
				_connection.publish(ip.getBytes(), port, token.getBytes());
			}
		});
	}

	@Override
	public Qos getQos() {
		return null;
	}

	@Override
	public void sendAudio(final long timestamp, final byte[] data, final long lifetime) {
		// Each packet is posted to the same handler queue, so packets are sent in the order of the
		// calls.
		MainLoop.myHandler().post(new Runnable() {
			@Override
			public void run() {
				_connection.sendAudio(timestamp, data, lifetime);
			}
		});
	}

	@Override
	public void sendVideo(final long timestamp, final byte[] data, final long lifetime) {
		MainLoop.myHandler().post(new Runnable() {
			@Override
			public void run() {
				_connection.sendVideo(timestamp, data, lifetime);
			}
		});
	}

	@Override
	public void close() {
		// The listener is cleared first, so no connected or close callback reaches the caller
		// after close, including one raised by the disconnect.
		_listener = null;

		MainLoop.myHandler().post(new Runnable() {
			@Override
			public void run() {
				_connection.disconnect();
			}});
	}

	private class Delegate implements JNISoupConnection.Listener {
		@Override
		public void onAudio(long timestamp, byte[] packet, JNISoupConnection connection) {}

		@Override
		public void onVideo(long timestamp, byte[] packet, JNISoupConnection connection) {}

		@Override
		public void onConnected(JNISoupConnection connection) {
			if (_listener != null)
				_listener.onConnected(SoupPublishSession.this);
		}

		@Override
		public void onClose(JNISoupConnection connection) {
			if (_listener != null)
				_listener.onClose(SoupPublishSession.this);
		}
	}
}
