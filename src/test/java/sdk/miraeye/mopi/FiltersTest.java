package sdk.miraeye.mopi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FiltersTest {

	private static final int SIZE = 16;
	private static final int LUMA = SIZE * SIZE;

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
		byte[] gray = process(inkwell, frame(100, 60, 200));
		for (int i = LUMA; i < gray.length; i++) {
			assertEquals(128, gray[i] & 0xff);
		}
		inkwell.flush();
		inkwell.release();

		final Filters luminance = new Filters(2, SIZE, SIZE, Filters.LUMINANCE_FILTER);
		luminance.setLuminance(0, 0.2f, 1f);
		final byte[] brighter = new byte[LUMA * 3 / 2];
		luminance.enqueue(frame(100, 128, 128), new Filters.CompleteListener() {
			@Override
			public void onComplete(Object handle) {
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
		Filters filters = new Filters(2, SIZE, SIZE, Filters.LUMINANCE_FILTER, Filters.LUMINANCE_FILTER);
		filters.setLuminance(1, 0.1f, 1f);
		assertEquals(126, process(filters, frame(100, 128, 128))[0] & 0xff);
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
		Thread camera = new Thread(new Runnable() {
			@Override
			public void run() {
				filters.enqueue(frame(100, 128, 128), new Filters.CompleteListener() {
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
			}
		});
		camera.start();
		busy.await();
		filters.setLuminance(0, 0.1f, 1.5f);
		filters.flush();
		assertTrue(done.get());
		camera.join();
		filters.release();
	}

}
