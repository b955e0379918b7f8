/*
 * Exercises Filters on flat 16x16 I420 frames. process filters one frame before returning, and
 * enqueue hands a frame to a worker whose CompleteListener collects the result with deuque.
 * Setters address one stage by index, and flush waits for a busy worker. A frame gives up when no
 * worker frees in time, and release ends the worker threads even after a setter.
 */
package sdk.miraeye.mopi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FiltersTest {

	private static final int SIZE = 16;
	/**
	 * The luma bytes; U takes the next quarter and V the last, so a frame is 384 bytes.
	 */
	private static final int LUMA = SIZE * SIZE;

	/**
	 * Fills the Y, U and V planes with one value each: U at 256..319, V at 320..383.
	 */
	private static byte[] frame(int y, int u, int v) {
		byte[] frame = new byte[LUMA * 3 / 2];
		Arrays.fill(frame, 0, LUMA, (byte) y);
		Arrays.fill(frame, LUMA, LUMA * 5 / 4, (byte) u);
		Arrays.fill(frame, LUMA * 5 / 4, frame.length, (byte) v);
		return frame;
	}

	private static byte[] process(Filters filters, byte[] input) {
		byte[] output = new byte[input.length];
		filters.process(input, output);
		return output;
	}

	@Test
	public void workersFilterFrames() {
		Filters inkwell = new Filters(2, SIZE, SIZE, Filters.INKWELL_FILTER);
		// Inkwell leaves chroma at 128 everywhere, whatever U and V came in.
		byte[] gray = process(inkwell, frame(100, 60, 200));
		for (int i = LUMA; i < gray.length; i++) {
			assertEquals(128, gray[i] & 0xff);
		}
		inkwell.flush();
		inkwell.release();

		final Filters luminance = new Filters(2, SIZE, SIZE, Filters.LUMINANCE_FILTER);
		// Brightness 0.2 adds 0.2 * 255 = 51 to luma, so 100 becomes 151 and chroma stays at 128.
		luminance.setLuminance(0, 0.2f, 1f);
		final byte[] brighter = new byte[LUMA * 3 / 2];
		luminance.enqueue(frame(100, 128, 128), new Filters.CompleteListener() {
			@Override
			public void onComplete(Object handle) {
				// The assertions right after enqueue depend on enqueue returning only after this
				// listener has copied the result out.
				luminance.deuque(brighter, handle);
			}
		});
		assertEquals(151, brighter[0] & 0xff);
		assertEquals(128, brighter[LUMA] & 0xff);
		luminance.flush();
		luminance.release();
	}

	@Test
	public void blendAlphaPutsWatermarkAtItsRect() {
		Filters filters = new Filters(2, SIZE, SIZE, Filters.BLENDALPHA_FILTER);
		// A 4x4 rect at (4,4) with alpha 1: the watermark's luma replaces the frame's there, with
		// the right and bottom edges excluded.
		filters.setBlendAlpha(0, frame(200, 128, 128), new Rect(4, 4, 8, 8), 1f);
		byte[] output = process(filters, frame(50, 128, 128));
		for (int y = 0; y < SIZE; y++) {
			for (int x = 0; x < SIZE; x++) {
				boolean inside = x >= 4 && x < 8 && y >= 4 && y < 8;
				assertEquals(x + "," + y, inside ? 200 : 50, output[y * SIZE + x] & 0xff);
			}
		}
		filters.release();
	}

	@Test
	public void settersAddressTheirStage() {
		// Two luminance stages, picked by index 0 and 1.
		Filters filters = new Filters(2, SIZE, SIZE, Filters.LUMINANCE_FILTER, Filters.LUMINANCE_FILTER);
		filters.setLuminance(1, 0.1f, 1f);
		// Stage 0 is still at its defaults, so only stage 1 acts: 100 + 0.1 * 255 = 125.5, stored
		// as 126.
		assertEquals(126, process(filters, frame(100, 128, 128))[0] & 0xff);
		// With stage 0 at contrast 2: 128 + 2 * (100 - 128) = 72, then 72 + 25.5 = 97.5, stored as
		// 98.
		filters.setLuminance(0, 0f, 2f);
		// Stage 0 doubles the distance from mid-grey, then stage 1 adds a tenth of full range.
		assertEquals(98, process(filters, frame(100, 128, 128))[0] & 0xff);
		filters.release();
	}

	@Test
	public void flushWaitsForABusyWorker() throws Exception {
		final Filters filters = new Filters(1, SIZE, SIZE, Filters.LUMINANCE_FILTER);
		final CountDownLatch busy = new CountDownLatch(1);
		final AtomicBoolean done = new AtomicBoolean();
		// The listener holds the only worker for 200 ms after signalling busy, so flush must block
		// until done is set.
		Thread camera = enqueueOnThread(filters, new Filters.CompleteListener() {
			@Override
			public void onComplete(Object handle) {
				busy.countDown();
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				done.set(true);
			}
		});
		busy.await();
		filters.setLuminance(0, 0.1f, 1.5f);
		filters.flush();
		assertTrue(done.get());
		camera.join();
		filters.release();
	}

	/** Runs enqueue on a thread of its own, as a camera does. */
	private static Thread enqueueOnThread(final Filters filters, final Filters.CompleteListener listener) {
		// enqueue blocks until its listener returns, so it runs off the test thread.
		Thread camera = new Thread(() -> filters.enqueue(frame(100, 128, 128), listener));
		camera.start();
		return camera;
	}

	/** Takes the one worker, whose listener returns when free opens. */
	private static Thread hold(Filters filters, final CountDownLatch free) throws Exception {
		final CountDownLatch held = new CountDownLatch(1);
		Thread camera = enqueueOnThread(filters, new Filters.CompleteListener() {
			@Override
			public void onComplete(Object handle) {
				held.countDown();
				try {
					free.await();
				} catch (InterruptedException e) {
				}
			}
		});
		// Returns only once the listener is running, so the single worker stays taken until free
		// counts down.
		held.await();
		return camera;
	}

	@Test
	public void framesWaitAtMostHalfASecondForABusyWorker() throws Exception {
		final Filters filters = new Filters(1, SIZE, SIZE, Filters.LUMINANCE_FILTER);
		CountDownLatch free = new CountDownLatch(1);
		Thread camera = hold(filters, free);
		final AtomicBoolean listened = new AtomicBoolean();
		final byte[] output = new byte[LUMA * 3 / 2];
		// With the worker held, process must give up and leave output all zero, and enqueue must
		// return without calling its listener.
		Thread late = new Thread(() -> {
			filters.process(frame(100, 128, 128), output);
			filters.enqueue(frame(100, 128, 128), handle -> listened.set(true));
		});
		// A daemon thread, so one still blocked cannot keep the JVM alive.
		late.setDaemon(true);
		late.start();
		// Three seconds is far beyond the half-second wait, so a thread still alive here did not
		// give up.
		late.join(3000);
		assertFalse(late.isAlive());
		assertFalse(listened.get());
		assertArrayEquals(new byte[output.length], output);
		free.countDown();
		camera.join();
		filters.release();
	}

	@Test
	public void releaseAfterASetterEndsTheWorkers() throws Exception {
		final List<Throwable> crashes = Collections.synchronizedList(new ArrayList<Throwable>());
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Any uncaught exception on any thread, a worker's included, is collected here rather than
		// printed.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		List<Thread> before = new ArrayList<>(Thread.getAllStackTraces().keySet());
		Filters filters = new Filters(1, SIZE, SIZE, Filters.LUMINANCE_FILTER);
		List<Thread> workers = new ArrayList<>(Thread.getAllStackTraces().keySet());
		workers.removeAll(before);
		// Keeps only threads that are new since the constructor and named "Filters": one worker
		// for a count of 1.
		workers.removeIf(thread -> !thread.getName().equals("Filters"));
		assertEquals(1, workers.size());
		CountDownLatch free = new CountDownLatch(1);
		Thread camera = hold(filters, free);
		// A setter and release both happen while the worker is busy; once freed, the worker must
		// end within 2 s and nothing may have thrown.
		filters.setLuminance(0, 0.1f, 1f);
		filters.release();
		free.countDown();
		camera.join();
		for (Thread worker : workers) {
			worker.join(2000);
			assertFalse(worker.getName(), worker.isAlive());
		}
		Thread.setDefaultUncaughtExceptionHandler(handler);
		assertEquals(new ArrayList<Throwable>(), crashes);
	}

}
