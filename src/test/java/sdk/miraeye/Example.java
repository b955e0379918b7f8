/*
 * publish makes up NV21 frames on a 50 ms grid, converts each to I420, filters it and hands it to
 * the video encoder, then feeds the audio encoder enough PCM blocks to catch up with the frame's
 * time; the FlvDataSink callbacks forward each tag body with its timestamp to the session. run
 * starts the local server, opens a counting PlaySession and a NetStream rendered by Video on one
 * URI, publishes for four seconds and prints the counts and the decoded size, asserting nothing.
 */
package sdk.miraeye;

import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.net.Uri;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sdk.miraeye.codec.AvAudioEncoder;
import sdk.miraeye.codec.FlvDataSink;
import sdk.miraeye.codec.MediaEncoder;
import sdk.miraeye.flv.AudioDataHeader;
import sdk.miraeye.flv.Header;
import sdk.miraeye.flv.TagHeader;
import sdk.miraeye.flv.VideoDataHeader;
import sdk.miraeye.mopi.Filters;
import sdk.miraeye.net.PlaySession;
import sdk.miraeye.net.PublishSession;
import sdk.miraeye.player.EventListener;
import sdk.miraeye.player.NetStatusEvent;
import sdk.miraeye.player.NetStream;
import sdk.miraeye.player.Video;
import sdk.miraeye.yuv.ImageTransform;

/**
 * The README's example, not a test: camera frames and a tone, made up here, go through
 * ImageTransform, Filters and the encoders into FLV tags that a PublishSession sends over RTMP,
 * while NetStream and Video play the stream back. Run it with `mvn -q test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	/**
	 * Frames are 160x120; RATE is the audio sample rate in Hz, used both to make the tone and to
	 * turn sample counts into ms.
	 */
	static final int WIDTH = 160, HEIGHT = 120, RATE = 44100;

	/** Publishes seconds of synthetic camera frames (NV21) and a 440 Hz tone; returns the tags sent. */
	public static int publish(final PublishSession session, int seconds) throws Exception {
		final AtomicInteger sent = new AtomicInteger();
		// The header and completion callbacks do nothing; only tag bodies go to the session, each
		// with its tag's timestamp, and each one is counted.
		FlvDataSink sink = new FlvDataSink(new FlvDataSink.Output() {
			public void onHeader(Header header) {
			}
			public void onAudioTag(TagHeader tagHeader, AudioDataHeader dataHeader, byte[] data) {
				// The third argument is the packet's lifetime, which
				// packetsPastTheirLifetimeAreDropped in RtmpSessionTest exercises.
				session.sendAudio(tagHeader.getTimestamp(), data, 1000);
				sent.incrementAndGet();
			}
			public void onVideoTag(TagHeader tagHeader, VideoDataHeader dataHeader, byte[] data) {
				session.sendVideo(tagHeader.getTimestamp(), data, 1000);
				sent.incrementAndGet();
			}
			public void onComplete() {
			}
		});
		MediaEncoder video = MediaEncoder.createVideoEncoder(sink);
		video.prepare(MediaFormat.createVideoFormat("video/avc", WIDTH, HEIGHT));
		AvAudioEncoder audio = new AvAudioEncoder(sink);
		audio.prepare(MediaFormat.createAudioFormat("audio/mp4a-latm", RATE, 1));
		ImageTransform toI420 = new ImageTransform(ImageTransform.COLOR_FORMAT_NV21,
				ImageTransform.COLOR_FORMAT_I420, new Point(WIDTH, HEIGHT));
		// One cache buffer, sized by the transform, is reused for every frame.
		byte[] cache = new byte[toI420.getCacheBytes()];
		// Two workers and a single WALDEN_FILTER stage.
		Filters filters = new Filters(2, WIDTH, HEIGHT, Filters.WALDEN_FILTER);

		long start = System.currentTimeMillis();
		int samples = 0;
		// Twenty frames per second: frame n is due at n * 50 ms but is stamped with the real
		// elapsed time, not n * 50.
		for (int frame = 0; frame < seconds * 20; frame++) {
			long time = System.currentTimeMillis() - start;
			byte[] nv21 = new byte[toI420.getInputBytes()];
			for (int i = 0; i < nv21.length; i++) {
				// Luma is a horizontal ramp that moves 4 per frame, so pixel x of frame 2 holds x
				// + 8, wrapping past 255; the chroma bytes alternate 128 and 168.
				nv21[i] = (byte) (i < WIDTH * HEIGHT ? i % WIDTH + frame * 4 : 128 + (i % 2) * 40);
			}
			// NV21 and I420 both take 12 bits per pixel, so the output buffer can use the input's
			// length.
			byte[] i420 = new byte[nv21.length];
			filters.process(toI420.transform(nv21, cache), i420);
			video.write(time, i420);
			// Audio catches up with the video clock in 1024-sample blocks: at 100 ms, blocks start
			// at samples 0, 1024, 2048, 3072 and 4096 (92 ms), and 5120 (116 ms) waits for a later
			// frame, so audio leads by at most one block.
			for (; samples * 1000L / RATE < time; samples += 1024) {
				// 1024 samples of 16-bit mono, little-endian, fill exactly 2048 bytes.
				ByteBuffer pcm = ByteBuffer.allocate(2048).order(ByteOrder.LITTLE_ENDIAN);
				for (int i = 0; i < 1024; i++) {
					// The phase runs on the absolute sample index, so consecutive blocks join
					// without a jump.
					pcm.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * (samples + i) / RATE)));
				}
				// The timestamp comes from the sample count, so audio times stay evenly spaced
				// however the loop is timed.
				audio.write(samples * 1000L / RATE, pcm.array());
			}
			// Sleeping until the next frame's slot keeps the 50 ms grid; when the loop runs late
			// the sleep is 0 and the next frame follows at once.
			Thread.sleep(Math.max(0, (frame + 1) * 50 - (System.currentTimeMillis() - start)));
		}
		video.release();
		audio.release();
		filters.release();
		toI420.release();
		return sent.get();
	}

	@Test
	public void run() throws Exception {
		// The server starts only once per JVM, so this can run alongside the other network tests.
		Streams.startRtmpServer();
		Streams.largeDecoderBuffers();
		// PublishSession.create rejects a URI without a token, as publishNeedsToken shows; both
		// play sessions use the same URI.
		Uri uri = Uri.parse(Streams.RTMP + "example?token=example");
		final AtomicInteger received = new AtomicInteger();
		// No listener is given, so nothing here waits for the connection.
		PublishSession publisher = PublishSession.create(PublishSession.PROTOCOL_RTMP, uri, null);
		// Counts every audio and video packet the server relays, for comparison with the number
		// sent.
		PlaySession counter = PlaySession.create(PlaySession.PROTOCOL_RTMP, uri, 500, new PlaySession.Listener() {
			public void onAudio(long timestamp, byte[] packet, PlaySession session) {
				received.incrementAndGet();
			}
			public void onVideo(long timestamp, byte[] packet, PlaySession session) {
				received.incrementAndGet();
			}
			public void onConnected(PlaySession session) {
			}
			public void onClose(PlaySession session) {
			}
		});

		NetStream stream = NetStream.create(PlaySession.PROTOCOL_RTMP);
		Video video = Video.create();
		// A Surface over SurfaceTexture(0) gives Video somewhere to render.
		Surface surface = new Surface(new SurfaceTexture(0));
		video.setSurface(surface);
		video.attachNetStream(stream);
		stream.addEventListener(NetStatusEvent.class, new EventListener() {
			public void onEvent(Object event) {
				System.out.println("status: " + ((NetStatusEvent) event).code());
			}
		});
		stream.play(uri);
		// Half a second lets the players connect before publishing starts, and the second pause
		// after publishing lets the last tags arrive before counting.
		Thread.sleep(500);

		int sent = publish(publisher, 4);
		Thread.sleep(500);
		System.out.println("tags sent: " + sent + ", received: " + received.get());
		System.out.println("video size: " + video.getVideoWidth() + "x" + video.getVideoHeight());
		counter.close();
		publisher.close();
		stream.close();
		video.dispose();
		surface.release();
	}

}
