/*
 * Tests the Soup transport of PlaySession and PublishSession against one SoupRelayServer, started
 * for the whole class on a free loopback port. publishAndPlay publishes the Streams tags on one
 * token and checks that a player on the same token receives them all. It then turns the player's
 * audio off, checks that only video arrives, and checks that closing the publisher closes the
 * player. createNeedsHostAndToken checks that both session factories throw
 * IllegalArgumentException when the URI lacks a host or a token.
 */
package sdk.miraeye.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static sdk.miraeye.net.RtmpSessionTest.assertRelayed;
import static sdk.miraeye.net.RtmpSessionTest.send;

import android.net.Uri;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sdk.miraeye.Streams;
import sdk.miraeye.Streams.Tag;
import sdk.miraeye.net.RtmpSessionTest.Player;
import sdk.miraeye.net.RtmpSessionTest.Publisher;
import soup.SoupRelayServer;

@RunWith(RobolectricTestRunner.class)
public class SoupSessionTest {

	private static SoupRelayServer _server;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 makes the server take any free port, and uri() reads it back through getPort, so
		// every URI depends on this having run first.
		_server = new SoupRelayServer(0);
	}

	private static Uri uri(String token) {
		return Uri.parse("soup://127.0.0.1:" + _server.getPort() + "/?token=" + token);
	}

	@Test
	public void publishAndPlay() throws Exception {
		PublishSession publish = RtmpSessionTest.connected(PublishSession.PROTOCOL_SOUP, uri("jobs"));
		Player player = new Player();
		PlaySession play = PlaySession.create(PlaySession.PROTOCOL_SOUP, uri("jobs"), 500, player);
		assertTrue(player.connected.await(5, TimeUnit.SECONDS));
		assertNull(play.getQos());

		List<Tag> tags = Streams.tags();
		send(publish, tags, 0);
		player.await(tags.size());
		assertRelayed(tags, player.received);

		// The list is cleared so that the counts below cover only the second send, which happens
		// after audio is switched off.
		player.received.clear();
		play.enableAudio(false);
		send(publish, tags, 2000);
		int video = RtmpSessionTest.count(tags, true);
		player.await(video);
		// Waiting after await gives any stray audio tags time to arrive, so the exact size check
		// would catch them instead of passing as soon as the video count is reached.
		Thread.sleep(200);
		assertEquals(video, player.received.size());
		for (Tag tag : player.received) {
			assertTrue(tag.video);
		}

		publish.close();
		assertTrue(player.closed.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void createNeedsHostAndToken() {
		// The first URI has a host but no token query, and the second has a token but no host.
		for (String uri : new String[] {"soup://127.0.0.1:" + _server.getPort() + "/", "soup:/?token=jobs"}) {
			try {
				PlaySession.create(PlaySession.PROTOCOL_SOUP, Uri.parse(uri), 500, new Player());
				fail(uri);
			} catch (IllegalArgumentException expected) {
			}
			try {
				PublishSession.create(PublishSession.PROTOCOL_SOUP, Uri.parse(uri), new Publisher());
				fail(uri);
			} catch (IllegalArgumentException expected) {
			}
		}
	}

}
