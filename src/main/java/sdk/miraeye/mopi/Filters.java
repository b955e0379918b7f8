/*
 * Runs native image filters on a pool of worker threads, and each worker owns one native filter
 * chain. The constructor starts max HandlerThreads and builds each chain on its own thread. It
 * offers a worker's index to _queue only after that, so _queue holds the indexes of idle, ready
 * workers. enqueue and process borrow an index, run one frame on that worker and give the index
 * back, while the setters post to every worker so the chains stay configured alike. A Handler runs
 * tasks in post order, so a setter lands after any frames already queued on that worker.
 */
package sdk.miraeye.mopi;

import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Filters {
    public final static int NO_FILTER = 0;
    public final static int BILATERAL_FILTER = 1;
    public final static int BLENDALPHA_FILTER = 2;
    public final static int RETRO_FILTER = 3;
    public final static int LORDKELVIN_FILTER = 4;
    public final static int WALDEN_FILTER = 5;
    public final static int INKWELL_FILTER = 6;
    public final static int NASHVILLE_FILTER = 7;
    public final static int LUMINANCE_FILTER = 9;
    public final static int GAUSSIAN_BLUR_FILTER = 10;
    public final static int BEAUTIFY_FILTER = 11;

    /**
     * Index i in _handlers, _filters and _queue names the same worker.
     */
    private Handler _handlers[];
    /**
     * A slot stays null until its create task runs on that worker's thread.
     */
    private JNIFilters _filters[];
    /**
     * Its capacity is max, so giving an index back never fails while each index sits in it at most
     * once.
     */
    private BlockingQueue<Integer> _queue;

    /**
     * Returns before any worker is ready, because creation runs on the new threads; a frame call
     * made at once may spend its 500 ms waiting on _queue.
     */
    public Filters(int max, final int width, final int height, final int... type) {
        HandlerThread threads[] = new HandlerThread[max];
        _handlers = new Handler[max];
        final JNIFilters filters[] = _filters = new JNIFilters[max];
        _queue = new LinkedBlockingQueue<Integer>(max);

        for(int i = 0; i < max; i++) {
            final int j = i;
            threads[i] = new HandlerThread("Filters");
            threads[i].start();
            _handlers[i] = new Handler(threads[i].getLooper());
            _handlers[i].post(new Runnable() {
                @Override
                public void run() {
                    filters[j] = new JNIFilters();
                    filters[j].create(width, height, type);
                    _queue.offer(j);
                }
            });
        }
    }

    /**
     * Each worker gets the same distance and direction in order with its frames, so frames queued
     * earlier on that worker use the old settings. index reaches the native setters unchanged.
     */
    public void setBilateral(final int index, final float distance, final boolean horizontal) {
        final JNIFilters filters[] = _filters;
        for(int i = 0; i < _handlers.length; i++) {
            final int j = i;
            _handlers[i].post(new Runnable() {
                @Override
                public void run() {
                    filters[j].setBilateralDistance(index, distance);
                    if(horizontal) {
                        filters[j].setBilateralHorizontal(index);
                    } else {
                        filters[j].setBilateralVertical(index);
                    }
                }
            });
        }
    }

    /**
     * rect and watermark are read only when each worker runs the task, so changing them before
     * then changes what that worker gets.
     */
    public void setBlendAlpha(final int index, final byte[] watermark, final Rect rect, final float alpha) {
        final JNIFilters filters[] = _filters;
        for(int i = 0; i < _handlers.length; i++) {
            final int j = i;
            _handlers[i].post(new Runnable() {
                @Override
                public void run() {
                    filters[j].setBlendAlphaAlpha(index, alpha);
                    filters[j].setBlendAlphaWatermark(index, rect.left, rect.top, rect.width(), rect.height(), watermark);
                }
            });
        }
    }

    public void setLuminance(final int index, final float brightness, final float contrast) {
        final JNIFilters filters[] = _filters;
        for(int i = 0; i < _handlers.length; i++) {
            final int j = i;
            _handlers[i].post(new Runnable() {
                @Override
                public void run() {
                    filters[j].setLuminanceBrightness(index, brightness);
                    filters[j].setLuminanceContrast(index, contrast);
                }
            });
        }
    }

    public void setBeautify(final int index, final int level) {
        final JNIFilters filters[] = _filters;
        for(int i = 0; i < _handlers.length; i++) {
            final int j = i;
            _handlers[i].post(new Runnable() {
                @Override
                public void run() {
                    filters[j].setBeautifyLevel(index, level);
                }
            });
        }
    }

    /**
     * Called on the worker's thread before that worker returns to the pool and before enqueue
     * returns, so a deuque called inside it reads a chain that no other frame can use yet.
     */
    public interface CompleteListener {
        public void onComplete(Object handle);
    }

    /**
     * Takes a free worker, waiting up to 500 ms, then blocks until its task has run; with no free
     * worker by then the frame is dropped. listener receives the JNIFilters handle that deuque
     * expects.
     */
    public void enqueue(final byte[] input, final CompleteListener listener) {
        final Object lock = new Object();
        // complete lets the caller skip the wait when the task finished before the caller took the
        // lock.
        final boolean complete[] = new boolean[1];

        final JNIFilters filters[] = _filters;
        try {
            // A null index returns without calling listener.
            Integer index = _queue.poll(500, TimeUnit.MILLISECONDS);
            if(index != null) {
                final int i = index.intValue();
                _handlers[i].post(new Runnable() {
                    @Override
                    public void run() {
                        // The caller, woken by notifyAll, can resume only after this block exits,
                        // so by then onComplete has run and the index is back in _queue.
                        synchronized (lock) {
                            filters[i].enqueue(input);
                            filters[i].flush();
                            complete[0] = true;
                            lock.notifyAll();
                            listener.onComplete(filters[i]);
                            _queue.offer(i);
                        }
                    }
                });
            } else {
                return;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        synchronized (lock) {
            try {
                if(!complete[0]) {
                    lock.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the caller's thread; a handle that is not a JNIFilters throws ClassCastException.
     */
    public void deuque(final byte[] output, final Object handle) {
        JNIFilters filter = (JNIFilters)handle;
        filter.dequeue(output);
    }

    /**
     * Works like enqueue but makes no callback: native process writes output on the worker before
     * the caller wakes. With no worker free within 500 ms, output is left untouched.
     */
    public void process(final byte[] input, final byte[] output) {
        final Object lock = new Object();
        final boolean complete[] = new boolean[1];

        final JNIFilters filters[] = _filters;
        try {
            Integer index = _queue.poll(500, TimeUnit.MILLISECONDS);
            if(index != null) {
                final int i = index.intValue();
                _handlers[i].post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (lock) {
                            // The frame is queued and flushed, then process fills output from
                            // input on the same chain.
                            filters[i].enqueue(input);
                            filters[i].flush();
                            filters[i].process(input, output);
                            complete[0] = true;
                            lock.notifyAll();
                            _queue.offer(i);
                        }
                    }
                });
            } else {
                return;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        synchronized (lock) {
            try {
                if(!complete[0]) {
                    lock.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns at once when every index is back in _queue; otherwise it waits on the workers one
     * after another, in array order.
     */
    public void flush() {
        if(_queue.size() == _handlers.length) {
            return;
        }
        // Wait until every worker thread has drained its pending tasks
        for(final Handler handler : _handlers) {
            final Object lock = new Object();
            final boolean complete[] = new boolean[1];
            // The Handler runs tasks in post order, so once this marker runs, every task posted
            // earlier to this worker is done.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        complete[0] = true;
                        lock.notifyAll();
                    }
                }
            });
            synchronized (lock) {
                try {
                    if(!complete[0]) {
                        lock.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Each native release runs on its own worker's thread, after anything already queued there,
     * and that worker's looper then quits. The array is captured first, as the other tasks capture
     * it, so they still reach it after _filters is cleared.
     */
    public void release() {
        final JNIFilters filters[] = _filters;
        for(int i = 0; i < _handlers.length; i++) {
            final int j = i;
            _handlers[i].post(new Runnable() {
                @Override
                public void run() {
                    // The quit discards messages still queued behind this task, so tasks posted
                    // after release never run on this thread.
                    _handlers[j].getLooper().quit();
                    if(filters == null)
                        return;
                    if(filters[j] != null) {
                        filters[j].release();
                        filters[j] = null;
                    }
                }
            });
        }
        _filters = null;
    }

    /**
     * A second release changes nothing: its tasks go to loopers that have quit, or return at once
     * on the null array.
     */
    @Override
    public void finalize() throws Throwable {
        release();
        super.finalize();
    }
}
