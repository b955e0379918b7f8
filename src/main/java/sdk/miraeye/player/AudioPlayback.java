/*
 * Decodes audio frames with a media codec and plays the PCM through an audio track. All codec and
 * track work runs on its own handler thread. Each render call queues one frame. feed pushes the
 * tag body into the codec and drains any output. It creates the track on the first format change
 * and writes samples only when the synchronizer allows. The track's periodic position callbacks
 * report an estimated play position back to the synchronizer.
 */
package sdk.miraeye.player;

import android.media.AudioTrack;
import android.media.MediaCodec;
import android.os.Handler;
import android.os.HandlerThread;

import java.nio.ByteBuffer;

class AudioPlayback implements AudioTrack.OnPlaybackPositionUpdateListener {
	private ByteBuffer[] _inputs;
	private ByteBuffer[] _outputs;
	/**
	 * Counts the bytes written to the track. Together with the track's head position, it gives how
	 * much audio is still queued.
	 */
	private long _bytesTotal = 0;
	private long _lastTimestamp = 0; // us
	private long _bufferLength = 0;
	private double _speed = 1.0;
	private AudioTrack _track;
	private MediaCodec _codec;
	private PlaybackSynchronizer _synchronizer;
	private Handler _handler;
	private HandlerThread _thread;

	public AudioPlayback(PlaybackSynchronizer synchronizer, byte[] audioSpecific) {
		_synchronizer = synchronizer;
		_codec = MediaUtils.createAudioDecoder(audioSpecific);

		if (_codec != null) {
			_inputs = _codec.getInputBuffers();
			_outputs = _codec.getOutputBuffers();
		}

		_thread = new HandlerThread(getClass().getSimpleName());
		_thread.start();
		_handler = new Handler(_thread.getLooper());
	}

	public long getBufferLength() {
		return _bufferLength;
	}

	/**
	 * Posted at the front so the rate change applies before frames already queued. For example,
	 * 44100 Hz at speed 1.25 sets a playback rate of 55125.
	 */
	public void speedup(final double speed) {
		_handler.postAtFrontOfQueue(new Runnable() {
			@Override
			public void run() {
				if (_track != null && _speed != speed) {
					_speed = speed;
					_track.setPlaybackRate((int)(_track.getSampleRate() * _speed));
				}
			}
		});
	}

	public void render(final MediaFrame frame) {
		_handler.post(new Runnable() {
			@Override
			public void run() {
				if (_codec != null) {
					ByteBuffer in = ByteBuffer.wrap(frame.getPayload());
					AudioTag tag = new AudioTag();

					try {
						tag.unpack(in);
						feed(frame.getTimestamp(), tag.getBody(), tag.getBody().length);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	public void dispose() {
		// Posted at the front so resources are released before pending frames run. quit lets this
		// task finish and drops whatever is queued after it.
		_handler.postAtFrontOfQueue(new Runnable() {
			@Override
			public void run() {
				_thread.quit();

				if (_codec != null) {
					_codec.release();
					_codec = null;
				}

				if (_track != null) {
					_track.release();
					_track = null;
				}

				_inputs = null;
				_outputs = null;
			}
		});

		_thread.interrupt();
	}

	@Override
	public void onMarkerReached(AudioTrack track) {
	}

	@Override
	public void onPeriodicNotification(AudioTrack track) {
		long frameTotal = track.getPlaybackHeadPosition();
		// For 16-bit PCM the encoding constant is 2, which equals bytes per sample, so the
		// quotient counts frames. For example, 2 channels and 400000 bytes give 100000 frames.
		// With the head at 91180 and a rate of 44100 Hz, 8820 frames remain, which is 200000 us.
		long lengthTotal = _bytesTotal / (track.getAudioFormat() * track.getChannelCount());
		long frameLeft = lengthTotal - frameTotal;
		long timeLeft = (frameLeft * 1000000) / track.getSampleRate();
		long serverTime = _lastTimestamp * 1000 - timeLeft;

		_synchronizer.onAudioSynchronize(serverTime);
	}

	private void feed(long timestamp, byte[] bytes, int limit) throws InterruptedException {
		// Waits up to 1000 us for an input buffer. If none frees up, this frame is not queued, but
		// output is still drained.
		int index = _codec.dequeueInputBuffer(1000);

		if (index >= 0) {
			_inputs[index].clear();
			_inputs[index].put(bytes, 0, limit);
			// The second clear resets the position to 0. The codec takes the data by the offset
			// and size passed to queueInputBuffer.
			_inputs[index].clear();

			_codec.queueInputBuffer(index, 0, limit, timestamp, 0);
		}

		for (;;) {
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			index = _codec.dequeueOutputBuffer(info, 1000);

			if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
				break;
			}
			else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				_outputs = _codec.getOutputBuffers();
				continue;
			}
			else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				// The track is built only once, from the first output format. It is notified about
				// once per sample-rate's worth of frames.
				if (_track == null) {
					_track = MediaUtils.createAudioTrack(_codec.getOutputFormat());
					_bufferLength = MediaUtils.calculateBufferTime(_track);

					_track.setPositionNotificationPeriod(_track.getSampleRate());
					_track.setPlaybackPositionUpdateListener(this);
					_track.play();
				}

				continue;
			}
			else if (index < 0)
				break;

			if (_track != null &&
					_synchronizer.beforeAudioRender(info.presentationTimeUs, this)) {
				byte[] audioData = new byte[info.size];
				_outputs[index].get(audioData);

				_bytesTotal += info.size;
				_lastTimestamp = info.presentationTimeUs;

				_track.write(audioData, 0, audioData.length);
			}

			// Every dequeued output buffer is released, even when it was not written, so the codec
			// gets its buffers back.
			_outputs[index].clear();
			_codec.releaseOutputBuffer(index, false);
		}

		_synchronizer.afterAudioRender(timestamp, this);
	}
}
