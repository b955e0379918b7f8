/*
 * Declares the native converter methods that ImageTransform drives, loading the miraeyej library
 * when the class is first initialized. Java code here never reads or writes context; only the
 * native side can use it.
 */
package sdk.miraeye.yuv;

/* package */ class JNIImageTransform {
    static {
        System.loadLibrary("miraeyej");
    }

    private long context;

    native boolean create();
    native boolean release();

    native void setInputFormat(int format);
    native void setOutputFormat(int format);
    native void setSize(int width, int height);
    native void setCrop(int left, int top, int width, int height);
    native void setRotation(int rotation);
    native void setMirror(boolean flip);
    native void setScale(int width, int height, int mode);

    native int getInputBytes();
    native int getOutputBytes();
    native int getCacheBytes();
    native int transform(byte[] input, byte[] output, byte[] cache);
}
