/*
 * Wraps a native converter that is set up with input and output color formats, an output size, a
 * crop, rotation, mirroring and scaling, and then run on raw frames held in byte arrays. Each
 * constructor fills in defaults and hands off to the one that takes every setting. That
 * constructor creates the native context and pushes all settings to it once, and no method here
 * changes them later. transform runs the conversion on caller-supplied arrays and reports native
 * failure as IOException; release or finalize frees the native side.
 */
package sdk.miraeye.yuv;

import android.graphics.Point;
import android.graphics.Rect;

import java.io.IOException;

public class ImageTransform {
    public static final int COLOR_FORMAT_I420 = 0x00;
    public static final int COLOR_FORMAT_YV12 = 0x01;
    public static final int COLOR_FORMAT_NV12 = 0x02;
    public static final int COLOR_FORMAT_NV21 = 0x03;
    public static final int COLOR_FORMAT_ARGB = 0x04;
    public static final int COLOR_FORMAT_ABGR = 0x05;
    public static final int COLOR_FORMAT_RGBA = 0x06;
    public static final int COLOR_FORMAT_BGRA = 0x07;

    public static final int ROTATE_0 = 0x00;
    public static final int ROTATE_90 = 0x01;
    public static final int ROTATE_180 = 0x02;
    public static final int ROTATE_270 = 0x03;

    public static final int SCALE_MODE_NONE = 0x00;
    public static final int SCALE_MODE_LINEAR = 0x01;
    public static final int SCALE_MODE_BILINEAR = 0x02;
    public static final int SCALE_MODE_BOX = 0x03;


    /**
     * Created with the object; the constructor calls create on it before any setting.
     */
    private JNIImageTransform _transform = new JNIImageTransform();

    /**
     * Constructors that take no input format use COLOR_FORMAT_YV12.
     */
    public ImageTransform(int outputFormat, Point outputSize){
        this(COLOR_FORMAT_YV12, outputFormat, outputSize);
    }

    public ImageTransform(int outputFormat, Point outputSize, int rotation){
        this(COLOR_FORMAT_YV12, outputFormat, outputSize, rotation);
    }

    public ImageTransform(int outputFormat, Point outputSize, int rotation, boolean flip){
        this(COLOR_FORMAT_YV12, outputFormat, outputSize, rotation, flip);
    }

    public ImageTransform(int outputFormat, Point outputSize, Rect cropRect){
        this(COLOR_FORMAT_YV12, outputFormat, outputSize, cropRect);
    }

    public ImageTransform(int outputFormat, Point outputSize, Rect cropRect, int rotation){
        this(COLOR_FORMAT_YV12, outputFormat, outputSize, cropRect, rotation);
    }

    public ImageTransform(int outputFormat, Point outputSize, Rect cropRect, int rotation, boolean flip){
        this(COLOR_FORMAT_YV12, outputFormat, outputSize, cropRect, rotation, flip);
    }

    public ImageTransform(int outputFormat, Point outputSize, Rect cropRect, int rotation, boolean flip, Point scaleSize, int scaleMode){
        this(COLOR_FORMAT_YV12, outputFormat, outputSize, cropRect, rotation, flip, scaleSize, scaleMode);
    }

    /**
     * With no crop given, the crop is the whole output size at the origin: outputSize 640x480
     * gives Rect(0, 0, 640, 480).
     */
    public ImageTransform(int inputFormat, int outputFormat, Point outputSize){
        this(inputFormat, outputFormat, outputSize, new Rect(0, 0, outputSize.x, outputSize.y), ROTATE_0);
    }

    public ImageTransform(int inputFormat, int outputFormat, Point outputSize, int rotation){
        this(inputFormat, outputFormat, outputSize, new Rect(0, 0, outputSize.x, outputSize.y), rotation);
    }

    public ImageTransform(int inputFormat, int outputFormat, Point outputSize, int rotation, boolean flip){
        this(inputFormat, outputFormat, outputSize, new Rect(0, 0, outputSize.x, outputSize.y), rotation, flip);
    }

    public ImageTransform(int inputFormat, int outputFormat, Point outputSize, Rect cropRect){
        this(inputFormat, outputFormat, outputSize, cropRect, ROTATE_0);
    }

    public ImageTransform(int inputFormat, int outputFormat, Point outputSize, Rect cropRect, int rotation){
        this(inputFormat, outputFormat, outputSize, cropRect, rotation, false);
    }

    public ImageTransform(int inputFormat, int outputFormat, Point outputSize, Rect cropRect, int rotation, boolean flip){
        // Scale size defaults to the crop size with SCALE_MODE_NONE, so a 320x240 crop scales to
        // 320x240.
        this(inputFormat, outputFormat, outputSize, cropRect, rotation, flip, new Point(cropRect.width(), cropRect.height()), SCALE_MODE_NONE);
    }

    public ImageTransform(int inputFormat, int outputFormat, Point outputSize, Rect cropRect, int rotation, boolean flip, Point scaleSize, int scaleMode){
        // create runs first so that the native context exists before the setters below write to
        // it.
        this._transform.create();
        this._transform.setInputFormat(inputFormat);
        this._transform.setOutputFormat(outputFormat);
        this._transform.setSize(outputSize.x, outputSize.y);
        // The native crop takes left, top, width and height, not the Rect's right and bottom
        // edges.
        this._transform.setCrop(cropRect.left, cropRect.top, cropRect.width(), cropRect.height());
        this._transform.setRotation(rotation);
        this._transform.setMirror(flip);
        this._transform.setScale(scaleSize.x, scaleSize.y, scaleMode);
    }

    /**
     * Frees the native side and drops the reference, so finalize does not release it a second
     * time.
     */
    public void release(){
        _transform.release();
        _transform = null;
    }

    public int getInputBytes(){
        return _transform.getInputBytes();
    }

    public int getOutputBytes(){
        return _transform.getOutputBytes();
    }

    public int getCacheBytes(){
        return _transform.getCacheBytes();
    }

    /**
     * Allocates a new output array of getOutputBytes bytes on each call; the overload below lets a
     * caller reuse one.
     */
    public byte[] transform(byte[] input, byte[] cache) throws IOException {
        byte[] output = new byte[getOutputBytes()];
        transform(input, output, cache);

        return output;
    }

    public void transform(byte[] input, byte[] output, byte[] cache) throws IOException {
        // Any nonzero native result becomes an IOException without a message.
        int result = _transform.transform(input, output, cache);
        if(result != 0)
            throw new IOException();
    }

    @Override
    public void finalize() throws Throwable {
        // Skipped when release has already run and set _transform to null.
        if(_transform != null){
            _transform.release();
            _transform = null;
        }
        super.finalize();
    }
}
