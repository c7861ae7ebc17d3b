/*
 * Tests `Playlist`, `AudioItem` and the playlist file without Android services. A loopback HTTP
 * server serves a fixed RSS feed so podcast expansion and its cancellation run against real
 * network calls. Two latches tie the server to the cancel test: one reports that the stalled
 * request arrived, the other holds it until the test ends. `tracks()` builds small lists whose
 * uris also serve as titles and descriptions. The remaining tests cover index movement under
 * repeat and shuffle, range checks and identity, and saving, loading and parcelling.
 */
package com.garvotia.bluejaybirdsoundsmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.os.Parcel;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Three items: one with an enclosure and an HTML description in CDATA, one with no enclosure,
     * and one whose enclosure has no type.
     */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>"
            + "<title>Jay Radio</title>"
            + "<item><title>Episode 1</title><description><![CDATA[Jays <b>at</b> dawn]]></description>"
            + "<enclosure url=\"http://example.org/1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Notes only</title></item>"
            + "<item><title>Episode 2</title><enclosure url=\"http://example.org/2.mp3\"/></item>"
            + "</channel></rss>";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counted down when `/slow` is requested, telling the test that the fetch is under way.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Holds the `/slow` handler until released.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;

    @After
    public void stopServer() {
        // Released first so a stalled `/slow` handler can finish before the server stops.
        release.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void podcastFeedExpandsIntoEpisodes() throws Exception {
        String base = serve();
        // One file of each type, asset, podcast and stream; only one title is given, and it goes
        // to the first track.
        Playlist list = new Playlist.PlaylistExpander("Audio140779/playlist_602672_417767_140779", "Jays")
                .expand(new String[] {"track1.mp3", base + "/feed", "http://example.org/live"},
                        new String[] {"Jay call"}, new String[0], new String[] {"asset", "podcast", "stream"})
                .build();
        // Four tracks: the asset, two episodes (the item without an enclosure is skipped) and the
        // stream.
        assertEquals(4, list.size());
        assertEquals("Audio140779", list.folder);
        assertTrue(list.getItem(0).isAsset() && list.getItem(0).title.equals("Jay call"));
        AudioItem episode = list.getItem(1);
        assertEquals("http://example.org/1.mp3", episode.uri);
        assertEquals("Episode 1", episode.title);
        // The CDATA text is kept as written, tags included.
        assertEquals("Jays <b>at</b> dawn", episode.description);
        assertTrue(episode.isDownloadable() && !episode.source.isLiveStream() && episode.isUrlVisible());
        assertEquals("Episode 2", list.getItem(2).title);
        assertTrue(list.getItem(3).source.isLiveStream() && !list.getItem(3).isDownloadable());

        // A feed that can't be fetched fails the expansion.
        assertNull(new Playlist.PlaylistExpander("x", "y")
                .expand(new String[] {base + "/missing"}, null, null, new String[] {"podcast"}).build());
    }

    @Test
    public void cancelStopsAFeedFetch() throws Exception {
        String base = serve();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("x", "y");
        // Expansion runs on its own thread, because the `/slow` fetch blocks until released.
        Thread worker = new Thread(() -> expander.expand(new String[] {base + "/slow"}, null, null,
                new String[] {"podcast"}));
        worker.start();
        // Waiting for the request guarantees the expander is mid-fetch when cancelled.
        assertTrue(requested.await(5, TimeUnit.SECONDS));
        assertTrue(expander.isRunning());
        expander.cancel();
        worker.join(5000);
        // The thread ends even though the server still hasn't answered, so cancelling stops the
        // blocked fetch.
        assertFalse(worker.isAlive());
        assertTrue(expander.isCancelled() && !expander.isRunning() && !expander.isPending());
    }

    @Test
    public void advanceHonoursRepeatAndShuffle() {
        Playlist list = tracks("a", "b", "c");
        // A new list has no valid current index until the first advance.
        assertFalse(list.isValidIndex(list.currentIndex()));
        // A MANUAL advance from no current track goes to track 0.
        assertTrue(list.advance(Playlist.AdvanceType.MANUAL));
        assertEquals(0, list.currentIndex());
        list.setCurrentIndex(2);
        // With no repeat, an AUTOMATIC advance from the last track returns `false` and stays on
        // index 2.
        assertFalse(list.advance(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, list.currentIndex());
        list.repeatMode = Playlist.PlaylistRepeatMode.ONE_TRACK;
        // ONE_TRACK makes an AUTOMATIC advance replay index 2.
        assertTrue(list.advance(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, list.currentIndex());
        list.repeatMode = Playlist.PlaylistRepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps forward from 2 to 0, and `previous()` wraps back from 0 to 2.
        assertTrue(list.advance(Playlist.AdvanceType.MANUAL));
        assertEquals(0, list.currentIndex());
        assertTrue(list.previous());
        assertEquals(2, list.currentIndex());

        // SHUFFLE draws its play order when first needed and plays each track once per round.
        Playlist shuffled = tracks("a", "b", "c");
        shuffled.shuffleMode = Playlist.PlaylistShuffleMode.SHUFFLE;
        Set<Integer> played = new HashSet<>();
        // The loop ends once `advance` returns `false`; each index must show up only once before
        // that.
        while (shuffled.advance(Playlist.AdvanceType.AUTOMATIC)) {
            assertTrue(played.add(shuffled.currentIndex()));
        }
        assertEquals(3, played.size());
        shuffled.shuffle();
        // `shuffle()` leaves item positions alone, since `"b"` is still at index 1.
        assertEquals("b", shuffled.getItem(1).uri);
        // `hasSameTracks` depends on order: `a,c,b` does not match `a,b,c`.
        assertTrue(list.hasSameTracks(tracks("a", "b", "c")) && !list.hasSameTracks(tracks("a", "c", "b")));
    }

    @Test
    public void boundsAndIdentity() {
        Playlist list = tracks("a", "b");
        // Indexes outside 0..size-1 give `null` rather than throwing.
        assertNull(list.getItem(-1));
        assertNull(list.getItem(2));
        assertNull(list.getUri(5));
        list.setCurrentIndex(1);
        // An out-of-range index is ignored and the current track stays at 1.
        list.setCurrentIndex(7);
        assertEquals("b", list.currentItem().uri);
        assertTrue(list.isCurrentTrack(1));
        // An equal item from another list is found at index 1, so lookup compares content, not
        // references.
        assertEquals(1, list.indexOf(tracks("b").getItem(0)));
        assertEquals(-1, list.indexOf("z"));

        Playlist same = tracks("c");
        // Both lists have the id `list/1`, so `matches` holds despite different tracks, while
        // `equalsPlaylist` holds only for the same list.
        assertTrue(list.matches(same) && !list.equalsPlaylist(same) && list.equalsPlaylist(list));
        assertFalse(list.matches(null));
        // A `null` item is never the same as another, and two empty items don't count as the same
        // either.
        assertFalse(AudioItem.areSame(null, list.getItem(0)) || AudioItem.empty().isSameAs(AudioItem.empty()));
    }

    @Test
    public void fileRoundTrip() throws Exception {
        // The second uri contains `"://"`, so `tracks()` types it as a file and it becomes
        // downloadable.
        Playlist list = tracks("a", "http://example.org/b.mp3");
        list.title = "Jays";
        list.created = 42L;
        list.setCurrentIndex(1);
        list.playerState = AudioService.PlaybackState.Paused;
        list.shuffleMode = Playlist.PlaylistShuffleMode.SHUFFLE;
        list.repeatMode = Playlist.PlaylistRepeatMode.ALL_TRACKS;
        list.getItem(1).artist = "Blue Jay";
        Playlist.PlaylistFile writer = new Playlist.PlaylistFile(list);
        writer.save(app, "list.json");

        Playlist.PlaylistFile reader = new Playlist.PlaylistFile();
        reader.load(app, "list.json");
        // The modification time recorded when saving equals the one read back.
        assertEquals(writer.lastModified, reader.lastModified);
        Playlist copy = reader.createPlaylist(app);
        assertTrue(copy.matches(list) && copy.hasSameTracks(list));
        assertEquals("Jays", copy.title);
        // The folder comes from the id `list/1`, not from the file name.
        assertEquals("list", copy.folder);
        assertEquals(42L, copy.created);
        assertEquals(1, copy.currentIndex());
        assertEquals(AudioService.PlaybackState.Paused, copy.playerState);
        assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, copy.shuffleMode);
        assertEquals(Playlist.PlaylistRepeatMode.ALL_TRACKS, copy.repeatMode);
        assertEquals("Blue Jay", copy.getItem(1).artist);
        // An artist never set stays `null` after the round trip.
        assertNull(copy.getItem(0).artist);
        assertTrue(copy.getItem(1).isDownloadable());

        Parcel parcel = Parcel.obtain();
        copy.getItem(1).writeToParcel(parcel, 0);
        // Rewinds to the start; without this the read would begin after the written data.
        parcel.setDataPosition(0);
        AudioItem item = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(item.isSameAs(copy.getItem(1)) && item.isDownloadable() && "Blue Jay".equals(item.artist));

        try (OutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            // A truncated JSON object, which the load must reject.
            out.write("{\"id\":".getBytes(StandardCharsets.UTF_8));
        }
        try {
            reader.load(app, "bad.json");
            fail();
        } catch (IOException expected) {
            // A failed load throws `IOException` and leaves the reader marked as failed.
            assertTrue(reader.hasFailed());
        }
    }

    /** A list with these uris: remote ones (with "://") are files, the others assets. */
    private static Playlist tracks(String... uris) {
        // Uris double as titles and descriptions, so each track's text equals its uri.
        String[] types = new String[uris.length];
        for (int i = 0; i < uris.length; ++i) {
            types[i] = uris[i].contains("://") ? "file" : "asset";
        }
        return new Playlist.PlaylistExpander("list/1", "List").expand(uris, uris, uris, types).build();
    }

    /** Serves the feed at /feed, 404 at /missing, and stalls /slow until the test ends. */
    private String serve() throws IOException {
        // Port 0 lets the system pick a free port on the loopback interface.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // `/slow` reports its arrival and then blocks until `release` opens.
            if ("/slow".equals(path)) {
                requested.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // Every path gets the feed body, but only `/feed` gets status 200; the rest, including
            // `/slow` once released, get 404.
            byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders("/feed".equals(path) ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The base is built from the port actually bound.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}
