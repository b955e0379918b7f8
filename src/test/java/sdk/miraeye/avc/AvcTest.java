/*
 * Checks the AVC byte-stream and sample codecs on three fixed units. ByteStream splits start-coded
 * bytes into Nalu objects, holds the last unit back until the input is declared complete, and
 * re-encodes the units to the exact input bytes. Sample writes and reads units with 4-byte length
 * prefixes and refuses truncated input. The public constants and join are also used to build
 * stream data in Streams.
 */
package sdk.miraeye.avc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AvcTest {

	public static final byte[] SPS = {0x67, 0x42, (byte) 0xC0, 0x1E, (byte) 0x95, (byte) 0xA0, 0x50};
	public static final byte[] PPS = {0x68, (byte) 0xCE, 0x3C, (byte) 0x80};
	public static final byte[] IDR = {0x65, (byte) 0x88, (byte) 0x84, 0x00, 0x33};

	public static byte[] join(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}

	public static final byte[] START4 = {0, 0, 0, 1};
	public static final byte[] START3 = {0, 0, 1};
	/**
	 * Four-byte start codes come before the SPS and PPS and a three-byte one before the IDR, so
	 * both lengths get decoded.
	 */
	static final byte[] STREAM = join(START4, SPS, START4, PPS, START3, IDR);

	/**
	 * Pops all three units in order; the SPS and PPS each start an access unit, the IDR after them
	 * does not, and a fourth pop gives null.
	 */
	private static void assertUnits(ByteStream stream) {
		assertEquals(3, stream.count());
		Nalu sps = stream.pop();
		assertEquals(NaluType.SPS, sps.type());
		assertTrue(sps.startOfAccessUnit());
		assertArrayEquals(SPS, sps.data());
		Nalu pps = stream.pop();
		assertEquals(NaluType.PPS, pps.type());
		assertTrue(pps.startOfAccessUnit());
		Nalu idr = stream.pop();
		assertEquals(NaluType.IDR_PICTURE, idr.type());
		assertFalse(idr.startOfAccessUnit());
		assertArrayEquals(IDR, idr.data());
		assertNull(stream.pop());
	}

	@Test
	public void byteStreamSplitsAndJoinsUnits() throws IOException {
		ByteStream stream = new ByteStream();
		// With the final flag set, decode consumes the whole input, and encode rebuilds the very
		// same bytes, three-byte start code included.
		assertEquals(STREAM.length, stream.decode(STREAM, true));
		assertArrayEquals(STREAM, stream.encode());
		assertUnits(stream);

		// Split inside the PPS: each call holds back its last unit until more bytes come.
		int cut = 4 + SPS.length + 4 + 2;
		// cut is 4 + 7 + 4 + 2 = 17, two bytes into the PPS, so only the SPS comes out here.
		stream.decode(Arrays.copyOfRange(STREAM, 0, cut), false);
		assertEquals(1, stream.count());
		// The PPS now ends at the IDR's start code, while the IDR stays held.
		stream.decode(Arrays.copyOfRange(STREAM, cut, STREAM.length), false);
		assertEquals(2, stream.count());
		// An empty final call releases the held IDR.
		stream.decode(new byte[0], true);
		assertUnits(stream);
		stream.release();
	}

	@Test(expected = IOException.class)
	public void byteStreamRejectsBytesWithoutStartCode() throws IOException {
		// The input begins with the IDR's own bytes and has no start code.
		new ByteStream().decode(IDR, true);
	}

	@Test
	public void sampleRoundTripsAndRejectsTruncation() throws IOException {
		Sample sample = new Sample();
		sample.put(new Nalu(IDR));
		sample.put(new Nalu(PPS));
		byte[] encoding = sample.encode();
		// Each unit is preceded by its length as a 4-byte big-endian number: 5 for the IDR, 4 for
		// the PPS.
		assertArrayEquals(join(new byte[] {0, 0, 0, 5}, IDR, new byte[] {0, 0, 0, 4}, PPS), encoding);

		Sample decoded = new Sample();
		assertEquals(encoding.length, decoded.decode(encoding));
		assertEquals(2, decoded.count());
		assertArrayEquals(IDR, decoded.get(0).data());
		assertArrayEquals(PPS, decoded.get(1).data());
		// An index past the last unit gives null rather than throwing.
		assertNull(decoded.get(2));
		try {
			// Dropping the last byte leaves the PPS one byte short of its length prefix.
			new Sample().decode(Arrays.copyOf(encoding, encoding.length - 1));
			throw new AssertionError("truncated sample decoded");
		} catch (IOException expected) {
		}
	}

}
