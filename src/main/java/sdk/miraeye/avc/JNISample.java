/*
 * Declares the native sample calls behind Sample and loads miraeyej on class initialization;
 * create takes the length size, and context is reachable only from JNI code.
 */
package sdk.miraeye.avc;

class JNISample {

	static {
		System.loadLibrary("miraeyej");
	}

	private long context;
	
	native boolean create(int lengthSize);
	native boolean release();
	
	native int count();
	native void clear();
	
	native void put(byte[] nalu);
	native byte[] get(int index);
	
	native byte[] encode();
	native int decode(byte[] encoding);
	
}
