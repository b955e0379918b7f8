/*
 * Decodes a stream of video frames onto a Surface with a MediaCodec decoder, doing all decoder
 * work on its own handler thread. The constructor builds the decoder from codec setup bytes
 * through MediaUtils. render queues each frame, which is unpacked as a VideoTag, held back until a
 * key frame, rewritten from length-prefixed units to start-code form and handed to feed. feed
 * brackets each frame with the synchronizer's before and after calls, and the synchronizer's
 * answer decides whether decoded output is drawn. configure and dispose jump the queue to swap or
 * tear down the decoder between frames.
 */
package sdk.miraeye.player;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Pair;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import sdk.miraeye.avc.NaluType;

/* package */ class VideoPlayback {
    private PlaybackSynchronizer _synchronizer;
    private Surface _surface;
    private MediaFormat _format;
    private MediaCodec _codec;
    private ByteBuffer[] _inputs;
    /**
     * Byte count of each unit's length prefix, taken from the second value readVideoFormat
     * returns; render reads every prefix with it.
     */
    private int _lengthSize = 0;
    private Handler _handler;
    private HandlerThread _thread;
    /**
     * render drops every frame while this is false.
     */
    private boolean _ready = false;
    /**
     * Decoded size, 0 until the decoder first reports an output format in feed.
     */
    private int _videoWidth = 0;
    private int _videoHeight = 0;

    public VideoPlayback(PlaybackSynchronizer synchronizer, Surface surface, byte[] specific) {
        // Create video decoder
        this._synchronizer = synchronizer;
        this._surface = surface;

        // first is the decoder format, second the prefix size kept in _lengthSize.
        Pair<MediaFormat, Integer> pair = MediaUtils.readVideoFormat(specific);

        this._format = pair.first;
        this._lengthSize = pair.second;
        this._codec = MediaUtils.createVideoDecoder(this._format, _surface);

        // createVideoDecoder can return null; buffers are fetched only when a decoder exists, and
        // feed skips frames while _codec is null.
        if (this._codec != null) {
            this._inputs = this._codec.getInputBuffers();
            this._codec.getOutputBuffers();
        }

        // Create handler thread
        _thread = new HandlerThread(getClass().getSimpleName());
        // Every posted runnable runs on this one thread, so decoder calls from render, configure
        // and dispose never overlap.
        _thread.start();
        _handler = new Handler(_thread.getLooper());
    }

    public void configure(final Surface surface) {
        // postAtFrontOfQueue runs the swap before frames already waiting, so those frames go to
        // the new decoder and surface.
        _handler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                _surface = surface;
                // The new decoder waits for a key frame too.
                _ready = false;
                // The old decoder is released before a new one is made for the same format and the
                // new surface.
                if(_codec != null)
                    _codec.release();
                _codec = MediaUtils.createVideoDecoder(_format, _surface);

                if (_codec != null) {
                    _inputs = _codec.getInputBuffers();
                    _codec.getOutputBuffers();
                }
            }
        });
    }
    
    public int getVideoWidth() {
        return _videoWidth;
    }

    public int getVideoHeight() {
        return _videoHeight;
    }

    /**
     * Can be called from any thread; the work is posted and runs later, in arrival order, on the
     * handler thread.
     */
    public void render(final MediaFrame frame) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                ByteBuffer in = ByteBuffer.wrap(frame.getPayload());
                VideoTag vt = new VideoTag();

                try {
                    vt.unpack(in);

                    // Frames are dropped until the first key frame arrives, and again after
                    // configure makes a new decoder. After that every frame is passed on.
                    if (!_ready && vt.getFrameType() == VideoTag.AVC_KEY_FRAME) {
                        _ready = true;
                    }
                    if (!_ready) {
                        return;
                    }

                    in = ByteBuffer.wrap(vt.getBody());
                    // Each unit swaps its length prefix for a 3-byte start code. A unit and its
                    // prefix take 2 bytes or more and grow by 2 bytes at most, so twice the input
                    // size plus slack is enough.
                    ByteBuffer out = ByteBuffer.allocate(in.remaining() * 2 + 10);
                    // This single leading zero plus the first unit's 0 0 1 gives the 4-byte start
                    // code 00 00 00 01; later units get 00 00 01.
                    out.put((byte) 0);

                    while (in.hasRemaining()) {
                        // With a 4-byte prefix, bytes 00 00 00 05 give length 5, and the next 5
                        // bytes are the unit.
                        int length = readInt(in, _lengthSize);
                        // A unit cut short ends the run without feeding anything, so the whole
                        // frame is dropped, not only that unit.
                        if (in.remaining() < length) {
                            return;
                        }
                        byte[] nalu = new byte[length];
                        in.get(nalu);

                        // The low 5 bits of the first byte are the unit type; types above
                        // NaluType.PPS, and NaluType.SEI units, are left out of the output.
                        if ((nalu[0] & 0x1f) <= NaluType.PPS && (nalu[0] & 0x1f) != NaluType.SEI) {
                            out.put((byte) 0).put((byte) 0).put((byte) 1).put(nalu);
                        }
                    }
                    out.flip();
                    // A limit of 1 means only the leading zero is there because every unit was
                    // filtered out, so nothing goes to the decoder.
                    if (out.limit() == 1)
                        return;

                    // out.array() is the whole backing array; the limit passed with it bounds the
                    // bytes that count.
                    feed(frame.getTimestamp(), out.array(), out.limit());
                } catch (Exception e) {
                    // Any exception from a malformed payload is printed and the frame is dropped;
                    // the handler thread keeps running.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The release runs at the front of the queue, and quit inside it stops the looper, so frames
     * still queued are never run.
     */
    public void dispose() {
        _handler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                _thread.quit();
                _surface = null;
                if (_codec != null) {
                    _codec.release();
                    _codec = null;
                }
                _inputs = null;
            }
        });
        // The interrupt is sent at once from the caller's thread, while the release waits for the
        // handler thread to reach it.
        _thread.interrupt();
    }

    /**
     * Runs on the handler thread; both normal return paths call afterVideoRender, so it stays
     * paired with beforeVideoRender.
     */
    private void feed(long timestamp, byte[] data, int length) throws InterruptedException {
        // The answer decides only whether decoded output is drawn; the frame is still decoded
        // either way.
        boolean render = _synchronizer.beforeVideoRender(timestamp, this);

        // With no usable surface or decoder the frame is skipped, but afterVideoRender still
        // balances the call above.
        if (_surface == null || _codec == null || !_surface.isValid()) {
            _synchronizer.afterVideoRender(timestamp, this);
            return;
        }

        // Waits up to 1000 microseconds for a free input buffer; if none comes, this frame's data
        // is dropped, though output is still drained below.
        int index = _codec.dequeueInputBuffer(1000);
        if (index >= 0) {
            _inputs[index].clear();
            _inputs[index].put(data, 0, length);
            // Resets position to 0 after the copy; the decoder finds the data by the offset 0 and
            // size passed to queueInputBuffer.
            _inputs[index].clear();
            _codec.queueInputBuffer(index, 0, length, timestamp, 0);
        }

        // Drains all output that is ready; each dequeue waits up to 1000 microseconds, and the
        // loop ends when nothing is ready or on another negative code.
        while (true) {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            index = _codec.dequeueOutputBuffer(info, 1000);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                break;
            } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                _codec.getOutputBuffers();
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat format = _codec.getOutputFormat();
                // The size is stored before the synchronizer is told, so its handler can read it
                // through getVideoWidth and getVideoHeight.
                _videoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
                _videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
                _synchronizer.onVideoDimensionChange();
            } else if (index < 0) {
                break;
            } else {
                // true draws the buffer to the surface, false discards it.
                _codec.releaseOutputBuffer(index, render);
            }
        }
        _synchronizer.afterVideoRender(timestamp, this);
    }

    private static int readInt(ByteBuffer buffer, int integerSize) throws Exception {
        return readInt(buffer, integerSize, ByteOrder.BIG_ENDIAN);
    }

    /**
     * Reads intSize bytes and packs them into an int. Big-endian bytes 00 00 01 2C give 300;
     * little-endian walks the same array from the end, so 2C 01 00 00 also gives 300. With more
     * than four bytes only the last four shifted in remain, and intSize 0 reads nothing and
     * returns 0.
     */
    private static int readInt(ByteBuffer buffer, int intSize, ByteOrder order) throws Exception {
        byte[] input = new byte[intSize];
        buffer.get(input);
        int readnumber = 0;
        if (order.equals(ByteOrder.BIG_ENDIAN)) {
            for (int i = 0; i < intSize; i++) {
                readnumber <<= 8;
                readnumber = readnumber | (input[i] & 0xFF);
            }
        } else {
            for (int i = intSize - 1; i >= 0; i--) {
                readnumber <<= 8;
                readnumber = readnumber | (input[i] & 0xFF);
            }
        }
        return readnumber;
    }
}
