// Stand-in for the Soup relay server, which can't be had: a small relay that speaks the SDK's Soup
// protocol (its frames are described in src/main/jni/soup.c). Plain sockets, a thread a client.
package soup;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Takes publishers and players by token, relays each publisher's audio and video to the players
 * of its token as their enable flags ask, and closes those players when the publisher leaves. A
 * second publisher of a token, or an empty token, is refused.
 */
public class SoupRelayServer implements Closeable {

	private static final int PUBLISH = 1, PLAY = 2, ACCEPT = 3, REFUSE = 4, AUDIO = 5, VIDEO = 6, ENABLE = 7;

	private final ServerSocket _server;
	private final Map<String, Client> _publishers = new HashMap<>();
	private final Map<String, List<Client>> _players = new HashMap<>();

	/** Listens on the loopback port; 0 takes a free one. */
	public SoupRelayServer(int port) throws IOException {
		_server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(this::accept, "SoupRelayServer");
		thread.setDaemon(true);
		thread.start();
	}

	public int getPort() {
		return _server.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		_server.close();
	}

	private void accept() {
		try {
			while (true) {
				Socket socket = _server.accept();
				Thread thread = new Thread(() -> new Client(socket).serve(), "SoupClient");
				thread.setDaemon(true);
				thread.start();
			}
		} catch (IOException closed) {
		}
	}

	private class Client {
		private final Socket _socket;
		private boolean _audio = true;
		private boolean _video = true;

		Client(Socket socket) {
			_socket = socket;
		}

		synchronized void send(int type, byte[] payload) {
			try {
				DataOutputStream out = new DataOutputStream(_socket.getOutputStream());
				out.writeByte(type);
				out.writeInt(payload.length);
				out.write(payload);
				out.flush();
			} catch (IOException e) {
				closeQuietly();
			}
		}

		void closeQuietly() {
			try {
				_socket.close();
			} catch (IOException e) {
			}
		}

		void serve() {
			String token = null;
			boolean publisher = false;
			try {
				DataInputStream in = new DataInputStream(_socket.getInputStream());
				int type = in.readUnsignedByte();
				byte[] payload = new byte[in.readInt()];
				in.readFully(payload);
				publisher = type == PUBLISH;
				int skip = type == PLAY ? 4 : 0;
				token = new String(payload, skip, Math.max(0, payload.length - skip), "UTF-8");
				if (!register(type, token)) {
					token = null;
					send(REFUSE, new byte[0]);
					return;
				}
				send(ACCEPT, new byte[0]);
				while (true) {
					type = in.readUnsignedByte();
					payload = new byte[in.readInt()];
					in.readFully(payload);
					if (publisher && (type == AUDIO || type == VIDEO)) {
						relay(token, type, payload);
					} else if (!publisher && type == ENABLE && payload.length == 2) {
						_audio = payload[0] != 0;
						_video = payload[1] != 0;
					}
				}
			} catch (IOException left) {
			} finally {
				if (token != null) {
					unregister(publisher, token);
				}
				closeQuietly();
			}
		}

		private boolean register(int type, String token) {
			synchronized (SoupRelayServer.this) {
				if (token.isEmpty() || (type != PUBLISH && type != PLAY)
						|| (type == PUBLISH && _publishers.containsKey(token))) {
					return false;
				}
				if (type == PUBLISH) {
					_publishers.put(token, this);
				} else {
					_players.computeIfAbsent(token, key -> new ArrayList<>()).add(this);
				}
				return true;
			}
		}

		private void unregister(boolean publisher, String token) {
			List<Client> players;
			synchronized (SoupRelayServer.this) {
				if (!publisher) {
					_players.getOrDefault(token, new ArrayList<>()).remove(this);
					return;
				}
				_publishers.remove(token);
				players = _players.remove(token);
			}
			if (players != null) {
				for (Client player : players) {
					player.closeQuietly();
				}
			}
		}

		private void relay(String token, int type, byte[] payload) {
			List<Client> players;
			synchronized (SoupRelayServer.this) {
				players = new ArrayList<>(_players.getOrDefault(token, new ArrayList<>()));
			}
			for (Client player : players) {
				if (type == AUDIO ? player._audio : player._video) {
					player.send(type, payload);
				}
			}
		}
	}

	/** Runs the relay alone on the port that the first argument names. */
	public static void main(String[] args) throws Exception {
		SoupRelayServer server = new SoupRelayServer(Integer.parseInt(args[0]));
		System.out.println("Soup relay server on 127.0.0.1:" + server.getPort());
		Thread.currentThread().join();
	}

}
