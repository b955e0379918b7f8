/*
 * Publishes and plays through the local nginx RTMP server. The listeners turn session callbacks
 * into latches and a list of Tags, send pushes a tag list with a 5000 lifetime, and assertRelayed
 * compares what the player got. QoS counters are read only after queryQos, and the tests cover
 * lifetime drops, the token check and a closed port.
 */
package sdk.miraeye.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import sdk.miraeye.Streams;
import sdk.miraeye.Streams.Tag;

@RunWith(RobolectricTestRunner.class)
public class RtmpSessionTest {

	public static class Publisher implements PublishSession.Listener {
		public final CountDownLatch connected = new CountDownLatch(1);
		public final CountDownLatch closed = new CountDownLatch(1);

		public void onConnected(PublishSession session) {
			connected.countDown();
		}

		public void onClose(PublishSession session) {
			closed.countDown();
		}
	}

	public static class Player implements PlaySession.Listener {
		/**
		 * Synchronized because session callbacks add tags while the test thread reads and clears
		 * the list.
		 */
		public final List<Tag> received = Collections.synchronizedList(new ArrayList<Tag>());
		public final CountDownLatch connected = new CountDownLatch(1);
		public final CountDownLatch closed = new CountDownLatch(1);

		public void onAudio(long timestamp, byte[] packet, PlaySession session) {
			received.add(new Tag(false, timestamp, packet));
		}

		public void onVideo(long timestamp, byte[] packet, PlaySession session) {
			received.add(new Tag(true, timestamp, packet));
		}

		public void onConnected(PlaySession session) {
			connected.countDown();
		}

		public void onClose(PlaySession session) {
			closed.countDown();
		}

		/**
		 * Polls for up to five seconds and returns quietly on timeout; assertRelayed or the size
		 * checks then report a short count.
		 */
		public void await(int count) throws InterruptedException {
			for (int i = 0; i < 500 && received.size() < count; i++) {
				Thread.sleep(10);
			}
		}
	}

	/** A publishing session that has connected. */
	public static PublishSession connected(int protocol, Uri uri) throws InterruptedException {
		Publisher publisher = new Publisher();
		PublishSession session = PublishSession.create(protocol, uri, publisher);
		// Fails the test unless onConnected arrives within five seconds.
		assertTrue(publisher.connected.await(5, TimeUnit.SECONDS));
		return session;
	}

	/** How many of the tags are video, or audio. */
	public static int count(List<Tag> tags, boolean video) {
		int count = 0;
		for (Tag tag : tags) {
			count += tag.video == video ? 1 : 0;
		}
		return count;
	}

	/**
	 * offset shifts every timestamp, and the lifetime of 5000 keeps packets from being dropped as
	 * late during a normal run.
	 */
	public static void send(PublishSession session, List<Tag> tags, long offset) {
		for (Tag tag : tags) {
			if (tag.video) {
				session.sendVideo(tag.timestamp + offset, tag.body, 5000);
			} else {
				session.sendAudio(tag.timestamp + offset, tag.body, 5000);
			}
		}
	}

	/** The player got the publisher's tags in order, with their timestamps. */
	public static void assertRelayed(List<Tag> sent, List<Tag> received) {
		assertEquals(sent.size(), received.size());
		for (int i = 0; i < sent.size(); i++) {
			assertEquals("tag " + i, sent.get(i).video, received.get(i).video);
			assertEquals("tag " + i, sent.get(i).timestamp, received.get(i).timestamp);
			assertArrayEquals("tag " + i, sent.get(i).body, received.get(i).body);
		}
	}

	/** Moves the clock of the main loop past the sessions' next QoS queries. */
	static void queryQos() {
		// Robolectric advances its own clock by 150 ms, so no real time passes.
		Shadows.shadowOf(MainLoop.myHandler().getLooper()).idleFor(Duration.ofMillis(150));
	}

	@BeforeClass
	public static void startServer() throws Exception {
		Streams.startRtmpServer();
	}

	@Test
	public void publishAndPlay() throws Exception {
		// Publishing needs the token query, while playing the same stream name does not.
		PublishSession publish = connected(PublishSession.PROTOCOL_RTMP, Uri.parse(Streams.RTMP + "jobs?token=secret"));
		Player player = new Player();
		PlaySession play = PlaySession.create(PlaySession.PROTOCOL_RTMP,
				Uri.parse(Streams.RTMP + "jobs"), 500, player);
		assertTrue(player.connected.await(5, TimeUnit.SECONDS));

		List<Tag> tags = Streams.tags();
		// Sent with the tags' own timestamps, which run from 1000 to 2000 ms.
		send(publish, tags, 0);
		player.await(tags.size());
		assertRelayed(tags, player.received);

		queryQos();
		long outgoing = publish.getQos().getOutgoingBytes();
		assertTrue(outgoing > 0);
		// One outgoing packet per tag published, and one incoming packet per tag played.
		assertEquals(tags.size(), publish.getQos().getOutgoingPackets());
		assertEquals(tags.size(), play.getQos().getIncomingPackets());
		assertTrue(play.getQos().getIncomingBytes() > 0);

		player.received.clear();
		// With video off the player must get only audio, so waiting for the audio count is enough.
		play.enableVideo(false);
		// Offset 2000 keeps timestamps from going back: the first round ends at 2000 and the
		// second starts there.
		send(publish, tags, 2000);
		int audio = count(tags, false);
		player.await(audio);
		// Gives any stray video tag time to arrive before the count is checked.
		Thread.sleep(200);
		queryQos();
		assertTrue(publish.getQos().getOutgoingBytes() > outgoing);
		assertEquals(audio, player.received.size());
		for (Tag tag : player.received) {
			assertTrue(!tag.video);
		}
		// The publisher closes, so the player's connection closes: neither session queries more.
		publish.close();
		assertTrue(player.closed.await(5, TimeUnit.SECONDS));
		queryQos();
		// Two readings, 10 ms of real time and 150 ms of looper time apart, must match, which
		// shows that neither session queried again.
		long played = play.getQos().getTimestamp(), published = publish.getQos().getTimestamp();
		Thread.sleep(10);
		queryQos();
		assertEquals(played, play.getQos().getTimestamp());
		assertEquals(published, publish.getQos().getTimestamp());
		play.close();
	}

	@Test
	public void packetsPastTheirLifetimeAreDropped() throws Exception {
		Publisher publisher = new Publisher();
		PublishSession publish = PublishSession.create(PublishSession.PROTOCOL_RTMP,
				Uri.parse(Streams.RTMP + "late?token=secret"), publisher);
		// Both are sent before the connection exists, with a lifetime of 1, so they expire; their
		// bodies of 3 and 6 bytes make the 9 dropped bytes.
		publish.sendAudio(0, new byte[] {(byte) 0xAF, 1, 2}, 1);
		publish.sendVideo(0, new byte[] {0x27, 1, 0, 0, 0, 3}, 1);
		assertTrue(publisher.connected.await(5, TimeUnit.SECONDS));
		// Sent after connecting with a lifetime of 5000, so it is the one outgoing packet.
		publish.sendAudio(40, new byte[] {(byte) 0xAF, 1, 4}, 5000);
		Thread.sleep(100);
		queryQos();
		assertEquals(2, publish.getQos().getDroppedPackets());
		assertEquals(9, publish.getQos().getDroppedBytes());
		assertEquals(1, publish.getQos().getOutgoingPackets());
		publish.close();
	}

	@Test(expected = IllegalArgumentException.class)
	public void publishNeedsToken() {
		// The URI has no token query, so create throws at once.
		PublishSession.create(PublishSession.PROTOCOL_RTMP, Uri.parse(Streams.RTMP + "jobs"), new Publisher());
	}

	@Test
	public void playWithoutServerCloses() throws Exception {
		int port;
		// Takes a free port and closes it again, so nothing listens there when the player
		// connects.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Player player = new Player();
		PlaySession.create(PlaySession.PROTOCOL_RTMP, Uri.parse("rtmp://127.0.0.1:" + port + "/live/none"), 500, player);
		// The failed connect must still end in onClose, within ten seconds.
		assertTrue(player.closed.await(10, TimeUnit.SECONDS));
	}

}
