/*
 * Runs AudioCacheService jobs end to end against a local HTTP server, checking both the files left
 * in the cache folder and the broadcasts the service sends. Each test starts jobs with
 * startService intents and polls with waitFor until the expected broadcast or state appears.
 * bound() fetches the live service instance, so a test can seed or inspect its items directly
 * without the network. STATUS_CHANGE broadcasts are filtered out, so the ordered lists the tests
 * compare hold only job outcomes.
 */
package com.garvotia.bluejaybirdsoundsmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * AudioCacheService's jobs, started as a caller does. The Host runs the services started with
 * startService as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix shared by the service's action, extra and broadcast names.
     */
    private static final String P = "com.garvotia.bluejaybirdsoundsmp3.";

    private final Host host = new Host();
    /**
     * The same map the Host fills, keyed by service class name, so tests can reach or destroy a
     * started service's controller.
     */
    private final Map<String, ServiceController<? extends Service>> services = host.services;
    private Application app;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port. The real port is read back into base after
        // start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            // Only paths ending in /missing.mp3 answer 404; every other path answers 200.
            final boolean ok = !path.endsWith("/missing.mp3");
            // Paths ending in .html are labelled text/html, which drives the page-is-an-error
            // case. Every other path claims audio/mpeg.
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // With the JDK HttpServer, a length of 0 selects chunked transfer with an open-ended
            // body, and -1 sends no body at all.
            exchange.sendResponseHeaders(ok ? 200 : 404, ok ? 0 : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                // "slow" keeps sending until the client hangs up, so a download is running.
                for (int i = 0; ok && i < (path.contains("slow") ? 1000 : 4); i++) {
                    // A normal file is four chunks of 1024 zero bytes, which is why a finished
                    // download measures 4096 bytes.
                    out.write(new byte[1024]);
                    out.flush();
                    if (path.contains("slow")) {
                        // A "slow" path sends 1000 chunks 10 ms apart, about ten seconds in all,
                        // unless the client closes first.
                        Thread.sleep(10);
                    }
                }
            } catch (IOException | InterruptedException e) {
                // the client stopped reading
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Polls up to 500 times, 20 ms apart, for roughly ten seconds in total. Each round runs the
     * Host's pending work before testing the condition.
     */
    private void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            host.idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /**
     * Collects cache broadcast suffixes in the order they were sent; for example, the action
     * ending AudioCache.broadcast.DOWNLOADED is recorded as "DOWNLOADED".
     */
    private List<String> broadcasts() {
        final List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().startsWith(P + "AudioCache.broadcast.")
                    && !intent.getAction().endsWith("STATUS_CHANGE")) {
                actions.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
            }
        }
        return actions;
    }

    private void start(String action, String uri) throws Exception {
        // Explicit intent to AudioCacheService whose action picks the job. The uri travels in the
        // FROM_URI extra and is null for jobs that need none.
        final Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        app.startService(intent);
        // Gives the Host a turn to run the service for this intent before the caller goes on.
        host.idle();
    }

    /** The running AudioCacheService as a bound client gets it. */
    private AudioCacheService bound() throws Exception {
        // A START job creates the service when no earlier job has.
        if (!services.containsKey(AudioCacheService.class.getName())) {
            start("START", null);
        }
        // onBind returns a ServiceBinder, and its serviceReference gives the instance that handles
        // the started jobs.
        final ServiceBinder<?> binder = (ServiceBinder<?>) services.get(AudioCacheService.class.getName()).get().onBind(new Intent());
        return (AudioCacheService) binder.serviceReference.get();
    }

    @Test
    public void downloadsIntoTheCacheFolderOnce() throws Exception {
        final String uri = base + "calls/blue%20jay.mp3";
        start("DOWNLOAD", uri);
        waitFor(() -> broadcasts().contains("DOWNLOADED"));
        final AudioCacheService service = bound();
        final File file = new File(service.getFilePath(uri));
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertEquals(4096, file.length());
        assertTrue(service.isCached(uri));

        // A second download of a cached uri adds only ALREADY_IN_CACHE, bringing the list to three
        // entries with no new DOWNLOADING.
        start("DOWNLOAD", uri);
        waitFor(() -> broadcasts().size() == 3);
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE"), broadcasts());
    }

    @Test
    public void aMissingFileOrAPageIsAnError() throws Exception {
        // Both a 404 and a 200 text/html response must end as ERROR, leave the item uncached and
        // leave the cache folder empty, so no partial file survives.
        for (String uri : new String[] {base + "missing.mp3", base + "index.html"}) {
            start("DOWNLOAD", uri);
            waitFor(() -> broadcasts().contains("ERROR"));
            assertEquals(List.of("DOWNLOADING", "ERROR"), broadcasts());
            assertEquals(CacheItem.CacheItemState.ERROR, bound().getStatus(uri));
            assertFalse(bound().isCached(uri));
            assertEquals(0, new File(bound().getCacheDirectory()).list().length);
            // Cleared so the next uri's broadcast list starts empty and the exact list comparison
            // holds.
            shadowOf(app).clearBroadcastIntents();
        }
    }

    /** Stores a file in the cache as a finished download would. */
    private File cached(AudioCacheService service, String uri) throws IOException {
        // generateFilePath gives the path the service would store the uri at. The empty file, the
        // recorded path and the in-cache flag together mimic a finished download.
        final File file = new File(service.generateFilePath(uri));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        service.setFilePath(uri, file.getPath());
        service.setInCache(uri, true);
        return file;
    }

    @Test
    public void deletesACachedFile() throws Exception {
        final String uri = base + "song.mp3";
        final File file = cached(bound(), uri);
        start("DELETE", uri);
        waitFor(() -> broadcasts().contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(bound().isCached(uri));
        // After deletion the item is still known to the service, in state READY rather than
        // removed.
        assertEquals(CacheItem.CacheItemState.READY, bound().getStatus(uri));
    }

    @Test
    public void aDeleteFinishingAfterTheServiceIsGoneStillReportsIt() throws Exception {
        final String uri = base + "song.mp3";
        final File file = cached(bound(), uri);
        // deleteItem is called directly and the service is destroyed right away, so the delete
        // must still finish and broadcast DELETED after onDestroy.
        bound().deleteItem(uri);
        services.get(AudioCacheService.class.getName()).destroy();
        waitFor(() -> broadcasts().contains("DELETED"));
        assertFalse(file.exists());
    }

    @Test
    public void savesAndLoadsTheCache() throws Exception {
        final String uri = base + "song.mp3";
        final AudioCacheService service = bound();
        final String path = cached(service, uri).getPath();
        // Progress 42 and PAUSED are values a fresh item would not have, so the reload can be told
        // apart from defaults.
        service.setProgressAndStatus(uri, 42, CacheItem.CacheItemState.PAUSED);
        start("SAVE_CACHE", null);
        waitFor(() -> broadcasts().contains("SAVED"));

        // Each saved field is reset in memory, so LOAD_CACHE must restore all of them from the
        // saved data.
        service.setInCache(uri, false);
        service.setProgressAndStatus(uri, 0, CacheItem.CacheItemState.NONE);
        service.setFilePath(uri, "");
        start("LOAD_CACHE", null);
        waitFor(() -> broadcasts().contains("LOADED"));
        assertTrue(service.isCached(uri));
        assertEquals(path, service.getFilePath(uri));
        assertEquals(42, service.getItem(uri).progress);
        assertEquals(CacheItem.CacheItemState.PAUSED, service.getStatus(uri));
    }

    @Test
    public void aMissingCacheFileLoadsAsAnEmptyCache() throws Exception {
        final String uri = base + "song.mp3";
        // A QUEUED item that was never saved must be gone after loading finds no cache file, which
        // shows that loading replaces the items rather than merging them.
        bound().setStatus(uri, CacheItem.CacheItemState.QUEUED);
        start("LOAD_CACHE", null);
        waitFor(() -> broadcasts().contains("LOADED"));
        assertFalse(bound().containsItem(uri));
    }

    @Test
    public void cancelsARunningDownload() throws Exception {
        final String uri = base + "slow.mp3";
        final AudioCacheService service = bound();
        service.download(uri, false, false);
        // Waits until bytes are flowing into the .part file, so the cancel hits a download in
        // progress rather than a queued one.
        waitFor(() -> service.getStatus(uri) == CacheItem.CacheItemState.DOWNLOADING
                && new File(service.getFilePath(uri) + ".part").exists());
        service.cancelDownload(uri);
        waitFor(() -> service.getStatus(uri) == CacheItem.CacheItemState.CANCELLED);
        // Cancelling must remove the .part file, leaving the cache folder empty.
        assertEquals(0, new File(service.getCacheDirectory()).list().length);
        assertFalse(service.isCached(uri));
    }
}
