/*
 * Drives each of the five sound screens through its UI as a user would. The parameterized runner
 * makes one instance per (name, launcher position) pair, and @Before taps that row in
 * MainActivity's list, then builds whatever activity the tap started, with the same intent. The
 * helpers click views, menu items, rows and context-menu entries, and each one ends with
 * host.idle() so that the assertions run afterwards. Resources are looked up by names built from
 * the screen name, for example "Audio140781_track_titles". Track info and ringtone setting finish
 * on a background thread, so those tests poll for up to 500 × 10 ms.
 */
package com.garvotia.bluejaybirdsoundsmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Each job of a sound screen, run from the launcher as a user runs it, for every screen.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = Host.Id3Tags.class)
public class ScreenTest {
    /**
     * Package prefix. It is joined to class names, preference file names and broadcast actions
     * below.
     */
    private static final String P = "com.garvotia.bluejaybirdsoundsmp3.";

    /**
     * name = "{0}" labels each run with its screen name, for example ScreenTest[Audio140779].
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each pair is a screen name and its row in the launcher list. The screen that runs is
        // whichever one the row at that position starts. The name only picks resources, the
        // playlist manager class and preference files, so a wrong pairing compares one screen
        // against another screen's arrays.
        return Arrays.asList(new Object[][] {{"Audio140779", 0}, {"Audio140780", 1}, {"Audio140781", 2}, {"Audio140782", 3},
            {"Audio140783", 4}});
    }

    private final String name;
    private final int launcherPosition;
    /**
     * A new Host is made for every test. Tests read its audioService() and media rows and call
     * idle() after each action.
     */
    private Host host;
    /**
     * Kept so that recreate() can rebuild the screen. After a recreate, screen must be fetched
     * again from controller.get(), because the old instance is destroyed.
     */
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    public ScreenTest(String name, int launcherPosition) {
        this.name = name;
        this.launcherPosition = launcherPosition;
    }

    @Before
    public void openFromTheLauncher() throws Exception {
        host = new Host();
        final MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        final ListView list = (ListView) launcher.findViewById(R.id.list);
        // The view is null and the position doubles as the row id. This is enough for the
        // launcher's item-click handling as exercised here.
        list.performItemClick(null, launcherPosition, launcherPosition);
        // Robolectric records a started activity instead of launching it. The test reads the
        // target class from the recorded intent and builds that class itself with the same intent,
        // so the intent's extras reach the screen.
        final Intent intent = shadowOf(launcher).getNextStartedActivity();
        // setup() takes the screen through create, start, postCreate, resume and visible before
        // any test runs.
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
            .asSubclass(Activity.class), intent).setup();
        screen = controller.get();
        host.idle();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /**
     * Throws ClassCastException if the id is not a TextView, and NullPointerException if the
     * screen has no such view.
     */
    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** One of the screen's four track arrays: files, titles, descriptions or types. */
    private String[] tracks(String kind) {
        // getIdentifier returns 0 for an unknown name, and getStringArray(0) throws
        // Resources.NotFoundException, so a screen without these arrays fails loudly. Example:
        // name "Audio140780" with kind "files" looks up "Audio140780_track_files".
        return screen.getResources().getStringArray(
            screen.getResources().getIdentifier(name + "_track_" + kind, "array", screen.getPackageName()));
    }

    private String title(int position) {
        return tracks("titles")[position];
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.idle();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.idle();
    }

    private void play(int position) {
        // getChildAt indexes the RecyclerView's attached rows, not adapter positions. The tests
        // rely on rows 0 to 2 all being laid out at once.
        list().getChildAt(position).performClick();
        host.idle();
    }

    /** Long-presses a row and picks an item of its context menu by its title. */
    private void contextMenu(int position, int titleId) {
        list().getChildAt(position).performLongClick();
        // The long press is expected to leave an AlertDialog as the latest dialog. A
        // ClassCastException here means the menu appeared in some other form.
        final AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        final String wanted = screen.getString(titleId);
        // Items are matched by their displayed text, so their order does not matter. The first
        // item with equal text is clicked.
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            if (wanted.equals(menu.getListView().getAdapter().getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                host.idle();
                return;
            }
        }
        throw new AssertionError("no " + wanted + " in the context menu");
    }

    private void elapse(long millis) {
        // Advances the paused main looper's clock by millis, which runs the delayed tasks that
        // fall due, such as the progress updates the tests read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.idle();
    }

    private String screenTitle() {
        // Resource name example: "Audio140779_activity_title". The same string is expected as the
        // album in the track info.
        return screen.getString(screen.getResources().getIdentifier(name + "_activity_title", "string",
            screen.getPackageName()));
    }

    @Test
    public void listsItsTracks() {
        // Every screen is expected to have exactly three tracks, so row 2 is the last one.
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals(title(2), ((TextView) list().getChildAt(2).findViewById(R.id.row_title)).getText().toString());
        // The cast assumes that every screen is an AppCompatActivity with a support action bar.
        assertEquals(screenTitle(), ((android.support.v7.app.AppCompatActivity) screen).getSupportActionBar().getTitle());
    }

    @Test
    public void aTapPlaysTheTrackAndTimeMoves() {
        play(1);
        assertTrue(host.audioService().isPlaying());
        assertEquals(title(1), text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // After 1500 ms the current time reads "0:01", which shows that seconds are truncated, not
        // rounded. The seek bar's progress of at least 1000 shows that progress counts
        // milliseconds.
        elapse(1500);
        assertEquals("0:01", text(R.id.time_current));
        // The time blinks only while paused.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        // The second track of every screen is expected to show a length of three seconds.
        assertEquals("0:03", text(R.id.time_total));
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 1000);
    }

    @Test
    public void controlsActOnThePlayingTrack() {
        play(0);
        click(R.id.pause);
        assertTrue(host.audioService().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Half a second after pausing, the current time must be hidden. The assertion depends on
        // the phase of the blink at that moment.
        elapse(500);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(host.audioService().isPlaying());
        // Preferences are fresh and shuffle is off, so next goes from track 0 to track 1 and prev
        // comes back to track 0.
        click(R.id.next);
        assertEquals(title(1), text(R.id.track_title));
        click(R.id.prev);
        assertEquals(title(0), text(R.id.track_title));
        final SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would. A progress of 2000 is
        // taken as 2000 ms, so the service's position must then be at least 2000.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.idle();
        assertTrue(host.audioService().getPosition() >= 2000);
        // Stop is only on the options menu, not a button. The play button returns afterwards.
        menu(R.id.stop);
        assertTrue(host.audioService().isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatSwitchWithToastsAndPersist() {
        // All screens share one preference file, P + "AudioActivity". The keys PLAYLIST_MODE and
        // REPEAT_MODE hold enum names.
        final SharedPreferences modes = screen.getSharedPreferences(P + "AudioActivity", Activity.MODE_PRIVATE);
        // Each tap toggles shuffle, so the second tap turns it off again.
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        // Repeat cycles through three states, one tap each: current song, all songs, then off.
        // Each state shows its own toast.
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        // The menu items set a mode directly rather than stepping through the cycle.
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_single);
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", modes.getString("REPEAT_MODE", null));

        // The service's modes are checked only after a track plays, so the stored choice must have
        // reached the service by then.
        play(0);
        assertEquals(Playlist.PlaylistRepeatMode.ONE_TRACK, host.audioService().getRepeatMode());
        assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, host.audioService().getShuffleMode());
    }

    @Test
    public void gotoCurrentTrackAnswers() {
        // Nothing has played yet, so the screen can only answer with a toast.
        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesFromTheMenuAndFromARow() {
        // Play comes first so that the menu share has a current track. The row share afterwards
        // must use row 2's title, not that of the playing track.
        play(0);
        menu(R.id.share);
        // getNextStartedActivity consumes the recorded intent, so the later call returns the row
        // share and not this one.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(title(0)));

        contextMenu(2, R.string.audio_context_menu_share);
        sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(title(2)));
    }

    /** Waits for the track-info fetch, which runs on a background thread, to open its dialog. */
    private Dialog trackInfo(int position) throws InterruptedException {
        contextMenu(position, R.string.audio_context_menu_track_info);
        // Returns once the latest dialog is showing and has title_text. That view tells the track
        // info apart from the context menu dialog opened just before.
        for (int i = 0; i < 500; i++) {
            final Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
            // The sleep lets the background fetch progress, and the idle then runs whatever it has
            // posted to the main thread.
            Thread.sleep(10);
            host.idle();
        }
        throw new AssertionError("no track info");
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoShowsTitleTagsAndDescription() throws Exception {
        final Dialog dialog = trackInfo(1);
        assertTrue(text(dialog, R.id.title_text).contains(title(1)));
        // The same artist and year are expected on every screen's track. The album must be the
        // screen's title.
        assertEquals("Blue Jay", text(dialog, R.id.artist_text));
        assertEquals("2026", text(dialog, R.id.year_text));
        assertEquals(screenTitle(), text(dialog, R.id.album_text));
        // The stream-status line stays hidden for a track that is not a stream.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(tracks("descriptions")[1], text(dialog, R.id.description_text));
    }

    @Test
    public void liveStreamTrackInfoShowsItsStatus() throws Exception {
        // Port 0 binds a free port. A backlog of 0 leaves the system default.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves a status line in the order current listeners, online, peak, max, unique, bitrate,
        // then song title. Commas after the sixth field stay in the title, and "&amp;" must come
        // out as "&".
        server.createContext("/7.html", exchange -> {
            final byte[] page = "<html><body>17,1,42,500,11,96,Jays &amp; Crows, live</body></html>"
                .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        try {
            // The screen gets the list as after an expansion: its manager holds it, then says so.
            final String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
            // Builds a two-track list: the screen's first asset and a stream on the local server.
            // The fourth array gives each track's type.
            final Playlist list = new Playlist.PlaylistExpander(name + "/live", screenTitle()).expand(
                new String[] {tracks("files")[0], stream}, new String[] {title(0), "Feeder live"},
                new String[] {tracks("descriptions")[0], "From the feeder"}, new String[] {"asset", "stream"}).build();
            // The call goes through reflection because each screen has its own static manager
            // class. Audio140780's class uses setLoadedPlaylist and the others use
            // setCurrentPlaylist.
            Class.forName(P + name + "_PlaylistManager").getDeclaredMethod(
                name.equals("Audio140780") ? "setLoadedPlaylist" : "setCurrentPlaylist", Playlist.class).invoke(null, list);
            // The action is named after the screen's manager and carries the DEFAULT category. The
            // screen then takes the list the manager now holds.
            screen.sendBroadcast(new Intent(P + name + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED")
                .addCategory(Intent.CATEGORY_DEFAULT));
            host.idle();
            // The asset row's info is opened and then closed with its positive button. While it is
            // still showing, trackInfo would return it instead of the stream row's dialog.
            final android.support.v7.app.AlertDialog asset = (android.support.v7.app.AlertDialog) trackInfo(0);
            asset.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            host.idle();

            final Dialog dialog = trackInfo(1);
            // The title reads as the track's own title, a blank line, then the decoded song title
            // from the status line.
            assertEquals("Feeder live\n\nJays & Crows, live", text(dialog, R.id.title_text));
            // Worked from the served line: 17 current, 11 unique, 42 peak, 500 max, 96 kbps.
            assertEquals("Stream is online\nListeners: 17 of 11 unique\nPeak listeners: 42\nMax listeners: 500\n"
                + "Bitrate: 96 kbps", text(dialog, R.id.shoutcast_text));
            // The tag fields stay hidden for a stream.
            for (int id : new int[] {R.id.artist_text, R.id.album_text, R.id.year_text}) {
                assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
            }
        } finally {
            // Runs in finally so that the port is freed even when an assertion fails.
            server.stop(0);
        }
    }

    /** What the user chose on the system's "modify system settings" screen. */
    private void writeSettings(int mode) {
        // MODE_ERRORED stands for the user's refusal and MODE_ALLOWED for consent, set for this
        // app's uid and package.
        shadowOf((AppOpsManager) screen.getSystemService(Activity.APP_OPS_SERVICE)).setMode(
            AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(), mode);
    }

    @Test
    public void setsASoundThroughThePermissionDialogs() throws Exception {
        // Storage starts mounted. The end of the test removes it to reach the failure toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Write settings starts out denied, so choosing the sound must first ask for it.
        writeSettings(AppOpsManager.MODE_ERRORED);
        contextMenu(0, R.string.audio_context_menu_notification_sound);
        // Changing system settings needs the user's consent on the settings screen first.
        final android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request), text(ask, android.R.id.message));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        // Started for a result, with "package:" plus the package name as data, so the settings
        // screen opens for this app.
        final Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + screen.getPackageName(), settings.getDataString());
        // Consent is set before the result is delivered, just as the user chooses before returning
        // from settings.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        host.idle();
        // Then the storage permission.
        final String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        // The grant is recorded in the application shadow, and onRequestPermissionsResult is then
        // called by hand with 0, which is PERMISSION_GRANTED.
        shadowOf(screen.getApplication()).grantPermissions(asked);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, asked,
            new int[] {0});
        // Polls until the background work writes the notification sound setting, for at most 500 ×
        // 10 ms.
        for (int i = 0; i < 500 && Settings.System.getString(screen.getContentResolver(),
            Settings.System.NOTIFICATION_SOUND) == null; i++) {
            Thread.sleep(10);
            host.idle();
        }
        // Media rows are keyed by Long id, and the first insert is row 1.
        assertEquals(title(0), host.media.rows.get(1L).getAsString("title"));
        assertNotNull(Settings.System.getString(screen.getContentResolver(), Settings.System.NOTIFICATION_SOUND));

        // With storage removed, the alarm sound fails at once. The toast gets the alarm-sound
        // string as its format argument.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        contextMenu(0, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
            ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upReturnsToTheLauncher() {
        // android.R.id.home is the Up item. The screen must start the launcher and finish itself.
        menu(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void recreationKeepsThePlayingTrackAndTheTrackInfo() throws Exception {
        // The playing track (2) and the info track (1) differ, so both restored states can be
        // checked separately.
        play(2);
        trackInfo(1);
        // recreate() destroys the screen and builds a new one from its saved state.
        controller.recreate();
        screen = controller.get();
        host.idle();
        assertEquals(title(2), text(R.id.track_title));
        // The activated row marks the playing track.
        assertTrue(list().getChildAt(2).isActivated());
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(text(dialog, R.id.title_text).contains(title(1)));
    }

    @Test
    public void recreationWhileTheListLoadsEndsAPendingTrackInfo() {
        // The fetch stays pending, and the new screen finds its manager still loading the list.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        contextMenu(1, R.string.audio_context_menu_track_info);
        // Written with commit() so that the value is stored before recreation reads it.
        screen.getSharedPreferences(P + name + ".PlaylistManager", Activity.MODE_PRIVATE).edit()
            .putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        controller.recreate();
        screen = controller.get();
        host.idle();
        // The restored wait ends: with no list to find the file in, a screen shows the track's own
        // details or just closes the wait.
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // Either ending passes, because screens differ in how they end the restored wait.
        assertTrue(!dialog.isShowing() || text(dialog, R.id.title_text).contains(title(1)));
    }
}
