/*
 * Declares the native calls of an AAC encoder; every method body comes from the library loaded in
 * the static block.
 */
package sdk.miraeye.codec;

/**
 * AAC-LC encoder of 16-bit mono PCM. The static block loads the native library once.
 */
class JNIAvAudioEncoder {

	static {
		System.loadLibrary("miraeyej");
	}

	/**
	 * Not read or written from Java; it exists for the native methods.
	 */
	private long context;

	native boolean create(int bitrate, int sampleRate);
	native boolean release();

	native byte[] getCodecConfig();
	native byte[] encode(byte[] pcm, long time, long[] ptsOut, byte[] out);

}
