/*
 * Declares the stream API a player drives: buffer time settings, frame rate, event listeners,
 * playback from a URI and sending named calls. create returns an AnyNetStream for the given
 * protocol.
 */
package sdk.miraeye.player;

import android.net.Uri;

import java.io.IOException;

public abstract class NetStream {

	public static NetStream create(int protocol) {
		return new AnyNetStream(protocol);
	}

	public abstract int getBufferLength();
	public abstract int getBufferTime();
	public abstract void setBufferTime(int value);
	public abstract int getBufferTimeMax();
	public abstract void setBufferTimeMax(int value);
	public abstract int getCurrentFPS();
	public abstract void addEventListener(Class<?> type, EventListener listener);
	public abstract void removeEventListener(Class<?> type, EventListener listener);
	public abstract void close();
	public abstract void play(Uri uri) throws IOException;
	public abstract void send(String name, Object... args);
}
