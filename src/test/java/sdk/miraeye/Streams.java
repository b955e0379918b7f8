/*
 * Holds what the network tests share: startRtmpServer runs nginx once per JVM and returns only
 * when its port accepts connections, largeDecoderBuffers installs a pass-through Robolectric
 * decoder, and tags replays a fixed second of AVC and AAC writes through an FlvDataSink,
 * collecting each tag body with its timestamp.
 */
package sdk.miraeye;

import static sdk.miraeye.avc.AvcTest.IDR;
import static sdk.miraeye.avc.AvcTest.PPS;
import static sdk.miraeye.avc.AvcTest.SPS;
import static sdk.miraeye.avc.AvcTest.START4;
import static sdk.miraeye.avc.AvcTest.join;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig;

import sdk.miraeye.codec.FlvDataSink;
import sdk.miraeye.flv.AudioDataHeader;
import sdk.miraeye.flv.Header;
import sdk.miraeye.flv.TagHeader;
import sdk.miraeye.flv.VideoDataHeader;

/** What the network tests share: the RTMP server, and tags as FlvDataSink makes them. */
public class Streams {

	/**
	 * The port must match the one nginx/rtmp.conf listens on and the one startRtmpServer polls.
	 */
	public static final String RTMP = "rtmp://127.0.0.1:19350/live/";

	/**
	 * Guarded by the synchronized start method, so concurrent callers start only one server.
	 */
	private static Process _nginx;

	/** Starts nginx-rtmp from nginx/rtmp.conf once for this JVM; it stops when the JVM ends. */
	public static synchronized void startRtmpServer() throws Exception {
		if (_nginx != null) {
			return;
		}
		// target/nginx becomes nginx's prefix for the files it writes, and the error log goes
		// there.
		File prefix = new File("target/nginx");
		prefix.mkdirs();
		_nginx = new ProcessBuilder("nginx", "-p", prefix.getAbsolutePath(), "-e", "error.log",
				"-c", new File("nginx/rtmp.conf").getAbsolutePath()).inheritIO().start();
		// The hook destroys the process when the JVM exits, so the server does not outlive the
		// test run.
		Runtime.getRuntime().addShutdownHook(new Thread(_nginx::destroy));
		// Polls up to 100 times, 50 ms apart, for about five seconds, and returns at the first
		// successful connection; if none succeeds, an IOException ends the wait.
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("127.0.0.1", 19350)) {
				return;
			} catch (IOException notYet) {
				Thread.sleep(50);
			}
		}
		throw new IOException("nginx did not start");
	}

	/**
	 * The device's decoders: Robolectric's pass the input through in buffers of 512 bytes unless
	 * told otherwise, and key frames are larger.
	 */
	public static void largeDecoderBuffers() {
		// 1 << 20 bytes for both input and output buffers; the codec copies input to output
		// unchanged.
		ShadowMediaCodec.addDecoder("video/avc", new CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in)));
	}

	/** An audio or video tag body with its timestamp. */
	public static class Tag {
		public final boolean video;
		public final long timestamp;
		public final byte[] body;

		public Tag(boolean video, long timestamp, byte[] body) {
			this.video = video;
			this.timestamp = timestamp;
			this.body = body;
		}
	}

	/** The tags of one second of a stream: AAC and AVC sequence headers, then frames. */
	public static List<Tag> tags() {
		final List<Tag> tags = new ArrayList<>();
		FlvDataSink sink = new FlvDataSink(new FlvDataSink.Output() {
			public void onHeader(Header header) {
			}
			public void onAudioTag(TagHeader tagHeader, AudioDataHeader dataHeader, byte[] data) {
				tags.add(new Tag(false, tagHeader.getTimestamp(), data));
			}
			public void onVideoTag(TagHeader tagHeader, VideoDataHeader dataHeader, byte[] data) {
				tags.add(new Tag(true, tagHeader.getTimestamp(), data));
			}
			public void onComplete() {
			}
		});
		// The start-coded SPS and PPS go in with flags 18, and the two audio config bytes with
		// flags 10, both at time 0 and before any frame.
		sink.write(null, 18, 0, join(START4, SPS, START4, PPS));
		sink.write(null, 10, 0, new byte[] {0x12, 0x08});
		// Steps of 10 ms over 0..1000: video every 50 ms (21 frames), audio every 20 ms (51
		// frames), all stamped 1000 + ms.
		for (int ms = 0; ms <= 1000; ms += 10) {
			if (ms % 50 == 0) {
				// At 0, 500 and 1000 ms the frame is the IDR unit with flags 17; the others are a
				// three-byte unit with flags 16 whose last byte follows ms, so their bodies
				// differ.
				sink.write(null, ms % 500 == 0 ? 17 : 16, 1000 + ms,
						join(START4, ms % 500 == 0 ? IDR : new byte[] {0x41, (byte) 0x9A, (byte) ms}));
			}
			if (ms % 20 == 0) {
				// Audio frames carry flags 8 and a three-byte body whose last byte also follows
				// ms.
				sink.write(null, 8, 1000 + ms, new byte[] {0x21, 0x10, (byte) ms});
			}
		}
		return tags;
	}

}
