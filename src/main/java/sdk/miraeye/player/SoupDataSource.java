/*
 * Feeds ExoPlayer an FLV byte stream built from a PlaySession's audio and video callbacks. The
 * queue starts with an FLV header, and each callback appends a tag header, the payload and the
 * trailing tag size, which read drains chunk by chunk. Until ExoPlayer reports STATE_READY, fully
 * read chunks are cached, and the next open puts them back at the front so the stream replays from
 * its start. The session closes on release, playback end, player error or its own close.
 */
package sdk.miraeye.player;

import com.google.android.exoplayer.C;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;

import java.io.IOException;
import java.util.LinkedList;

import sdk.miraeye.flv.Header;
import sdk.miraeye.flv.TagHeader;
import sdk.miraeye.net.PlaySession;

public class SoupDataSource implements DataSource {

	private static int DEFAULT_BUFFER_TIME = 1000;

	private LinkedList<byte[]> _dataCache = new LinkedList<byte[]>();
	private LinkedList<byte[]> _dataQueue = new LinkedList<byte[]>();
	private boolean _opened = false;
	private boolean _ready = false;
	private int _offset = 0;
	private long _startTime = -1;
	private int _bufferTime;
	private int _protocol;
	private PlaySession _session = null;

	public SoupDataSource(int protocol, ExoPlayer player) {
		this(protocol, player, DEFAULT_BUFFER_TIME);
	}

	public SoupDataSource(int protocol, ExoPlayer player, int bufferTime) {
		_protocol = protocol;
		player.addListener(new ExoDelegate());
		_dataQueue.add(new Header().encode());
		_bufferTime = bufferTime;
	}

	public void release() {
		closePlayer();
	}

	/**
	 * Only the first call creates the session. Every call rewinds by requeueing cached chunks and
	 * resetting the chunk offset, and reports an unbounded length.
	 */
	public long open(DataSpec dataSpec) throws IOException {
		synchronized (this) {
			if (!_opened) {
				if (_session != null) {
					throw new IOException();
				}

				_session = PlaySession.create(_protocol, dataSpec.uri,
						_bufferTime, new SoupDelegate());
				_opened = true;
			}

			_dataQueue.addAll(0, _dataCache);
			_dataCache.clear();
			_offset = 0;
		}

		return C.LENGTH_UNBOUNDED;
	}

	public void close() throws IOException {
	}

	/**
	 * Returns -1 once the session is closed and 0 when nothing is queued, without blocking. With
	 * readLength 10 and queued chunks of 6 and 8 bytes, it copies all 6, then 4 of the second,
	 * leaving _offset at 4.
	 */
	public int read(byte[] buffer, int offset, int readLength)
			throws IOException {
		int readed = 0;

		synchronized (this) {
			if (_session == null) {
				return -1;
			}

			while (readed < readLength && !_dataQueue.isEmpty()) {
				byte[] data = _dataQueue.element();
				int read = Math.min(readLength - readed, data.length - _offset);

				System.arraycopy(data, _offset, buffer, offset + readed, read);

				readed += read;
				_offset += read;

				if (_offset == data.length) {
					_offset = 0;

					if (!_ready) {
						_dataCache.add(data);
					}

					_dataQueue.remove();
				}
			}

			return readed;
		}
	}

	private class SoupDelegate implements PlaySession.Listener {

		@Override
		public void onAudio(long timestamp, byte[] data, PlaySession session) {
			// FLV tag type 8 is audio and 9 is video.
			onPlayerData(8, timestamp, data);
		}

		@Override
		public void onConnected(PlaySession session) {
		}

		@Override
		public void onVideo(long timestamp, byte[] data, PlaySession session) {
			onPlayerData(9, timestamp, data);
		}

		@Override
		public void onClose(PlaySession session) {
			onPlayerClose();
		}

	}

	private class ExoDelegate implements ExoPlayer.Listener {

		public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
			if (playbackState == ExoPlayer.STATE_ENDED) {
				closePlayer();
			} else if (playbackState == ExoPlayer.STATE_READY) {
				synchronized (SoupDataSource.this) {
					_ready = true;
					_dataCache.clear();
				}
			}
		}

		public void onPlayerError(ExoPlaybackException error) {
			closePlayer();
		}

		public void onPlayWhenReadyCommitted() {
		}
	}

	private void onPlayerData(int type, long timestamp, byte[] data) {
		synchronized (this) {
			// The first timestamp, or the next one if the first was 0, becomes the origin, and
			// earlier ones are clamped to it. A start of 1000 followed by 1040 and 990 gives tag
			// times 0, 40 and 0.
			if (_startTime == -1 || _startTime == 0) {
				_startTime = timestamp;
			}

			if (timestamp < _startTime) {
				timestamp = _startTime;
			}

			TagHeader header = new TagHeader(type, timestamp - _startTime,
					data.length);

			_dataQueue.add(header.encode());
			_dataQueue.add(data);
			_dataQueue.add(header.encodeTagSize());
		}
	}

	private void onPlayerClose() {
		closePlayer();
	}

	private void closePlayer() {
		synchronized (this) {
			if (_session != null) {
				_session.close();
				_session = null;
			}
		}
	}
}
