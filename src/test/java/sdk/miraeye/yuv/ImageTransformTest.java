/*
 * Checks ImageTransform conversions between NV21, I420, NV12 and RGBA on frames small enough that
 * the expected bytes can be worked out by hand. It also checks cropping, quarter-turn rotation,
 * mirroring and box scaling, and that an output array that is too small is refused. Each transform
 * gets a cache array sized by getCacheBytes; the two-argument transform returns the result, and
 * the three-argument form writes into a given output.
 */
package sdk.miraeye.yuv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Point;
import android.graphics.Rect;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageTransformTest {

	/** A 4x2 NV21 frame: the left half BT.601 red (Y 81, U 90, V 240), the right half green. */
	private static final byte[] NV21 = {
			81, 81, (byte) 145, (byte) 145,
			81, 81, (byte) 145, (byte) 145,
			(byte) 240, 90, 34, 54};

	private static void assertNear(int expected, int actual) {
		// Compares the unsigned byte value within 3, allowing for rounding in the color
		// conversion.
		assertEquals(expected, actual & 0xff, 3);
	}

	@Test
	public void convertsNv21ToI420AndRgba() throws IOException {
		ImageTransform toI420 = new ImageTransform(ImageTransform.COLOR_FORMAT_NV21,
				ImageTransform.COLOR_FORMAT_I420, new Point(4, 2));
		// NV21 stores interleaved V,U pairs after the luma, while I420 stores a U plane then a V
		// plane. So the pairs (240, 90) and (34, 54) become U 90, 54 and V 240, 34.
		byte[] i420 = toI420.transform(NV21, new byte[toI420.getCacheBytes()]);
		assertArrayEquals(new byte[] {81, 81, (byte) 145, (byte) 145, 81, 81, (byte) 145, (byte) 145,
				90, 54, (byte) 240, 34}, i420);

		ImageTransform toRgba = new ImageTransform(ImageTransform.COLOR_FORMAT_NV21,
				ImageTransform.COLOR_FORMAT_RGBA, new Point(4, 2));
		byte[] rgba = toRgba.transform(NV21, new byte[toRgba.getCacheBytes()]);
		assertEquals(4 * 2 * 4, rgba.length);
		// Libyuv's RGBA keeps A, B, G, R in memory.
		int[] red = {255, 0, 0, 255};
		int[] green = {255, 0, 255, 0};
		for (int i = 0; i < 4; i++) {
			assertNear(red[i], rgba[i]);
			// Pixel 3 starts at byte 12, inside the green half.
			assertNear(green[i], rgba[3 * 4 + i]);
		}
	}

	@Test
	public void cropsRotatesAndMirrors() throws IOException {
		byte[] frame = new byte[8 * 8 * 3 / 2];
		Arrays.fill(frame, (byte) 16);
		// Marks luma pixel (3, 2): row 2 times width 8, plus column 3.
		frame[2 * 8 + 3] = (byte) 235;
		// The crop from (2, 2) puts the mark at (1, 0); a quarter turn clockwise moves it to (3, 1),
		// and the mirror to (0, 1).
		ImageTransform transform = new ImageTransform(ImageTransform.COLOR_FORMAT_I420,
				ImageTransform.COLOR_FORMAT_I420, new Point(8, 8), new Rect(2, 2, 6, 6),
				ImageTransform.ROTATE_90, true);
		// The output begins with a 4x4 luma plane, so index 4 is pixel (0, 1).
		byte[] output = transform.transform(frame, new byte[transform.getCacheBytes()]);
		for (int i = 0; i < 16; i++) {
			assertEquals("pixel " + i, i == 4 ? 235 : 16, output[i] & 0xff);
		}
	}

	@Test
	public void scalesAndRejectsSmallOutput() throws IOException {
		ImageTransform transform = new ImageTransform(ImageTransform.COLOR_FORMAT_I420,
				ImageTransform.COLOR_FORMAT_I420, new Point(8, 8), new Rect(0, 0, 8, 8),
				ImageTransform.ROTATE_0, false, new Point(4, 4), ImageTransform.SCALE_MODE_BOX);
		// A 4x4 I420 frame is 16 luma bytes plus two 2x2 chroma planes, 24 bytes in all.
		assertEquals(4 * 4 * 3 / 2, transform.getOutputBytes());
		byte[] frame = new byte[transform.getInputBytes()];
		byte[] cache = new byte[transform.getCacheBytes()];
		assertEquals(transform.getOutputBytes(), transform.transform(frame, cache).length);
		try {
			// An output array one byte short of getOutputBytes must be refused with IOException.
			transform.transform(frame, new byte[transform.getOutputBytes() - 1], cache);
			throw new AssertionError("small output accepted");
		} catch (IOException expected) {
		}
	}

	@Test
	public void interleavesChromaRowsAtOddWidths() throws IOException {
		// 7x5 I420: 35 luma bytes, then U and V planes of 4x3 each.
		byte[] frame = new byte[59];
		for (int i = 0; i < frame.length; i++) {
			frame[i] = (byte) (i * 7);
		}
		ImageTransform transform = new ImageTransform(ImageTransform.COLOR_FORMAT_I420,
				ImageTransform.COLOR_FORMAT_NV12, new Point(7, 5));
		// NV12 keeps the luma plane and interleaves chroma: sample i is taken as U from 35+i and V
		// from 47+i and written to 35+2i and 36+2i, so the total stays 59 bytes.
		byte[] expected = Arrays.copyOf(frame, 59);
		for (int i = 0; i < 12; i++) {
			expected[35 + 2 * i] = frame[35 + i];
			expected[36 + 2 * i] = frame[47 + i];
		}
		assertArrayEquals(expected, transform.transform(frame, new byte[transform.getCacheBytes()]));
	}

}
