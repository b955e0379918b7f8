/*
 * Runs the real encoders into a recording sink, then checks the flags, order and timestamps of
 * what they wrote. The video test also replays those writes through FlvDataSink and checks the
 * sequence header's configuration record against the SPS. The flag values asserted are the ones
 * the encoders emit: 18, then 17 and 16 for video, and 10, then 8 for audio.
 */
package sdk.miraeye.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sdk.miraeye.avc.ByteStream;
import sdk.miraeye.avc.DecoderConfigurationRecord;
import sdk.miraeye.avc.NaluType;
import sdk.miraeye.flv.AudioDataHeader;
import sdk.miraeye.flv.Header;
import sdk.miraeye.flv.TagHeader;
import sdk.miraeye.flv.VideoDataHeader;

@RunWith(RobolectricTestRunner.class)
public class EncoderTest {

	/** Each write as {flags, pts, bytes}. */
	public static class Writes implements DataSink {
		/**
		 * An encoder may fill this from its own thread while the test reads it, which is why the
		 * methods are synchronized.
		 */
		public final List<Object[]> writes = new ArrayList<>();

		@Override
		public synchronized void write(MediaFormat format, int flags, long pts, byte[] rawdata) {
			writes.add(new Object[] {flags, pts, rawdata});
		}

		@Override
		public void flush() {
		}

		public synchronized int count(int flags) {
			int count = 0;
			for (Object[] write : writes) {
				count += (Integer) write[0] == flags ? 1 : 0;
			}
			return count;
		}

		/**
		 * Polls up to 500 times, 10 ms apart, for about five seconds, and returns quietly on
		 * timeout; the assertions that follow then report the shortfall.
		 */
		public void await(int flags, int count) throws InterruptedException {
			for (int i = 0; i < 500 && count(flags) < count; i++) {
				Thread.sleep(10);
			}
		}
	}

	/** A frame of the given size with a moving gradient, I420. */
	public static byte[] i420(int width, int height, int n) {
		// 4:2:0 layout at 1.5 bytes per pixel, so 64x48 gives 4608 bytes.
		byte[] frame = new byte[width * height * 3 / 2];
		for (int i = 0; i < frame.length; i++) {
			// Luma ramps by 4 per column and shifts by 8 per frame n; chroma is flat at 128 + n.
			frame[i] = (byte) (i < width * height ? (i % width) * 4 + n * 8 : 128 + n);
		}
		return frame;
	}

	/** 1024 samples of a 440 Hz tone at 44100 Hz, 16-bit little-endian. */
	public static byte[] tone(int n) {
		ByteBuffer pcm = ByteBuffer.allocate(2048).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < 1024; i++) {
			// Block n continues the sine from sample n * 1024, so consecutive blocks join without
			// a jump.
			pcm.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * (n * 1024 + i) / 44100)));
		}
		return pcm.array();
	}

	@Test
	public void videoEncoderWritesConfigThenFrames() throws Exception {
		Writes sink = new Writes();
		MediaEncoder encoder = MediaEncoder.createVideoEncoder(sink);
		MediaFormat format = MediaFormat.createVideoFormat("video/avc", 64, 48);
		format.setInteger(MediaFormat.KEY_BIT_RATE, 200000);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, 20);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
		encoder.prepare(format);
		for (int n = 0; n < 6; n++) {
			// Frame n is stamped n * 50 ms and written about 50 ms after the previous one,
			// matching the 20 fps in the format.
			encoder.write(n * 50, i420(64, 48, n));
			Thread.sleep(50);
		}
		// Waits for five writes with flags 16 before release, so the frames are in the sink before
		// the encoder stops.
		sink.await(16, 5);
		encoder.release();

		Object[] config = sink.writes.get(0);
		assertEquals(18, config[0]);
		ByteStream stream = new ByteStream();
		// The first write holds the SPS, then the PPS, in start-coded form; the SPS's NAL type is
		// in the low five bits of its first byte.
		stream.decode((byte[]) config[2], true);
		byte[] sps = stream.pop().data();
		assertEquals(NaluType.SPS, sps[0] & 0x1f);
		assertEquals(NaluType.PPS, stream.pop().type());
		// The first frame after the config is flagged 17, and every later write is 16 or 17 with a
		// larger pts than the one before it.
		assertEquals(17, sink.writes.get(1)[0]);
		long last = -1;
		for (Object[] write : sink.writes.subList(1, sink.writes.size())) {
			assertTrue((Integer) write[0] == 16 || (Integer) write[0] == 17);
			assertTrue((Long) write[1] > last);
			last = (Long) write[1];
		}

		final List<byte[]> videoTags = new ArrayList<>();
		FlvDataSink flv = new FlvDataSink(new FlvDataSink.Output() {
			public void onHeader(Header header) {
			}
			public void onAudioTag(TagHeader tagHeader, AudioDataHeader dataHeader, byte[] data) {
			}
			public void onVideoTag(TagHeader tagHeader, VideoDataHeader dataHeader, byte[] data) {
				videoTags.add(data);
			}
			public void onComplete() {
			}
		}, true, false);
		for (Object[] write : sink.writes) {
			flv.write(null, (Integer) write[0], (Long) write[1], (byte[]) write[2]);
		}
		byte[] sequenceHeader = videoTags.get(0);
		// Byte 1 of a VideoDataHeader's encoding is the AVC packet type, which is 0 for the
		// configuration record.
		assertEquals(0, sequenceHeader[1]);
		DecoderConfigurationRecord record = new DecoderConfigurationRecord();
		// The record starts after the 5-byte AVC tag header.
		record.decode(Arrays.copyOfRange(sequenceHeader, 5, sequenceHeader.length));
		// The record's profile and level must equal SPS bytes 1 and 3, and its first SPS must be
		// the SPS itself.
		assertEquals(sps[1] & 0xff, record.getProfileIndicator());
		assertEquals(sps[3] & 0xff, record.getLevelIndicator());
		assertArrayEquals(sps, record.getSPS(0));
	}

	/**
	 * True while any thread's stack contains AvAudioEncoder.run; after release none may, so
	 * release has to end the encoding thread.
	 */
	private static boolean audioThreadRunning() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement element : stack) {
				if (element.getClassName().equals(AvAudioEncoder.class.getName()) && element.getMethodName().equals("run")) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void audioEncoderWritesConfigOnceThenFrames() throws Exception {
		Writes sink = new Writes();
		AvAudioEncoder encoder = new AvAudioEncoder(sink);
		MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1);
		format.setInteger("bitrate", 64000);
		encoder.prepare(format);
		// Chunks of 2048 samples, as AudioRecord.read may give, each make two frames.
		for (int n = 0; n < 4; n++) {
			// Chunk n joins tone blocks 2n and 2n + 1: 4096 bytes, or 2048 samples.
			byte[] chunk = ByteBuffer.allocate(4096).put(tone(2 * n)).put(tone(2 * n + 1)).array();
			// Times are 0, 46, 92 and 139 ms, since 2048 samples span about 46.4 ms.
			encoder.write(n * 2048 * 1000L / 44100, chunk);
		}
		// Four chunks of two frames each give eight frames with flags 8.
		sink.await(8, 8);
		encoder.release();
		assertFalse(audioThreadRunning());

		// The config goes out once and first, with flags 10, however many chunks arrive.
		assertEquals(1, sink.count(10));
		assertArrayEquals(new byte[] {0x12, 0x08}, (byte[]) sink.writes.get(0)[2]);
		assertEquals(8, sink.count(8));
		// Starting at -23 lets the first frame, at pts 0, pass the same step check as the rest.
		long last = -23;
		for (Object[] write : sink.writes.subList(1, sink.writes.size())) {
			// Each frame advances by 1024 / 44100 s, about 23.2 ms, within 1 ms of rounding.
			assertEquals(1024 * 1000.0 / 44100, (Long) write[1] - last, 1);
			assertTrue(((byte[]) write[2]).length > 0);
			last = (Long) write[1];
		}
	}

}
