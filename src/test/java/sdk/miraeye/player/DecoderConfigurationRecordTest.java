/*
 * Checks the AVC decoder configuration record in two ways. First, the fields and the single SPS
 * and PPS set on a record must survive encode then decode. Second, the encoding, wrapped as FLV
 * video data, must be turned by MediaUtils.readVideoFormat into a MediaFormat whose csd-0 and
 * csd-1 hold the SPS and the PPS, each behind a four-byte start code, together with the length
 * size. A record cut short by one byte must fail to decode with IOException.
 */
package sdk.miraeye.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static sdk.miraeye.avc.AvcTest.PPS;
import static sdk.miraeye.avc.AvcTest.SPS;
import static sdk.miraeye.avc.AvcTest.START4;
import static sdk.miraeye.avc.AvcTest.join;

import android.media.MediaFormat;
import android.util.Pair;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sdk.miraeye.avc.DecoderConfigurationRecord;
import sdk.miraeye.flv.VideoData;
import sdk.miraeye.flv.VideoDataHeader;

@RunWith(RobolectricTestRunner.class)
public class DecoderConfigurationRecordTest {

	/**
	 * Copies from position to limit through a duplicate, so the caller's buffer keeps its position
	 * and can still be read.
	 */
	static byte[] bytes(ByteBuffer buffer) {
		byte[] data = new byte[buffer.remaining()];
		buffer.duplicate().get(data);
		return data;
	}

	@Test
	public void recordRoundTripsAndThePlayerReadsIt() throws IOException {
		DecoderConfigurationRecord record = new DecoderConfigurationRecord();
		record.setConfigurationVersion(1);
		record.setProfileIndicator(66);
		record.setProfileCompatibility(192);
		record.setLevelIndicator(30);
		record.setLengthSize(4);
		record.putSPS(SPS);
		record.putPPS(PPS);
		byte[] encoding = record.encode();

		DecoderConfigurationRecord decoded = new DecoderConfigurationRecord();
		// decode returns the number of bytes it consumed, which here must be the whole encoding.
		assertEquals(encoding.length, decoded.decode(encoding));
		assertEquals(1, decoded.getConfigurationVersion());
		assertEquals(66, decoded.getProfileIndicator());
		assertEquals(192, decoded.getProfileCompatibility());
		assertEquals(30, decoded.getLevelIndicator());
		assertEquals(4, decoded.getLengthSize());
		assertEquals(1, decoded.getSPSCount());
		assertEquals(1, decoded.getPPSCount());
		assertArrayEquals(SPS, decoded.getSPS(0));
		assertArrayEquals(PPS, decoded.getPPS(0));
		// Asking for an index past the one stored SPS gives null rather than throwing.
		assertNull(decoded.getSPS(1));

		Pair<MediaFormat, Integer> format = MediaUtils.readVideoFormat(
				new VideoData(new VideoDataHeader(1, 0, 0L), encoding).encode());
		// format.second is the NAL length size read back from the record, which is the 4 set
		// above.
		assertEquals(Integer.valueOf(4), format.second);
		assertArrayEquals(join(START4, SPS), bytes(format.first.getByteBuffer("csd-0")));
		assertArrayEquals(join(START4, PPS), bytes(format.first.getByteBuffer("csd-1")));
	}

	@Test
	public void recordRejectsShortInput() {
		DecoderConfigurationRecord record = new DecoderConfigurationRecord();
		record.putSPS(SPS);
		record.putPPS(PPS);
		byte[] encoding = record.encode();
		try {
			// Dropping just the last byte must already make decode throw IOException rather than
			// return a shorter length.
			new DecoderConfigurationRecord().decode(Arrays.copyOf(encoding, encoding.length - 1));
			throw new AssertionError("short record decoded");
		} catch (IOException expected) {
		}
	}

}
