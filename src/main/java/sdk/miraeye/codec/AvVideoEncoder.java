/*
 * Encodes raw video frames on a dedicated thread. write drops frames that the FrameController
 * rejects and queues the rest, blocking while 100 are waiting. prepare configures the native
 * encoder from the MediaFormat, logs device details and starts the thread. run sends the codec
 * config once with flag 18, then sends each encoded frame with flag 16, adding 1 for key frames.
 * release ends the thread before the native encoder is freed.
 */
package sdk.miraeye.codec;

import android.media.MediaFormat;
import android.os.Build;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

class AvVideoEncoder extends MediaEncoder implements Runnable {
	
	/**
	 * poll reads this as microseconds, so the thread wakes every 10 ms to recheck _running.
	 */
	private static final int WAIT_TIME = 10 * 1000;
	
	private static final int DEFAULT_BITRATE = 500 * 1024;
	private static final int DEFAULT_FRAME_RATE = 20;
	/**
	 * Counted in frames: 40 frames is two seconds at the default 20 fps.
	 */
	private static final int DEFAULT_KEYFRAME_INTERVAL = 2 * DEFAULT_FRAME_RATE;
	
	private JNIAvVideoEncoder _encoder;
	private BlockingQueue<MediaData> _dataQueue;
	private boolean _running = true;
	private Thread _thread;
	private byte[] _output;
	private DataSink _sink;
	private MediaFormat _format;
	private FrameController _frameController;
	private boolean _isFirstFrame = true;
	
	private Logger _logger = null;

	AvVideoEncoder(DataSink sink) {
		_sink = sink;
		// Initial output buffer; run replaces it with whatever array the encoder returns, so a
		// larger result is kept and reused.
		_output = new byte[1024];
		_dataQueue = new LinkedBlockingQueue<MediaData>(100);
		_encoder = new JNIAvVideoEncoder();
		_encoder.create();
		_logger = new Logger("av_video");
	}
	
	@Override
	public void prepare(MediaFormat format) throws IOException {
		_format = format;
		_encoder.setDimension(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT));
		int bitrate = DEFAULT_BITRATE;
		if (format.containsKey(MediaFormat.KEY_BIT_RATE)) {
			bitrate = format.getInteger(MediaFormat.KEY_BIT_RATE);
		}
		int framerate = DEFAULT_FRAME_RATE;
		if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
			framerate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
		}
		
		int keyframeInterval = DEFAULT_KEYFRAME_INTERVAL;
		if (format.containsKey(MediaFormat.KEY_I_FRAME_INTERVAL)) {
			// The format gives seconds, converted to frames here: 30 fps with an interval of 2
			// gives 60.
			keyframeInterval = framerate * format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL);
		}
		
		_frameController = new FrameController(framerate);
		
		_encoder.setBitrate(bitrate);
		_encoder.setFrameRate(framerate, 1);
		_encoder.setKeyFrameInterval(keyframeInterval);

		_logger.log("sdk ver", Integer.toString(Build.VERSION.SDK_INT));
		_logger.log("manufacturer", Build.MANUFACTURER);
		_logger.log("model", Build.MODEL);
		_logger.log("analyzer",_analyzer.getLog());

		if (!_encoder.prepare()) {
			throw new IOException();
		}
		_thread = new Thread(this, "AvVideoEncoder");
		_thread.start();
	}

	@Override
	public int colorFormat() {
		return 0;
	}

	@Override
	public void write(long time, byte[] rawdata) {
		// Before prepare there is no controller, so every frame is queued.
		if (_frameController != null && !_frameController.passable()) {
			return;
		}
		try {
			_dataQueue.put(new MediaData(time, rawdata));
		} catch (InterruptedException e) {
			;
		}
	}

	@Override
	public void flush() {
	}

	@Override
	public void release() {
		if (_thread != null) {
			_running = false;
			_dataQueue.clear();
			_thread.interrupt();
			try {
				_thread.join();
			} catch (InterruptedException e) {
				;
			}
		}
		if (_encoder != null) {
			_encoder.release();
			_encoder = null;
		}
	}

	@Override
	public String getLog(){
		return _logger.getLog();
	}
	
	@Override
	public void finalize() throws Throwable {
		release();
		super.finalize();
	}

	@Override
	public void run() {

		long[] ptsList = new long[1];
		boolean[] isKeyFrameList = new boolean[1];
		int[] sizeList = new int[1];

		while (_running) {
			try {

				MediaData data = _dataQueue.poll(WAIT_TIME, TimeUnit.MICROSECONDS);

				// 最初にCodecConfigを送信する
				if (_isFirstFrame) {

					_isFirstFrame = false;

					// 18: 映像データ(16) | CodecConfig(2)
					_sink.write(
							_format,
							18,
							0,
							_encoder.getCodecConfig());
				}

				// The config is sent on the first pass even when the poll timed out without a
				// frame.
				if (data == null) {
					continue;
				}

				byte[] out = _encoder.encode(
						data.getData(), data.getTime(), _output, sizeList, ptsList, isKeyFrameList);

				// Nothing is sent when the encoder returns no bytes for this input.
				if (out == null || out.length == 0) {
					continue;
				}

				// sizeList[0] holds the valid byte count, so the copy below trims the reused
				// buffer before the bytes go to the sink.
				_output = out;

				// 16: 映像データ
				int flag = 16;

				if (isKeyFrameList[0]) {
					// 1: キーフレーム
					flag |= 1;
				}

				// 実送信.
				_sink.write(_format, flag, ptsList[0], Arrays.copyOf(_output, sizeList[0]));

			} catch (InterruptedException e) {
				// An interrupt from release ends the wait in poll; the loop then sees _running
				// false and exits.
				;
			}
		}
	}

}
