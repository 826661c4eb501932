/*
 * Checks that Playlist.Builder expands a single FEED track into the feed's episodes by reading the
 * stub server's podcast34676 feed over HTTP. It also checks that the builder builds no playlist
 * when the feed is truncated or missing.
 */
package com.mivorio.dev451595.app411771;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.mivorio.dev451595.app411771.stubserver.StubServer;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Playlist.Builder's expansion of a FEED row: the RSS 2.0 feed's items as AudioItems. */
@RunWith(RobolectricTestRunner.class)
public class PodcastFeedTest {

    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private Playlist expand(String url) {
        // One track whose fourth array marks it as FEED; build expands that row into the feed's
        // items, or returns null when the feed can't be read.
        return new Playlist.Builder("Podcast34676/feed", null)
                .addTracks(new String[] {url}, new String[] {"Feed"}, new String[] {""}, new String[] {"FEED"})
                .build();
    }

    @Test
    public void feedItemsBecomeEpisodesInTheFeedsOrder() {
        Playlist playlist = expand(server.feedUrl("podcast34676"));
        assertEquals(3, playlist.size());
        // The title comes from the feed's channel, not from the builder's null title.
        assertEquals("Local Test Podcast", playlist.title);
        AudioItem first = playlist.getItem(0);
        assertEquals(server.url("/podcast34676/ep3.wav"), first.url);
        assertEquals("Episode 3: Five seconds", first.title);
        assertEquals("A tone & nothing else, five seconds long.", first.description);
        assertEquals("Stub Studio", first.artist);
        // The year field keeps the item's date text as the feed gives it.
        assertEquals("17 Jun 2025 09:00 +0000", first.year);
        assertEquals(AudioItem.StreamType.REMOTE, first.streamType);
        // itunes:duration as hh:mm:ss, m:ss and plain seconds
        assertEquals(5, first.duration);
        assertEquals(3, playlist.getItem(1).duration);
        assertEquals(2, playlist.getItem(2).duration);
        assertEquals("Episode 1: Two seconds", playlist.getItem(2).title);
    }

    @Test
    public void aFeedThatCantBeReadBuildsNoPlaylist() {
        server.put("/bad/feed.xml", "application/rss+xml", ("<rss version=\"2.0\"><channel><title>Bad</title>"
                + "<item><title>Cut off</title><enclosure url=\"http://127.0.0.1/b.wav\"").getBytes(StandardCharsets.UTF_8));
        // A feed cut off mid-tag and a path the server doesn't serve both give null rather than an
        // empty playlist.
        assertNull(expand(server.url("/bad/feed.xml")));
        assertNull(expand(server.url("/missing/feed.xml")));
    }
}
