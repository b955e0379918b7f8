/*
 * Feeds FlvDataSink in the order the encoders write: codec configs, then H.264 and AAC frames
 * carrying their own timestamps. It then checks the FLV tags the sink hands to its Output. Tags
 * records each tag as type, timestamp and body, and notes where onComplete fell. The test parses
 * every body with AudioTag or VideoTag and requires a single header first, non-decreasing
 * timestamps, exactly one key frame directly after the AVC sequence header, and a last tag at 150
 * that comes before onComplete.
 */
package sdk.miraeye.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static sdk.miraeye.avc.AvcTest.IDR;
import static sdk.miraeye.avc.AvcTest.PPS;
import static sdk.miraeye.avc.AvcTest.SPS;
import static sdk.miraeye.avc.AvcTest.START4;
import static sdk.miraeye.avc.AvcTest.join;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sdk.miraeye.codec.FlvDataSink;
import sdk.miraeye.flv.AudioDataHeader;
import sdk.miraeye.flv.Header;
import sdk.miraeye.flv.TagHeader;
import sdk.miraeye.flv.VideoDataHeader;

@RunWith(RobolectricTestRunner.class)
public class FlvDataSinkTest {

	static final byte[] AUDIO_CONFIG = {0x12, 0x08};
	static final byte[] AAC_FRAME = {0x21, 0x10, 0x05};

	/** Each tag as {type, timestamp, body}, in the order the Output got them. */
	static class Tags implements FlvDataSink.Output {
		/**
		 * Each entry is {type, timestamp, body}; the timestamp is kept as the Long that
		 * getTimestamp returns, and the loop below casts it back.
		 */
		final List<Object[]> tags = new ArrayList<>();
		int headers = 0;
		/**
		 * Stays -1 until onComplete runs, then holds the number of tags delivered before it, so
		 * the test can check that completion came last.
		 */
		int completedAt = -1;

		public void onHeader(Header header) {
			// The FLV header must arrive before any tag.
			assertEquals(0, tags.size());
			headers++;
		}

		public void onAudioTag(TagHeader tagHeader, AudioDataHeader dataHeader, byte[] data) {
			// 8 and 9 are the FLV tag types for audio and for video.
			tags.add(new Object[] {8, tagHeader.getTimestamp(), data});
		}

		public void onVideoTag(TagHeader tagHeader, VideoDataHeader dataHeader, byte[] data) {
			tags.add(new Object[] {9, tagHeader.getTimestamp(), data});
		}

		public void onComplete() {
			completedAt = tags.size();
		}
	}

	@Test
	public void encoderOutputBecomesOrderedTags() throws Exception {
		Tags output = new Tags();
		FlvDataSink sink = new FlvDataSink(output);
		byte[] inter = join(START4, new byte[] {0x41, (byte) 0x9A, 0x02});
		// As the encoders write: the configs first, then video at once and audio one AAC frame
		// (1024 samples) after its first sample's time.
		sink.write(null, 18, 0, join(START4, SPS, START4, PPS));
		sink.write(null, 10, 0, AUDIO_CONFIG);
		sink.write(null, 17, 1000, join(START4, IDR));
		sink.write(null, 16, 1050, inter);
		sink.write(null, 8, 1000, AAC_FRAME);
		sink.write(null, 16, 1100, inter);
		// Audio steps by 23 through 1023, 1046, 1069, 1092, 1115 and 1138, so the audio overtakes
		// the video frames at 1100 and 1150.
		for (int pts = 1023; pts < 1150; pts += 23) {
			sink.write(null, 8, pts, AAC_FRAME);
		}
		sink.write(null, 16, 1150, inter);
		// The last frame waits in the cache for audio that never comes; flush hands it on.
		sink.flush();

		assertEquals(1, output.headers);
		assertTrue(output.tags.size() >= 10);
		long last = 0;
		int keyFrames = 0;
		for (int i = 0; i < output.tags.size(); i++) {
			Object[] tag = output.tags.get(i);
			long timestamp = (Long) tag[1];
			// Timestamps must never go backwards, even though the writes above interleave audio
			// and video out of time order.
			assertTrue("tag " + i + " at " + timestamp + " after " + last, timestamp >= last);
			last = timestamp;
			ByteBuffer body = ByteBuffer.wrap((byte[]) tag[2]);
			if ((Integer) tag[0] == 8) {
				AudioTag audio = new AudioTag();
				audio.unpack(body);
				assertEquals(AudioTag.FORMAT_AAC, audio.getSoundFormat());
				assertArrayEquals(audio.getPacketType() == AudioTag.AAC_SEQUENCE_HEADER
						? AUDIO_CONFIG : AAC_FRAME, audio.getBody());
				continue;
			}
			VideoTag video = new VideoTag();
			video.unpack(body);
			assertEquals(VideoTag.CODEC_ID_AVC, video.getCodecId());
			if (video.getFrameType() == VideoTag.AVC_KEY_FRAME && video.getPacketType() == VideoTag.AVC_NALU) {
				VideoTag previous = new VideoTag();
				// The tag just before a key-frame NALU must be the AVC sequence header built from
				// the SPS and PPS.
				previous.unpack(ByteBuffer.wrap((byte[]) output.tags.get(i - 1)[2]));
				assertEquals(VideoTag.AVC_SEQUENCE_HEADER, previous.getPacketType());
				// The four-byte start code is replaced by a four-byte big-endian length; only the
				// low byte is set here, which holds because IDR is shorter than 256 bytes.
				assertArrayEquals(join(new byte[] {0, 0, 0, (byte) IDR.length}, IDR), video.getBody());
				keyFrames++;
			}
		}
		assertEquals(1, keyFrames);
		// Timestamps come out relative to the first frame at 1000, so the video frame written at
		// 1150 appears as 150.
		assertEquals(150L, output.tags.get(output.tags.size() - 1)[1]);
		// onComplete must follow every tag, including the frame that flush released.
		assertEquals(output.tags.size(), output.completedAt);
	}

}
