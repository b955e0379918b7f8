/*
 * Encodes raw audio on its own thread. write queues time-stamped buffers, and the thread that
 * prepare starts takes them one at a time, feeds them to the native encoder and passes each
 * finished frame to the DataSink with flag 8. Before the first frame it sends the encoder's codec
 * config once with flag 10. release stops the thread before it frees the native encoder.
 */
package sdk.miraeye.codec;

import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

public class AvAudioEncoder extends MediaEncoder implements Runnable {

    private static final String TAG = AvAudioEncoder.class.toString();

    private static final int DEFAULT_SAMPLE_RATE = 44100;
    private static final int DEFAULT_BIT_RATE = 64000;

    private JNIAvAudioEncoder encoder_ = null;

    private boolean running_ = true;
    private DataSink dataSink_;

    private Thread thread_ = null;
    private MediaFormat format_;


    private boolean isFirstFrame_ = true;


    public AvAudioEncoder(DataSink dataSink) {
        dataSink_ = dataSink;
    }

    @Override
    public void prepare(MediaFormat format) throws IOException {

        format_ = format;

        int bitrate = DEFAULT_BIT_RATE;
        int sampling = DEFAULT_SAMPLE_RATE;

        if (format.containsKey("bitrate")) {
            bitrate = format.getInteger("bitrate");
        }

        if (format.containsKey("sample-rate")) {
            sampling = format.getInteger("sample-rate");
        }

        encoder_ = new JNIAvAudioEncoder();

        encoder_.create(bitrate, sampling);

        thread_ = new Thread(this);
        thread_.start();

    }

    @Override
    public int colorFormat() {
        return 0;
    }

    @Override
    public void write(long time, byte[] rawdata) {
        try {
            // The deque is unbounded, so put does not wait for space; the interrupt case is only
            // logged.
            audioDatas_.put(new MediaData(time, rawdata));
        } catch (InterruptedException ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    @Override
    public void flush() {

    }

    @Override
    public void release() {

        if (thread_ != null) {
            // The flag is set first, then the thread is interrupted and joined, so the encoder is
            // freed only after the loop has ended; clearing the queue discards buffers not yet
            // encoded.
            running_ = false;
            audioDatas_.clear();
            thread_.interrupt();
            try {
                thread_.join();
            } catch (InterruptedException e) {

            }
        }

        if (encoder_ != null) {
            encoder_.release();
            encoder_ = null;
        }
    }

    @Override
    public String getLog() {
        return null;
    }

    private BlockingQueue<MediaData> audioDatas_ = new LinkedBlockingDeque<MediaData>();

    @Override
    public void run() {

        while(running_) {

            // poll does not wait, so an empty queue sends the loop straight back to the running
            // check.
            MediaData data = audioDatas_.poll();

            if (data == null) {
                continue;
            }

            long[] pts_out = new long[1];
            byte [] out = new byte[1];

            if (isFirstFrame_) {
                isFirstFrame_ = false;

                // 10: 音声データ(8) | CodecConfig(2)
                dataSink_.write(format_, 10, 0, encoder_.getCodecConfig());
            }

            out = encoder_.encode(data.getData(), data.getTime(), pts_out, out);

            // null means the encoder has no full frame left; each frame it still holds is sent.
            while (out != null) {
                dataSink_.write(format_, 8, pts_out[0], out);
                out = encoder_.encode(new byte[0], data.getTime(), pts_out, out);
            }
        }
    }

    @Override
    public void finalize() throws Throwable {
        // Repeat release calls are harmless: joining a finished thread returns at once, and the
        // nulled encoder is skipped.
        release();
        super.finalize();
    }

}
