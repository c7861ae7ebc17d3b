/*
 * Runs the same tests once for each of the five playlist managers, driving each through the
 * intents its screen sends. A receiver registered before each test collects the manager's
 * broadcasts in arrival order. `await` polls the main looper until enough of them have come in,
 * since the managers work on their own threads. Each test seeds the manager's shared playlist
 * through the setter in its row, starts commands, checks the broadcasts and reads the result back
 * through the getter. Every service built is destroyed after the test.
 */
package com.garvotia.bluejaybirdsoundsmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;
import java.util.function.Supplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** The five playlist managers, driven with the intents their screens send. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Package prefix used to build the screen class names and the action and broadcast names.
     */
    private static final String P = "com.garvotia.bluejaybirdsoundsmp3.";
    /**
     * Extra keys share one prefix across all five managers, while actions and broadcasts carry the
     * screen name; `EXTRA + "FILENAME"` is one such key.
     */
    private static final String EXTRA = P + "PlaylistManager.extra.";
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), a max age that a freshly saved file passes.
     */
    private static final long DAY = 86400000L;

    /**
     * `{0}` names each run after its screen, for example `Audio140781`.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Each row pairs a screen with its manager and that manager's static playlist setter and
        // getter; Audio140780's pair is named Loaded rather than Current.
        return Arrays.asList(
                row("Audio140779", Audio140779_PlaylistManager.class, Audio140779_PlaylistManager::setCurrentPlaylist,
                        Audio140779_PlaylistManager::getCurrentPlaylist),
                row("Audio140780", Audio140780_PlaylistManager.class, Audio140780_PlaylistManager::setLoadedPlaylist,
                        Audio140780_PlaylistManager::getLoadedPlaylist),
                row("Audio140781", Audio140781_PlaylistManager.class, Audio140781_PlaylistManager::setCurrentPlaylist,
                        Audio140781_PlaylistManager::getCurrentPlaylist),
                row("Audio140782", Audio140782_PlaylistManager.class, Audio140782_PlaylistManager::setCurrentPlaylist,
                        Audio140782_PlaylistManager::getCurrentPlaylist),
                row("Audio140783", Audio140783_PlaylistManager.class, Audio140783_PlaylistManager::setCurrentPlaylist,
                        Audio140783_PlaylistManager::getCurrentPlaylist));
    }

    /**
     * The array order must match the constructor's parameter order.
     */
    private static Object[] row(String screen, Class<? extends IntentService> manager, Consumer<Playlist> set,
                                Supplier<Playlist> get) {
        return new Object[] {screen, manager, set, get};
    }

    private final String screen;
    private final Class<? extends IntentService> manager;
    private final Consumer<Playlist> setPlaylist;
    private final Supplier<Playlist> getPlaylist;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Appended on the main thread as broadcasts arrive; indexes are cumulative across a test, so
     * the third broadcast is always index 2.
     */
    private final List<Intent> received = new ArrayList<>();
    private final List<ServiceController<?>> services = new ArrayList<>();

    public PlaylistManagerTest(String screen, Class<? extends IntentService> manager, Consumer<Playlist> set,
                               Supplier<Playlist> get) {
        this.screen = screen;
        this.manager = manager;
        this.setPlaylist = set;
        this.getPlaylist = get;
    }

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // Only this screen's five broadcast names match, because `broadcast()` puts the screen in
        // each action.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(broadcast(name));
        }
        // A broadcast that carries CATEGORY_DEFAULT matches only if the filter lists it, so adding
        // it accepts broadcasts with or without that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // `RECEIVER_NOT_EXPORTED` limits the receiver to the app's own broadcasts.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void stopServices() {
        for (ServiceController<?> service : services) {
            service.destroy();
        }
    }

    @Test
    public void expandSavesAndLoadsBack() throws Exception {
        // The template must be installed before EXPAND starts, since the manager expands the
        // shared playlist.
        setPlaylist.accept(template());
        start(expand());
        // EXPANDED comes first, carrying the playlist id; SAVED follows because the intent sets
        // `SAVE_AFTER_EXPANDING`.
        await(2);
        assertEquals(broadcast("PLAYLIST_EXPANDED"), received.get(0).getAction());
        assertEquals(id(), received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(broadcast("PLAYLIST_SAVED"), received.get(1).getAction());
        Playlist expanded = getPlaylist.get();
        // Item 2 carries the titles array's entry 2, so expansion keeps resource order.
        assertEquals(app.getResources().getStringArray(array("titles"))[2], expanded.getItem(2).title);
        // The folder is the id's part before the slash, here the screen name.
        assertEquals(screen, expanded.folder);

        // Cleared so that the playlist read back after LOAD must be a new object from the file.
        setPlaylist.accept(null);
        // Reads back the file EXPAND saved, with a day's max age, so it counts as fresh.
        start(load(screen + "_playlist.json", DAY));
        await(3);
        assertEquals(broadcast("PLAYLIST_LOADED"), received.get(2).getAction());
        Playlist loaded = getPlaylist.get();
        // A distinct object that still matches the expanded list and has the same tracks.
        assertTrue(loaded != expanded && loaded.matches(expanded) && loaded.hasSameTracks(expanded));
    }

    @Test
    public void loadReportsMissingAndStaleFiles() throws Exception {
        // No such file exists, so the only broadcast is NOT_LOADED with status NOT_FOUND.
        start(load("missing.json", DAY));
        await(1);
        assertNotLoaded(received.get(0), "NOT_FOUND");

        setPlaylist.accept(template());
        // SAVE writes the current shared playlist under the given filename.
        Intent save = intent("SAVE").putExtra(EXTRA + "FILENAME", "stale.json");
        start(save);
        await(2);
        assertEquals(broadcast("PLAYLIST_SAVED"), received.get(1).getAction());
        // After a 30 ms sleep the file is at least 30 ms old, past the 10 ms max age below, so
        // LOAD reports STALE.
        Thread.sleep(30);
        start(load("stale.json", 10));
        await(3);
        assertNotLoaded(received.get(2), "STALE");
    }

    @Test
    public void cancelWhileExpandingReportsCancelled() throws Exception {
        setPlaylist.accept(template());
        // Built with the EXPAND intent so the first `startCommand` delivers it; `withIntent` then
        // swaps in CANCEL on the same instance, unlike `start()`, which builds a fresh service per
        // command.
        ServiceController<? extends IntentService> service = Robolectric.buildService(manager, expand()).create();
        services.add(service);
        // Holds the worker so that CANCEL arrives while EXPAND is in the manager's hands.
        CountDownLatch gate = new CountDownLatch(1);
        // IntentService's private worker looper; the blocking runnable posted to it runs first, so
        // EXPAND waits in the worker queue behind the gate until `countDown()`.
        Looper worker = ReflectionHelpers.getField(service.get(), "mServiceLooper");
        new Handler(worker).post(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        service.startCommand(0, 1);
        service.withIntent(intent("CANCEL")).startCommand(0, 2);
        gate.countDown();
        // Only one broadcast is expected: ERROR with status CANCELLED_EXPANDING and the playlist
        // id.
        await(1);
        assertEquals(broadcast("ERROR"), received.get(0).getAction());
        assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(id(), received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
    }

    private void assertNotLoaded(Intent intent, String status) {
        assertEquals(broadcast("PLAYLIST_NOT_LOADED"), intent.getAction());
        assertEquals(status, intent.getStringExtra(EXTRA + "STATUS"));
    }

    private String id() {
        // `"Audio140779".substring(5)` is `"140779"`, so the id becomes
        // `Audio140779/playlist_602672_417767_140779`.
        return screen + "/playlist_602672_417767_" + screen.substring(5);
    }

    private int array(String kind) {
        // For example, kind `"files"` on Audio140781 looks up the array `Audio140781_track_files`;
        // a missing name yields 0.
        return app.getResources().getIdentifier(screen + "_track_" + kind, "array", app.getPackageName());
    }

    private String broadcast(String name) {
        // For example `…Audio140781.PlaylistManager.broadcast.ERROR`, the form the receiver's
        // filter lists.
        return P + screen + ".PlaylistManager.broadcast." + name;
    }

    private Intent intent(String action) {
        // An explicit intent to this run's manager class with no data uri.
        return new Intent(P + screen + ".PlaylistManager.action." + action, null, app, manager);
    }

    /** The template list a screen hands over before EXPAND. */
    private Playlist template() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = id();
        // AUTOMATIC load mode and the screen's full class name, as the screen's own template
        // carries.
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.activityClassName = P + screen;
        return expander.build();
    }

    private Intent expand() {
        // Hands over the four array resource ids to expand from, the file to save to, and the flag
        // that saves right after expanding.
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", array("files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
                .putExtra(EXTRA + "FILENAME", screen + "_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent load(String filename, long maxAge) {
        return intent("LOAD").putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private void start(Intent intent) {
        // Each command gets a fresh service that is created and started with startId 1; the
        // controller is kept for destruction in `@After`.
        services.add(Robolectric.buildService(manager, intent).create().startCommand(0, 1));
    }

    /** Runs the main looper until the worker threads have sent this many broadcasts. */
    private void await(int count) throws InterruptedException {
        // A 10 s deadline with 10 ms polls; broadcasts from worker threads reach the receiver only
        // when the main looper runs, so it is idled on every pass.
        long end = System.currentTimeMillis() + 10000;
        while (received.size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Counts are cumulative, so `await(3)` after `await(2)` waits for one more; the message
        // shows how many arrived if time ran out.
        assertTrue("broadcasts: " + received.size(), received.size() >= count);
    }
}
