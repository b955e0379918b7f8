/*
 * Declares the native record calls behind DecoderConfigurationRecord; the static block loads
 * miraeyej on first use, and a missing library fails there with UnsatisfiedLinkError.
 */
package sdk.miraeye.avc;

class JNIDecoderConfigurationRecord {

	static {
		System.loadLibrary("miraeyej");
	}

	/**
	 * Private and never read or written by Java code, so only the JNI methods can reach it.
	 */
	private long context;
	
	native boolean create();
	native boolean release();
	
	native int getConfigurationVersion();
	native void setConfigurationVersion(int version);
	
	native int getProfileIndicator();
	native void setProfileIndicator(int profileIndicator);
	
	native int getProfileCompatibility();
	native void setProfileCompatibility(int profileCompatibility);
	
	native int getLevelIndicator();
	native void setLevelIndicator(int levelIndicator);
	
	native int getLengthSize();
	native void setLengthSize(int lengthSize);
	
	native int getSPSCount();
	native int getPPSCount();
	
	native byte[] getSPS(int index);
	native byte[] getPPS(int index);
	
	native void putSPS(byte[] sps);
	native void putPPS(byte[] pps);
	
	native void clearSPS();
	native void clearPPS();
	
	native byte[] encode();
	native int decode(byte[] encoding);
	
}
