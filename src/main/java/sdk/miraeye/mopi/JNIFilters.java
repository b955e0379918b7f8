/*
 * Java face of one native filter chain; the library loads when the class is first initialized,
 * before any native call. create takes the frame size and a list of filter types, and each setter
 * takes a filter index first.
 */
package sdk.miraeye.mopi;

class JNIFilters {
    static {
        System.loadLibrary("miraeyej");
    }

    native boolean create(int width, int height, int[] filters);
    native boolean release();

    native void process(byte[] input, byte[] output);
    native void enqueue(byte[] input);
    native void flush();
    native void dequeue(byte[] output);

    native void setBilateralDistance(int filter, float distance);
    native void setBilateralHorizontal(int filter);
    native void setBilateralVertical(int filter);
    native void setBlendAlphaAlpha(int filter, float alpha);
    native void setBlendAlphaWatermark(int filter, int srcx, int srcy, int width, int height, byte[] src);
    native void setCollagePlacement(int filter, int covers, int row, int column, int index);
    native void setCollageCover(int filter, int index, int format, byte[] src);
    native void setLuminanceBrightness(int filter, float brightness);
    native void setLuminanceContrast(int filter, float contrast);
    native void setBeautifyLevel(int filter, int level);

    /**
     * No Java code reads or writes this field; only the native methods can use it.
     */
    private long context;
}
