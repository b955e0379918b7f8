/*
 * Fixes the encoder life cycle that the tests drive: prepare with a MediaFormat, write frames laid
 * out as colorFormat says with times in ms, flush, then release, while getLog reports what the
 * encoder noted.
 */
package sdk.miraeye.codec;

import android.media.MediaFormat;

import java.io.IOException;

/**
 * Base of the encoders: prepare with a MediaFormat, write raw frames with their time in ms, and
 * the encoded output goes to a DataSink.
 */
public abstract class MediaEncoder {

	/**
	 * Notes about the input that an encoder adds to its own log.
	 */
	protected Logger _analyzer = new Logger("analyzer");

	/**
	 * An H.264 encoder of I420 frames for the sink.
	 */
	public static MediaEncoder createVideoEncoder(DataSink sink) {
		// The only factory here; the returned encoder passes its config and frames to sink, as
		// EncoderTest observes.
		return new AvVideoEncoder(sink);
	}

	public abstract void prepare(MediaFormat format) throws IOException;
	public abstract int colorFormat();
	public abstract void write(long time, byte[] rawdata);
	public abstract void flush();
	public abstract void release();
	public abstract String getLog();

}
