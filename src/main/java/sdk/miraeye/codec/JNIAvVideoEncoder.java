/*
 * Declares the native calls of an H.264 encoder, grouped as set-up (create, the setters, prepare),
 * output (getCodecConfig, encode) and release; every method body comes from the library loaded in
 * the static block.
 */
package sdk.miraeye.codec;

/**
 * H.264 encoder of I420 frames. The static block loads the native library once.
 */
class JNIAvVideoEncoder {

	static {
		System.loadLibrary("miraeyej");
	}

	/**
	 * Not read or written from Java; it exists for the native methods.
	 */
	private long context;

	native boolean create();
	native boolean release();

	native void setDimension(int width, int height);
	native void setBitrate(int bitrate);
	native void setFrameRate(int num, int den);
	native void setKeyFrameInterval(int interval);
	native boolean prepare();

	native byte[] getCodecConfig();
	native byte[] encode(byte[] input, long time, byte[] output, int[] size, long[] pts, boolean[] isKeyFrame);

}
