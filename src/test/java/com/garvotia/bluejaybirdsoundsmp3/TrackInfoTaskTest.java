/*
 * Runs MetadataFetchTask against a local HTTP server, and AssetInfoTask and RemoteInfoTask against
 * metadata registered in ShadowMediaMetadataRetriever. Every listener call is recorded as a string
 * in events. Each test sets status and page before starting a task, and the server reads them on
 * every request. finish() sleeps and idles the main looper until the task is FINISHED, so the
 * background work really runs. Because note() marks calls made off the main thread, the expected
 * lists also show that results arrive on it.
 */
package com.garvotia.bluejaybirdsoundsmp3;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The track-info tasks as the screens run them: stream status from 7.html, tags from files. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private final List<String> events = new ArrayList<>();
    private HttpServer server;
    /**
     * Read by the server's handler thread on each request, and set before each task starts.
     */
    private int status;
    private String page;
    private String stream;

    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only "/7.html" gets the chosen status. Any other path gets 404 with the same body.
        server.createContext("/", exchange -> {
            final boolean found = exchange.getRequestURI().getPath().equals("/7.html");
            final byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(found ? status : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The stream path is "/;stream.mp3". Since only /7.html answers with the status, the task
        // must ask for 7.html on the stream's host.
        stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Notes what a listener gets, marking any call off the main thread. */
    private void note(String event) {
        events.add(Looper.myLooper() == getMainLooper() ? event : "off main: " + event);
    }

    private final MetadataFetchTask.DownloadListener streamListener = new MetadataFetchTask.DownloadListener() {
        @Override
        public void onLoaded(ShoutcastInfo info) {
            // Fields are printed in the same order as the page's first six values, then the song
            // title, so an expected string mirrors the served line.
            note(info == null ? "loaded null" : "loaded " + Arrays.toString(new Object[] {info.currentListeners,
                    info.online, info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate, info.getSongTitle()}));
        }

        @Override
        public void onError(String streamUri, int code) {
            note("error " + streamUri + " " + code);
        }
    };

    private final TrackDetailsListener tagListener = d -> note(d == null ? "details null"
            : "details " + d.title + "/" + d.artist + "/" + d.album + "/" + d.year);

    /** Runs the task's background thread and main-thread delivery to the end. */
    private List<String> finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
        // Deadline of 10 seconds. On a timeout it returns whatever was recorded, and the assertion
        // then fails.
        final long end = System.currentTimeMillis() + 10000;
        while (task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            shadowOf(getMainLooper()).idle();
        }
        return events;
    }

    private List<String> fetch(int code, String body) throws InterruptedException {
        status = code;
        page = body;
        final MetadataFetchTask task = new MetadataFetchTask(streamListener);
        task.execute(stream);
        return finish(task);
    }

    @Test
    public void readsTheStatusLineOfTheServers7Html() throws Exception {
        // 12,1,30,100,9,128 map in order. The comma inside "Birds, Jays &amp; Crows" stays in the
        // title, and the entity is decoded.
        assertEquals(Arrays.asList("loaded [12, 1, 30, 100, 9, 128, Birds, Jays & Crows]"), fetch(200,
                "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>12,1,30,100,9,128,"
                        + "Birds, Jays &amp; Crows</body></html>"));
    }

    @Test
    public void aPageThatIsNotA7HtmlGivesMinusOneWithTheStreamUri() throws Exception {
        // A failure calls onError first and then onLoaded(null), in that order.
        final List<String> failed = Arrays.asList("error " + stream + " -1", "loaded null");
        assertEquals(failed, fetch(200, "<html><body>It works!</body></html>"));
        events.clear();
        // A well-formed line with status 403 still fails with -1, so the status code is checked
        // too.
        assertEquals(failed, fetch(403, "1,1,1,1,1,1,x"));
    }

    @Test
    public void numbersThatDoNotParseGiveMinusThree() throws Exception {
        // "many" in the third field cannot be parsed, which gives -3 rather than -1.
        assertEquals(Arrays.asList("error " + stream + " -3", "loaded null"),
                fetch(200, "<body>1,1,many,1,1,128,x</body>"));
    }

    @Test
    public void aServerThatCannotBeReachedGivesMinusTwoSoItIsTriedAgain() throws Exception {
        final int port;
        // Binds a free port and closes it at once, so that connecting there is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        stream = "http://127.0.0.1:" + port + "/";
        // The status and page are never served, because nothing listens on that port.
        assertEquals(Arrays.asList("error " + stream + " -2", "loaded null"), fetch(200, ""));
    }

    @Test
    public void readsTheTagsOfAnAsset() throws Exception {
        final AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio140779/track1.mp3");
        // The DataSource is built from descriptor, offset and length, so it matches the key under
        // which the task opens the asset.
        final DataSource source =
                DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Blue Jay");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Garvotia");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Calls");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2015");
        final AssetInfoTask task = new AssetInfoTask(tagListener);
        task.execute(afd);
        assertEquals(Arrays.asList("details Blue Jay/Garvotia/Calls/2015"), finish(task));
    }

    @Test
    public void readsTheTagsOfAFileTakingTheYearFromTheDateWhenThereIsNoYear() throws Exception {
        final File file = File.createTempFile("track", ".mp3");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_TITLE, "Jay");
        // With no year tag, the year comes from the first four characters of this date, giving
        // 2015. Missing artist and album come out as "null".
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DATE,
                "20150704T000000.000Z");
        final RemoteInfoTask task = new RemoteInfoTask(tagListener);
        task.execute("file://" + file.getPath());
        assertEquals(Arrays.asList("details Jay/null/null/2015"), finish(task));
    }

    @Test
    public void anUnreadableFileGivesNull() throws Exception {
        // The registered exception makes reading this path throw, and the listener must get null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/broken.mp3"),
                new IllegalArgumentException());
        final RemoteInfoTask task = new RemoteInfoTask(tagListener);
        task.execute("/sdcard/broken.mp3");
        assertEquals(Arrays.asList("details null"), finish(task));
    }
}
