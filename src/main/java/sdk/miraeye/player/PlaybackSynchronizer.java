/*
 * Paces audio and video rendering against a shared clock offset and a buffering state machine.
 * feedAudio and feedVideo post frames to a private handler thread, where processFrame rebases
 * their timestamps onto a continuous feed timeline and lazily created playbacks render them. The
 * before-render hooks block while buffering and, for video, sleep until a frame is due. The
 * after-render hooks record the highest rendered timestamp, tune the speed and watch for an empty
 * buffer. The state moves from UNINITIALIZED to BUFFERING on the first frame, to BUFFER_FULL once
 * enough is buffered, to AUDIO_SYNC after an audio render, and back to BUFFERING when the buffer
 * drains.
 */
package sdk.miraeye.player;

import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

class PlaybackSynchronizer {
    private final static byte STATE_UNINITIALIZED = 0;
    private final static byte STATE_BUFFERING = 1;
    private final static byte STATE_BUFFER_FULL = 2;
    private final static byte STATE_AUDIO_SYNC = 3;
    private final static byte STATE_DISPOSED = 4;
    /**
     * Buffered length needed to end the first buffering phase; later stalls wait for _bufferTime
     * instead.
     */
    private static final int INITIAL_BUFFER_TIME = 500;
    /**
     * Delay before an empty buffer counts as a stall, giving a late frame time to arrive.
     */
    private static final int TOLERANT_BUFFER_TIME = 50;
    /**
     * Microsecond offset mapping a presentation timestamp to System.nanoTime()/1000; zero means
     * not yet set.
     */
    private long _adjustTimeUs = 0;
    /**
     * Highest timestamp rendered so far. Its difference from _feedTimestamp, the latest rebased
     * fed timestamp, is the buffer length.
     */
    private long _presentationTimestamp = 0;
    /**
     * Microsecond time the last stall began; zero means no stall has happened since the initial
     * fill.
     */
    private long _bufferingTimeUs = 0;
    private long _feedTimestamp = 0;
    private int _lastTimestamp = 0;
    private int _bufferTime = 1000;
    private int _bufferTimeMax = 0;
    private byte _state = STATE_UNINITIALIZED;
    private AudioPlayback _audioPlayback;
    private VideoPlayback _videoPlayback;
    private Surface _surface;
    private InternalVideo _video;
    private HandlerThread _thread;
    private Handler _handler;
    private double _speed = 1;

    public PlaybackSynchronizer(InternalVideo video, int bufferTime, int bufferTimeMax) {
        _bufferTime = bufferTime;
        _bufferTimeMax = bufferTimeMax;
        _video = video;
        _thread = new HandlerThread(getClass().getSimpleName());
        _thread.start();
        _handler = new Handler(_thread.getLooper());
    }

    public int getVideoWidth() {
        synchronized (this) {
            if (_state != STATE_DISPOSED && _videoPlayback != null) {
                return _videoPlayback.getVideoWidth();
            }
            return 0;
        }
    }

    public int getVideoHeight() {
        synchronized (this) {
            if (_state != STATE_DISPOSED && _videoPlayback != null) {
                return _videoPlayback.getVideoHeight();
            }
            return 0;
        }
    }

    public void onVideoDimensionChange() {
        _handler.post(new Runnable() {
            public void run() {
                synchronized (PlaybackSynchronizer.this) {
                    if (_state != STATE_DISPOSED && _video != null) {
                        _video.onVideoDimensionChange();
                    }
                }
            }
        });
    }

    public void dispose() {
        // Posted at the front of the queue so it runs ahead of pending frames. The DISPOSED check
        // makes repeated calls harmless, and quit stops the looper so later queued work never
        // runs.
        _handler.postAtFrontOfQueue(new Runnable() {
            public void run() {
                synchronized (PlaybackSynchronizer.this) {
                    if (_state == STATE_DISPOSED) {
                        return;
                    }
                    _state = STATE_DISPOSED;
                }
                _thread.quit();

                if (_audioPlayback != null) {
                    _audioPlayback.dispose();
                    _audioPlayback = null;
                }
                if (_videoPlayback != null) {
                    _videoPlayback.dispose();
                    _videoPlayback = null;
                }

                _video = null;
                _surface = null;
            }
        });
        // Interrupts any wait or sleep the handler thread is blocked in, so it can reach the
        // dispose task.
        _thread.interrupt();
    }

    public void feedAudio(long timestamp, final byte[] payload, final byte[] specific) {
        final MediaFrame frame = new MediaFrame(false, timestamp, payload, specific);
        _handler.post(new Runnable() {
            public void run() {
                if (!processFrame(frame)) {
                    return;
                }

                // Created once, from the specific data of the first audio frame processed.
                if (_audioPlayback == null) {
                    _audioPlayback = new AudioPlayback(PlaybackSynchronizer.this, frame.getSpecific());
                }

                _audioPlayback.render(frame);
            }
        });
    }

    public void feedVideo(long timestamp, final byte[] payload, final byte[] specific) {
        final MediaFrame frame = new MediaFrame(true, timestamp, payload, specific);
        _handler.post(new Runnable() {
            public void run() {
                if (!processFrame(frame)) {
                    return;
                }

                // Video frames fed before a surface is set still advance the timeline but are not
                // rendered.
                if (_videoPlayback == null && _surface != null) {
                    _videoPlayback = new VideoPlayback(PlaybackSynchronizer.this, _surface, frame.getSpecific());
                }
                if (_videoPlayback != null) {
                    _videoPlayback.render(frame);
                }
            }
        });
    }

    public void setSurface(final Surface surface) {
        // Front of the queue so frames already queued render to the new surface. An existing
        // playback is reconfigured; otherwise the next video frame creates one on this surface.
        _handler.postAtFrontOfQueue(new Runnable() {
            public void run() {
                synchronized (PlaybackSynchronizer.this) {
                    if (_videoPlayback != null) {
                        _videoPlayback.configure(surface);
                    }
                }
                _surface = surface;
            }
        });
    }

    /**
     * Only in AUDIO_SYNC: when the audio position and the clock disagree by 100000 µs or more, the
     * offset absorbs the whole difference, while smaller drift is ignored.
     */
    public void onAudioSynchronize(long presentTimeUs) {
        long now = System.nanoTime() / 1000;

        synchronized (this) {
            if (_state == STATE_AUDIO_SYNC) {
                long delta = now - presentTimeUs - _adjustTimeUs;
                if (delta >= 100000 || delta <= -100000) {
                    _adjustTimeUs += delta;
                }
            }
        }
    }

    public long getBufferLength() {
        synchronized (this) {
            return _feedTimestamp - _presentationTimestamp;
        }
    }

    /**
     * Blocks while buffering until onBufferFull calls notifyAll, sets the offset on first use from
     * now plus the playback's buffer length, and hands the current speed to the playback.
     */
    public boolean beforeAudioRender(long presentationTimestamp, AudioPlayback playback) throws InterruptedException {
        synchronized (this) {
            if (_state == STATE_BUFFERING) {
                wait();
            }
        }

        double speed = 1;

        synchronized (this) {
            if (_adjustTimeUs == 0) {
                _adjustTimeUs = System.nanoTime() / 1000 + playback.getBufferLength();
            }

            speed = _speed;
        }

        playback.speedup(speed);

        return true;
    }

    public boolean beforeVideoRender(long presentationTimestamp, VideoPlayback playback) throws InterruptedException {
        synchronized (this) {
            if (_state == STATE_BUFFERING) {
                wait();
            }
        }

        long delta = 0;
        synchronized (this) {
            long now = System.nanoTime() / 1000;
            if (_adjustTimeUs == 0) {
                _adjustTimeUs = now;
            }

            // Microseconds until the frame is due, divided by the speed. For example, timestamp
            // 2000 with offset 10000000 and now 11500000 gives 500000, or 471698 at speed 1.06,
            // which is slept as 471 ms plus 698000 ns.
            delta = presentationTimestamp * 1000 + _adjustTimeUs - now;
            delta = (long) (delta / _speed);
        }

        if (delta > 0) {
            Thread.sleep(delta / 1000, (int) ((delta % 1000) * 1000));
        }

        return true;
    }

    public void afterAudioRender(long presentationTimestamp, AudioPlayback playback) {
        synchronized (this) {
            if (_state == STATE_BUFFER_FULL) {
                _state = STATE_AUDIO_SYNC;
            }
        }

        rendered(false, presentationTimestamp);
    }

    public void afterVideoRender(long presentationTimestamp, VideoPlayback playback) {
        rendered(true, presentationTimestamp);
    }

    public void rendered(boolean isVideo, long presentationTimestamp) {
        synchronized (this) {
            // Only ever raised, so an out-of-order render never shrinks the played position.
            _presentationTimestamp = Math.max(_presentationTimestamp, presentationTimestamp);
        }

        long len = getBufferLength();
        if (len <= _bufferTime) {
            _speed = 1;
        } else {
            // Speed-up needs a maximum above _bufferTime and begins once the buffer passes that
            // maximum. It then continues until the buffer falls to _bufferTime, which resets the
            // speed to 1.
            if (_bufferTimeMax > _bufferTime && (len > _bufferTimeMax || _speed != 1)) {
                // Target speed in thousandths, capped at 1.06x; approach it in small steps
                len = len - _bufferTime;
                long speed;
                // With _bufferTime 1000 and a buffer of 3500, the excess 2500 gives 1001, which is
                // taken directly. An excess of 50000 gives 1030, so the speed instead climbs by
                // 0.001 per render.
                if (len >= 100000) {
                    speed = 1060;
                } else {
                    speed = 1000 + 60 * len / 100000;
                }
                if (speed > _speed * 1000 + 1) {
                    _speed += 0.001;
                } else {
                    _speed = speed / 1000.0;
                }
            }
        }

        // The handler thread rechecks after TOLERANT_BUFFER_TIME, so a frame fed within 50 ms
        // avoids a stall.
        if (getBufferLength() == 0) {
            _handler.postDelayed(new Runnable() {
                public void run() {
                    onBufferEmpty();
                }
            }, TOLERANT_BUFFER_TIME);
        }
    }

    private void onBufferEmpty() {
        if (getBufferLength() == 0) {
            _state = STATE_BUFFERING;
            _bufferingTimeUs = System.nanoTime() / 1000;
            if (_video != null) {
                _video.onBufferEmpty();
            }
        }
    }

    /**
     * Shifts the offset by the stall's length so timing resumes where it paused instead of rushing
     * ahead, then wakes callers blocked in the before-render hooks.
     */
    private void onBufferFull() {
        _state = STATE_BUFFER_FULL;

        if (_bufferingTimeUs != 0 && _adjustTimeUs != 0) {
            long now = System.nanoTime() / 1000;
            _adjustTimeUs += now - _bufferingTimeUs;
        }

        synchronized (this) {
            this.notifyAll();
        }
        if (_video != null) {
            _video.onBufferFull();
        }
    }

    private boolean processFrame(MediaFrame frame) {
        if (_state == STATE_UNINITIALIZED) {
            // The first frame anchors the raw timeline, takes feed timestamp 0 and starts
            // buffering.
            _lastTimestamp = (int) frame.getTimestamp();
            _state = STATE_BUFFERING;

            frame.setTimestamp(_feedTimestamp);
        } else {
            // Raw timestamps truncated to int advance the feed timeline by their delta, so raw
            // 5000 then 5040 become 0 then 40, and a backward jump moves the feed timestamp back.
            int delta = (int) frame.getTimestamp() - _lastTimestamp;
            _lastTimestamp = (int) frame.getTimestamp();
            _feedTimestamp += delta;

            frame.setTimestamp(_feedTimestamp);

            if (_state == STATE_BUFFERING) {
                // The first fill waits for INITIAL_BUFFER_TIME; refills after a stall wait for
                // _bufferTime.
                int tolerantBufferTime = (_bufferingTimeUs == 0) ? INITIAL_BUFFER_TIME : _bufferTime;
                if (getBufferLength() > tolerantBufferTime) {
                    onBufferFull();
                }
            }
        }

        return true;
    }
}
