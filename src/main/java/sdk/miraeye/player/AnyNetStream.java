/*
 * Plays a network stream. play opens a play session for the configured protocol. The session's
 * callbacks parse each audio and video tag, keep the latest AAC and AVC sequence headers, and pass
 * later frames, each with its header, to the attached video. Listeners are grouped by event class
 * name and are called outside the lock. A session that closes on its own produces a failure event
 * and then the close event.
 */
package sdk.miraeye.player;

import android.net.Uri;

import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import sdk.miraeye.net.PlaySession;

class AnyNetStream extends InternalNetStream {
	private int _protocol;
	private PlaySession _session = null;
	private byte[] _audioSpecific;
	private byte[] _videoSpecific;
	private int _bufferTime = 1500;
	private int _bufferTimeMax = 15000;
	private InternalVideo _video;
	/**
	 * Keyed by fully qualified class name. An event reaches only the listeners registered for its
	 * exact class, not those registered for a superclass.
	 */
	private Map<String, Set<EventListener>> _listeners;

	AnyNetStream(int protocol) {
		_protocol = protocol;
		_listeners = new HashMap<String, Set<EventListener>>();
	}

	@Override
	public int getBufferLength() {
		// Reports the attached video's buffered length, or 0 when no video is attached.
		if (_video != null)
			return (int)_video.getBufferLength();

		return 0;
	}

	@Override
	public int getBufferTime() {
		return _bufferTime;
	}

	@Override
	public void setBufferTime(int bufferTime) {
		_bufferTime = bufferTime;
	}

	@Override
	public int getBufferTimeMax() {
		return _bufferTimeMax;
	}

	@Override
	public void setBufferTimeMax(int bufferTimeMax) {
		_bufferTimeMax = bufferTimeMax;
	}

	@Override
	public int getCurrentFPS() {
		return 0;
	}

	@Override
	public void addEventListener(Class<?> type, EventListener listener) {
		String className = type.getName();

		synchronized (this) {
			Set<EventListener> listeners;

			if (_listeners.get(className) == null) {
				// This is a set, so adding the same listener twice keeps one entry, and that
				// listener is called once per event.
				listeners = new HashSet<EventListener>();
				_listeners.put(className, listeners);
			}
			else
				listeners = _listeners.get(className);

			listeners.add(listener);
		}
	}

	@Override
	public void removeEventListener(Class<?> type, EventListener listener) {
		String className = type.getName();

		synchronized (this) {
			Set<EventListener> listeners = _listeners.get(className);

			if (listeners != null)
				listeners.remove(listener);
		}
	}

	@Override
	public void play(Uri uri) throws InvalidParameterException {
		// The buffer time is read once here; later setBufferTime calls do not reach a running
		// session. A session from an earlier play is closed first.
		if (_session != null)
			_session.close();
		_session = PlaySession.create(_protocol, uri, _bufferTime, new SoupDelegate());
	}

	@Override
	public void send(String handlerName, Object... arguments) {
	}

	@Override
	public void close() {
		synchronized (this) {
			if (_session != null) {
				_session.close();
				_session = null;
			}

			_audioSpecific = null;
			_videoSpecific = null;

			if (_video != null) {
				_video.onStreamClose();
				_video = null;
			}
		}

		// Dispatched after the lock is released, so listener code does not run while the stream's
		// state is locked.
		dispatchEvent(new NetStatusEvent(
				"info", "NetStream.Connect.Close", ""));
	}

	private void dispose() {
		Map<String, Object> info = new HashMap<String, Object>();
		info.put("level", "error");
		info.put("code", "NetStream.Failed");
		info.put("description", "netstream failed");

		// The failure event goes out before close, so listeners see NetStream.Failed and then
		// NetStream.Connect.Close.
		dispatchEvent(new NetStatusEvent(info));
		close();
	}

	@Override
	public void dispatchEvent(Object event) {
		Collection<EventListener> listeners = null;

		synchronized (this) {
			if (_listeners != null)
				listeners = _listeners.get(event.getClass().getName());
			// A copy, so listeners may come and go while the event is dispatched.
			if (listeners != null)
				listeners = new ArrayList<EventListener>(listeners);
		}

		if (listeners != null)
			for (EventListener listener : listeners)
				listener.onEvent(event);
	}

	@Override
	public void setVideo(InternalVideo video) {
		synchronized (this) {
			_video = video;
		}
	}

	private class SoupDelegate implements PlaySession.Listener {
		@Override
		public void onAudio(long timestamp, byte[] data, PlaySession session) {
			AudioTag audioTag = new AudioTag();
			ByteBuffer in = ByteBuffer.wrap(data);

			try {
				audioTag.unpack(in);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (audioTag.getSoundFormat() != AudioTag.FORMAT_AAC)
				return;

			// The sequence header is kept as the whole tag, not just its body, and replaces any
			// earlier header. It is not forwarded itself.
			if (audioTag.getPacketType() == AudioTag.AAC_SEQUENCE_HEADER) {
				_audioSpecific = data;
				return;
			}

			// Frames that arrive before any sequence header are dropped.
			if (_audioSpecific == null || _audioSpecific.length == 0)
				return;

			// The video is read into a local once, so a concurrent setVideo(null) or close cannot
			// clear it between the check and the call.
			InternalVideo video = _video;
			if (video != null)
				video.onAudio(timestamp, data, _audioSpecific);
		}

		@Override
		public void onVideo(long timestamp, byte[] data, PlaySession session) {
			VideoTag videoTag = new VideoTag();
			ByteBuffer in = ByteBuffer.wrap(data);

			try {
				videoTag.unpack(in);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (videoTag.getCodecId() != VideoTag.CODEC_ID_AVC)
				return;

			// As with audio, the AVC sequence header is stored whole, and later frames carry it as
			// their specific data.
			if (videoTag.getPacketType() == VideoTag.AVC_SEQUENCE_HEADER) {
				_videoSpecific = data;
				return;
			}

			if (_videoSpecific == null || _videoSpecific.length == 0)
				return;

			InternalVideo video = _video;
			if (video != null)
				video.onVideo(timestamp, data, _videoSpecific);
		}

		@Override
		public void onConnected(PlaySession session) {
			dispatchEvent(new NetStatusEvent(
					"info", "NetStream.Connect.Success", ""));
		}

		@Override
		public void onClose(PlaySession session) {
			// A session that closes from its side is treated as a failure: dispose reports it and
			// then closes this stream.
			dispose();
		}
	}
}
