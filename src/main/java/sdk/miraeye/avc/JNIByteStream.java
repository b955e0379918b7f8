/*
 * Declares the native byte-stream calls behind ByteStream and loads the miraeyej library when the
 * class is first initialized; no Java code touches context, so only JNI code can reach it.
 */
package sdk.miraeye.avc;

class JNIByteStream {

	static {
		System.loadLibrary("miraeyej");
	}
	
	private long context;
	
	native boolean create();
	native boolean release();
	
	native int count();
	native void clear();
	
	native void put(byte[] nalu, boolean startOfAccessUnit);
	native byte[] pop(boolean[] flags);
	native byte[] peek(boolean[] flags);
	
	native byte[] encode();
	native int decode(byte[] encoding, boolean complete);

}
