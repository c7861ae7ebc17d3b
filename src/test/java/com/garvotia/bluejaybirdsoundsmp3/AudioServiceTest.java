/*
 * Drives AudioService through the same intents and playlist a screen uses, then checks the state
 * broadcasts, now-playing text, errors and foreground notification it produces. Robolectric's
 * ShadowMediaPlayer replaces the real decoder with one-second tracks. A registered receiver
 * records every broadcast as a "NAME extra" string. send and playFor advance the main looper so
 * the asynchronous prepare, completion and error callbacks run before the recorded lists are
 * compared.
 */
package com.garvotia.bluejaybirdsoundsmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * AudioService driven as a screen drives it: bound with the START intent, handed the screen's
 * playlist, sent commands with startService intents; its broadcasts are read as a screen reads them.
 * Every track lasts one second here; the "broken" url fails in the decoder 0.1 s into playing.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix shared by the service's actions, extras and broadcasts.
     */
    private static final String P = "com.garvotia.bluejaybirdsoundsmp3.";
    private static final String BROKEN = "http://127.0.0.1/broken.mp3";

    private final List<String> heard = new ArrayList<>();
    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    /**
     * Incremented for every command, so each startCommand gets a new id as the system would give.
     */
    private int startId;
    /**
     * Shadow of the most recently created MediaPlayer, read to see which data source the service
     * chose.
     */
    private ShadowMediaPlayer created;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // MediaInfo(1000, 0) makes every source last 1000 ms and prepare with no delay.
            final MediaInfo info = new MediaInfo(1000, 0);
            if (source.equals(DataSource.toDataSource(BROKEN))) {
                // Scheduled 100 ms into playback, which is why playFor(100) in sourcesAndErrors
                // reaches the error.
                info.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
            }
            return info;
        });
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created = shadow);
        final IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        for (String action : new String[] {"NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String name = intent.getAction().substring((P + "broadcast.").length());
                // STATE_CHANGED records the STATE extra, POSITION_CHANGED records the
                // SEEK_POSITION int (-1 when absent), ERROR records ERROR_MESSAGE, and anything
                // else records NOW_PLAYING_TEXT. Each entry therefore reads like "STATE_CHANGED
                // Playing".
                final String extra = name.equals("STATE_CHANGED") ? intent.getStringExtra(P + "extra.STATE")
                        : name.equals("POSITION_CHANGED") ? String.valueOf(intent.getIntExtra(P + "extra.SEEK_POSITION", -1))
                        : intent.getStringExtra(P + "extra." + (name.equals("ERROR") ? "ERROR_MESSAGE" : "NOW_PLAYING_TEXT"));
                heard.add(name + " " + extra);
            }
        }, filter);
        final Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class)
                .putExtra(P + "extra.PLAYER_TYPE", 0);
        // create() runs onCreate only. The binder from onBind then gives the instance that later
        // startCommand calls also reach.
        controller = Robolectric.buildService(AudioService.class, start).create();
        service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(start)).serviceReference.get();
    }

    private Playlist screenPlaylist() {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // Uses the Audio140779 screen's id and resource arrays, so titles match that screen's
        // tracks, such as "Whistled call" at index 1.
        expander.id = "Audio140779/playlist_602672_417767_140779";
        return expander.withResources(app, R.array.Audio140779_track_files, R.array.Audio140779_track_titles,
                        R.array.Audio140779_track_descriptions, R.array.Audio140779_track_types)
                .build();
    }

    private Playlist playlistOf(String... uris) {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = "Audio140779/test";
        final String[] types = new String[uris.length];
        Arrays.fill(types, "file");
        // The uris serve as both files and titles, which is why the error for BROKEN names the url
        // itself.
        return expander.expand(uris, uris, null, types).build();
    }

    /** Sends a command as the screens do and runs the main looper until nothing is due. */
    private List<String> send(String action, int trackIndex) {
        heard.clear();
        // Explicit intent to the service class. A negative index leaves out the TRACK_INDEX extra,
        // as the pause, next and stop commands do.
        final Intent intent = new Intent(action, null, app, service.getClass());
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        }
        // Delivers the intent through onStartCommand, as a started-service call.
        controller.withIntent(intent).startCommand(0, ++startId);
        // Runs everything due now on the main looper, such as prepare callbacks, without advancing
        // the clock.
        shadowOf(Looper.getMainLooper()).idle();
        return new ArrayList<>(heard);
    }

    private List<String> playFor(long millis) {
        heard.clear();
        // Advances the fake clock, so one-second tracks complete and scheduled errors fire without
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return new ArrayList<>(heard);
    }

    @Test
    public void playPauseNextAndStopAsTheScreenSendsThem() {
        final Playlist playlist = screenPlaylist();
        service.setPlaylist(playlist);
        service.startIndex = 0;
        service.setAutoPlay(false);

        // Play with index 1 yields Preparing, then the new text, then Playing, in that order,
        // because prepare completes within the same idle.
        assertEquals(Arrays.asList("STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED Whistled call",
                "STATE_CHANGED Playing"), send(service.getPlayAction(), 1));
        assertEquals(1, playlist.currentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        assertEquals("Whistled call", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());
        assertTrue(shadowOf(service).getLastForegroundNotification() != null);

        assertEquals(Arrays.asList("STATE_CHANGED Paused"), send(service.getPauseAction(), -1));
        assertTrue(service.isPaused());
        // Play on the paused track resumes it.
        assertEquals(Arrays.asList("STATE_CHANGED Playing"), send(service.getPlayAction(), 1));

        // ALL_TRACKS makes next from the last track, index 2, wrap around to index 0.
        playlist.repeatMode = Playlist.PlaylistRepeatMode.ALL_TRACKS;
        send(service.getPlayAction(), 2);
        assertTrue(send(service.getNextAction(), -1).contains("NOW_PLAYING_TEXT_CHANGED Jay call"));
        assertEquals(0, playlist.currentIndex());
        assertTrue(service.isPlaying());

        assertEquals(Arrays.asList("STATE_CHANGED Stopped"), send(service.getStopAction(), -1));
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
        // Stopping resets position and duration to -1 and ends the foreground notification.
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        final Playlist playlist = screenPlaylist();
        service.setPlaylist(playlist);
        playlist.repeatMode = Playlist.PlaylistRepeatMode.ONE_TRACK;
        send(service.getPlayAction(), 0);
        // With ONE_TRACK, a second of playback completes the track and restarts the same index, so
        // Preparing appears again at index 0.
        assertTrue(playFor(1000).contains("STATE_CHANGED Preparing"));
        assertEquals(0, playlist.currentIndex());
        assertTrue(service.isPlaying());

        playlist.repeatMode = Playlist.PlaylistRepeatMode.OFF;
        // With repeat turned OFF, the next completion moves on to index 1.
        assertTrue(playFor(1000).contains("NOW_PLAYING_TEXT_CHANGED Whistled call"));
        send(service.getPlayAction(), 2);
        // Completing the last track with repeat OFF only stops playback; the index stays at 2.
        assertEquals(Arrays.asList("STATE_CHANGED Stopped"), playFor(1000));
        assertEquals(2, playlist.currentIndex());
    }

    @Test
    public void sourcesAndErrors() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final String cachedUri = "http://127.0.0.1/cached.mp3";
        // A file at the path generated for cachedUri makes the service play the local copy rather
        // than stream the url.
        final File cached = new File(new AudioCacheMap().generateFilePath(cachedUri));
        assertTrue(cached.getParentFile().mkdirs() && cached.createNewFile());
        service.setPlaylist(playlistOf(cachedUri, "http://127.0.0.1/remote.mp3", BROKEN));

        send(service.getPlayAction(), 0);
        assertEquals(DataSource.toDataSource(cached.getPath()), created.getDataSource());
        assertFalse(service.isStreaming());
        send(service.getPlayAction(), 1);
        assertTrue(service.isStreaming());

        send(service.getPlayAction(), 2);
        // The decoder error at 100 ms yields Stopped followed by an ERROR that names the track's
        // title, which here is the url.
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "ERROR Unable to play " + BROKEN), playFor(100));

        final Playlist missing = screenPlaylist();
        // With folder pointing at "nowhere", the first play fails with the screen's title in the
        // message and leaves the service stopped.
        missing.folder = "nowhere";
        service.setPlaylist(missing);
        assertTrue(send(service.getPlayAction(), 0).contains("ERROR Unable to play Jay call"));
        assertTrue(service.isStopped());
    }
}
