/*
 * Covers the playback side end to end and in parts. NetStream with Video plays a stream published
 * over RTMP or Soup, and SoupDataSource turns a Soup stream into FLV bytes for ExoPlayer. The unit
 * tests cover listener removal, reattaching Video, and audio speedup in PlaybackSynchronizer. The
 * RTMP server and a SoupRelayServer start once for the class, and each test first gets large
 * decoder buffers. Events gathers NetStatusEvent codes posted from other threads and polls for an
 * expected code; Holder hands Video a SurfaceHolder whose Surface already exists.
 */
package sdk.miraeye.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.google.android.exoplayer.C;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.upstream.DataSpec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sdk.miraeye.Example;
import sdk.miraeye.Streams;
import sdk.miraeye.Streams.Tag;
import sdk.miraeye.flv.Header;
import sdk.miraeye.net.PlaySession;
import sdk.miraeye.net.PublishSession;
import sdk.miraeye.net.RtmpSessionTest;
import soup.SoupRelayServer;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

	static class Events implements EventListener {
		/**
		 * The list is synchronized because codes are added from the stream's threads while the
		 * test thread reads them.
		 */
		final List<String> codes = Collections.synchronizedList(new ArrayList<String>());

		public void onEvent(Object event) {
			codes.add(((NetStatusEvent) event).code());
		}

		/**
		 * Polls every 10 ms for at most 500 rounds, about 5 s, then reports whether the code was
		 * seen.
		 */
		boolean await(String code) throws InterruptedException {
			for (int i = 0; i < 500 && !codes.contains(code); i++) {
				Thread.sleep(10);
			}
			return codes.contains(code);
		}
	}

	/** A SurfaceHolder whose surface exists already. */
	static class Holder implements SurfaceHolder {
		private final Surface _surface;

		Holder(Surface surface) {
			_surface = surface;
		}

		/**
		 * Callbacks are dropped: the surface exists before Video gets the holder, and this holder
		 * never reports a change.
		 */
		public void addCallback(Callback callback) {
		}
		public void removeCallback(Callback callback) {
		}
		public boolean isCreating() {
			return false;
		}
		public void setType(int type) {
		}
		public void setFixedSize(int width, int height) {
		}
		public void setSizeFromLayout() {
		}
		public void setFormat(int format) {
		}
		public void setKeepScreenOn(boolean screenOn) {
		}
		public Canvas lockCanvas() {
			return null;
		}
		public Canvas lockCanvas(Rect dirty) {
			return null;
		}
		public void unlockCanvasAndPost(Canvas canvas) {
		}
		public Rect getSurfaceFrame() {
			return null;
		}
		public Surface getSurface() {
			return _surface;
		}
	}

	private static SoupRelayServer _soup;

	@BeforeClass
	public static void startServers() throws Exception {
		Streams.startRtmpServer();
		_soup = new SoupRelayServer(0);
	}

	@AfterClass
	public static void stopSoup() throws Exception {
		_soup.close();
	}

	@Before
	public void decoders() {
		Streams.largeDecoderBuffers();
	}

	/** Plays while encoded tags are published for 2 s; the publisher leaves, or the stream closes. */
	private static void play(int protocol, Uri uri, boolean holder, boolean publisherLeaves) throws Exception {
		final PublishSession publish = RtmpSessionTest.connected(protocol, uri);
		NetStream stream = NetStream.create(protocol);
		Video video = Video.create();
		Surface surface = new Surface(new SurfaceTexture(0));
		// The plain surface is set before attachNetStream and the holder after it, so each run
		// exercises one of the two orders.
		if (!holder) {
			video.setSurface(surface);
		}
		video.attachNetStream(stream);
		if (holder) {
			video.setDisplay(new Holder(surface));
		}
		Events events = new Events();
		stream.addEventListener(NetStatusEvent.class, events);
		stream.play(uri);
		assertTrue(events.await("NetStream.Connect.Success"));

		Thread publishing = new Thread(() -> {
			try {
				Example.publish(publish, 2);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		publishing.start();
		int first = -1, longest = 0;
		// Samples the buffer length every 20 ms while publishing runs; first keeps the first
		// sample, and the buffer must later grow past it, which shows tags are being buffered
		// ahead of playback.
		while (publishing.isAlive()) {
			first = first < 0 ? stream.getBufferLength() : first;
			longest = Math.max(longest, stream.getBufferLength());
			Thread.sleep(20);
		}
		assertTrue(longest > first);
		assertTrue(events.await("NetStream.Video.DimensionChange"));
		assertTrue(events.codes.contains("NetStream.Buffer.Full"));
		assertEquals(100, video.getVideoWidth());
		assertEquals(100, video.getVideoHeight());

		if (publisherLeaves) {
			publish.close();
			assertTrue(events.await("NetStream.Connect.Close"));
			// When the publisher leaves, NetStream.Failed must come directly before Connect.Close;
			// when the player closes instead, only Connect.Close is awaited.
			assertEquals("NetStream.Failed", events.codes.get(events.codes.indexOf("NetStream.Connect.Close") - 1));
		} else {
			stream.close();
			assertTrue(events.await("NetStream.Connect.Close"));
			publish.close();
		}
		// Video is disposed before the surface it draws on is released.
		video.dispose();
		surface.release();
	}

	@Test
	public void playsRtmp() throws Exception {
		play(PlaySession.PROTOCOL_RTMP, Uri.parse(Streams.RTMP + "playback?token=playback"), false, true);
	}

	@Test
	public void playsSoup() throws Exception {
		play(PlaySession.PROTOCOL_SOUP, Uri.parse("soup://127.0.0.1:" + _soup.getPort() + "/?token=playback"), false, true);
	}

	@Test
	public void playsOnSurfaceHolder() throws Exception {
		play(PlaySession.PROTOCOL_RTMP, Uri.parse(Streams.RTMP + "holder?token=holder"), true, false);
	}

	private static byte[] read(SoupDataSource source, int length) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1000];
		// Reads up to length bytes in chunks of at most 1000, sleeping 10 ms after an empty read,
		// for at most 500 rounds; the caller then checks whether every byte came.
		for (int i = 0; i < 500 && out.size() < length; i++) {
			int read = source.read(buffer, 0, Math.min(buffer.length, length - out.size()));
			out.write(buffer, 0, read);
			Thread.sleep(read == 0 ? 10 : 0);
		}
		return out.toByteArray();
	}

	@Test
	public void soupDataSourceGivesFlv() throws Exception {
		Uri uri = Uri.parse("soup://127.0.0.1:" + _soup.getPort() + "/?token=source");
		PublishSession publish = RtmpSessionTest.connected(PublishSession.PROTOCOL_SOUP, uri);
		final ExoPlayer.Listener[] listener = new ExoPlayer.Listener[1];
		// The ExoPlayer stub has only addListener, so a lambda can serve as the player; it keeps
		// the listener that SoupDataSource adds so the test can call it later.
		SoupDataSource source = new SoupDataSource(PlaySession.PROTOCOL_SOUP, l -> listener[0] = l);
		assertEquals(C.LENGTH_UNBOUNDED, source.open(new DataSpec(uri)));
		// Gives the source time to join the relay before tags are sent, because the relay passes
		// tags only to players already registered.
		Thread.sleep(500);

		List<Tag> tags = Streams.tags();
		RtmpSessionTest.send(publish, tags, 1000);
		// Expected FLV size: 13 bytes for the file header plus the first previous-tag size, then
		// for each tag an 11-byte tag header, the body and a 4-byte previous-tag size. For
		// example, a single 20-byte tag gives 13 + 35 = 48.
		int length = 13;
		for (Tag tag : tags) {
			length += 11 + tag.body.length + 4;
		}
		byte[] flv = read(source, length);
		assertEquals(length, flv.length);
		ByteBuffer in = ByteBuffer.wrap(flv);
		byte[] header = new byte[13];
		in.get(header);
		assertArrayEquals(new Header().encode(), header);
		for (Tag tag : tags) {
			assertEquals(tag.video ? 9 : 8, in.get());
			assertEquals(tag.body.length, in.getShort() << 8 | in.get() & 0xff);
			// FLV keeps the low 24 bits of the timestamp big-endian, then an extended byte holding
			// bits 24 to 31; for example, bytes 00 03 E8 00 give 1000.
			assertEquals(tag.timestamp, (in.getShort() & 0xffff) << 8 | in.get() & 0xff | in.get() << 24);
			// Skips the 3-byte stream id.
			in.position(in.position() + 3);
			byte[] body = new byte[tag.body.length];
			in.get(body);
			assertArrayEquals(tag.body, body);
			// Each tag is followed by its previous-tag size, which is 11 plus the body length.
			assertEquals(11 + body.length, in.getInt());
		}

		// A second open must yield the same FLV bytes again, header included, although nothing
		// more is published.
		assertEquals(C.LENGTH_UNBOUNDED, source.open(new DataSpec(uri)));
		assertArrayEquals(flv, read(source, length));
		listener[0].onPlayerStateChanged(true, ExoPlayer.STATE_READY);
		source.release();
		// After release, read answers -1, the end-of-stream value of the DataSource contract.
		assertEquals(-1, source.read(new byte[10], 0, 10));
		publish.close();
	}

	@Test
	public void listenersMayLeaveDuringAnEvent() {
		final NetStream stream = NetStream.create(PlaySession.PROTOCOL_RTMP);
		final List<String> heard = new ArrayList<>();
		for (int i = 0; i < 2; i++) {
			stream.addEventListener(NetStatusEvent.class, new EventListener() {
				public void onEvent(Object event) {
					heard.add(((NetStatusEvent) event).code());
					stream.removeEventListener(NetStatusEvent.class, this);
				}
			});
		}
		stream.close();
		assertEquals(Arrays.asList("NetStream.Connect.Close", "NetStream.Connect.Close"), heard);
	}

	@Test
	public void videoAttachedAgainLeavesTheOldStream() throws Exception {
		// After the video moves to the second stream, closing the first must not cut it off:
		// frames 600 apart must still fill the new stream's buffer and raise Buffer.Full on it.
		NetStream old = NetStream.create(PlaySession.PROTOCOL_RTMP);
		NetStream stream = NetStream.create(PlaySession.PROTOCOL_RTMP);
		InternalVideo video = (InternalVideo) Video.create();
		video.attachNetStream(old);
		video.attachNetStream(stream);
		Events events = new Events();
		stream.addEventListener(NetStatusEvent.class, events);
		old.close();
		video.onVideo(0, new byte[0], null);
		video.onVideo(600, new byte[0], null);
		assertTrue(events.await("NetStream.Buffer.Full"));
		video.dispose();
	}

	@Test
	public void surplusBufferSpeedsUpAudio() throws Exception {
		PlaybackSynchronizer synchronizer = new PlaybackSynchronizer(new InternalVideo(), 1000, 2000);
		final List<Double> speeds = new ArrayList<>();
		// speedup is overridden to record each requested speed instead of changing playback.
		AudioPlayback playback = new AudioPlayback(synchronizer, new byte[] {(byte) 0xAF, 0, 0x12, 0x08}) {
			@Override
			public void speedup(double speed) {
				speeds.add(speed);
			}
		};
		synchronizer.feedVideo(0, new byte[0], null);
		synchronizer.feedVideo(5000, new byte[0], null);
		// Polls for up to 5 s because the buffer length may lag behind the feed calls; video 5000
		// apart leaves far more buffer than the 1000 and 2000 given to the synchronizer.
		for (int i = 0; i < 500 && synchronizer.getBufferLength() < 5000; i++) {
			Thread.sleep(10);
		}
		synchronizer.rendered(false, 0);
		synchronizer.beforeAudioRender(0, playback);
		assertTrue(speeds.toString(), speeds.get(0) > 1);
		playback.dispose();
		synchronizer.dispose();
	}

}
