/*
 * Acts as the app's single player. onStartCommand maps each command intent onto play, pause, stop
 * or a playlist step, and play builds a fresh MediaPlayer per track whose prepared, completion and
 * error callbacks drive the rest. Every state change goes through setState, which mirrors the
 * state into the current Playlist, broadcasts it and starts or ends foreground mode, so that path
 * must not be bypassed. Bound screens hand over lists and read state through the getters; the
 * volatile fields make the latest values visible to whichever thread reads them.
 */
package com.garvotia.bluejaybirdsoundsmp3;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist a screen hands over with setPlaylist, one track at a time, with
 * MediaPlayer: asset tracks from assets/&lt;folder&gt;/, remote files from their cache file when
 * AudioCacheService has one, else from the network, and live streams. Commands come as started
 * intents (the action getters), state changes go out as broadcasts. The playlist's current index
 * and playerState always follow the track being played. A notification shows while a track is
 * loaded.
 */
public class AudioService extends Service {

    /** Playback state; the names are sent in broadcasts and stored, so they must stay as they are. */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * All action, extra and broadcast names share this prefix, so receivers and senders must build
     * their strings the same way.
     */
    private static final String PREFIX = "com.garvotia.bluejaybirdsoundsmp3.";
    private static final String ACTION = PREFIX + "audio.action.";
    private static final String EXTRA = PREFIX + "extra.";
    private static final String BROADCAST = PREFIX + "broadcast.";
    private static final String CHANNEL_ID = PREFIX + "playback";
    /**
     * One fixed id, so each startForeground call replaces the same notification rather than adding
     * another.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The index a freshly set list starts from when auto play is on. */
    public int startIndex;

    private volatile boolean autoPlay;
    private volatile Playlist playlist;
    private volatile PlaybackState state = PlaybackState.Stopped;
    /** The track loaded into the player; null before the first one. */
    private volatile AudioItem currentItem;
    /**
     * True only between onPrepared and the next releasePlayer; it guards every call that needs a
     * prepared player.
     */
    private volatile boolean prepared;
    /**
     * True when the loaded track comes from its URL rather than an asset or a cache file; set in
     * play before prepareAsync.
     */
    private volatile boolean streaming;
    private String nowPlayingText = "";
    /**
     * Taken from PLAYER_TYPE extras on bind and on play, and echoed in every STATE_CHANGED
     * broadcast.
     */
    private int playerType;
    private MediaPlayer player;

    @Override
    public IBinder onBind(final Intent intent) {
        // Without the extra, the previous value is kept.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent leaves action null, so no branch matches and nothing happens.
        final String action = intent == null ? null : intent.getAction();
        // Read once, so every branch works on the same list even if setPlaylist swaps it
        // meanwhile.
        final Playlist list = playlist;

        if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            // Without TRACK_INDEX the list's current track is meant. With no list the index is -1,
            // and play then finds no item and does nothing.
            final int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", list == null ? -1 : list.currentIndex());
            // The loaded track, asked for again, resumes instead of starting over.
            if (list != null && state != PlaybackState.Stopped
                    && AudioItem.areSame(currentItem, list.getItem(index))) {
                list.setCurrentIndex(index);
                // A Preparing or Playing track is left as it is; only a paused one is started
                // again.
                if (state == PlaybackState.Paused) {
                    player.start();
                    setState(PlaybackState.Playing);
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // Pausing in any other state is ignored; for example, while Preparing the player has
            // not started yet.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // previous and advance move the list's index and report whether they moved; only then
            // is the new current track loaded. Next uses MANUAL, while a track's end uses
            // AUTOMATIC in the completion listener.
            if (list != null && list.previous()) {
                play(list.currentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if (list != null && list.advance(Playlist.AdvanceType.MANUAL)) {
                play(list.currentIndex());
            }
        }
        // A killed service is not restarted to replay commands.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Only frees the player; no Stopped broadcast is sent from here.
        releasePlayer();
        super.onDestroy();
    }

    /**
     * The results are constant; callers build their command intents with these getters.
     */
    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    /** When on, setting another list starts playing it at startIndex. */
    public void setAutoPlay(final boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Makes this the list to play. A new copy of the list being played takes over its playback
     * state; another list (or none) stops the playback first.
     */
    public void setPlaylist(final Playlist newPlaylist) {
        // Example: with autoPlay on and startIndex 2, a different list stops the current track and
        // starts track 2. A list that matches the current one never auto plays again.
        final boolean other = newPlaylist == null || !newPlaylist.matches(playlist);
        if (other && state != PlaybackState.Stopped) {
            stop();
        }
        playlist = newPlaylist;
        if (newPlaylist != null) {
            // The new list gets the service's state at once, so it shows Playing or Paused without
            // waiting for the next setState.
            newPlaylist.playerState = state;
            if (other && autoPlay) {
                play(startIndex);
            }
        }
    }

    /** The track loaded last, which may be playing; null when none. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while the loaded track plays from the network rather than from a file. */
    public boolean isStreaming() {
        // streaming keeps its last value after a stop, so the state check is what makes a stopped
        // service report false.
        return streaming && state != PlaybackState.Stopped;
    }

    /** True when a track is prepared, so its duration and position are known. */
    public boolean hasTrack() {
        return prepared;
    }

    /** The title of the loaded track, "" when none. */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** Position in the loaded track in ms, -1 when none is loaded. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Length of the loaded track in ms, -1 when none is loaded. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** Moves within the loaded track and tells the screens the new position. */
    public void seekTo(final int millis) {
        if (prepared) {
            player.seekTo(millis);
            send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", millis));
        }
    }

    public Playlist.PlaylistShuffleMode getShuffleMode() {
        final Playlist list = playlist;
        // Defaults when no list is set: SEQUENTIAL and OFF.
        return list == null ? Playlist.PlaylistShuffleMode.SEQUENTIAL : list.shuffleMode;
    }

    public Playlist.PlaylistRepeatMode getRepeatMode() {
        final Playlist list = playlist;
        return list == null ? Playlist.PlaylistRepeatMode.OFF : list.repeatMode;
    }

    public void setRepeatMode(final Playlist.PlaylistRepeatMode repeatMode) {
        final Playlist list = playlist;
        if (list != null) {
            // Written straight to the list; nothing is broadcast.
            list.repeatMode = repeatMode;
        }
    }

    /** Loads the track at the index from the start and plays it once prepared. */
    private void play(final int index) {
        final Playlist list = playlist;
        final AudioItem item = list == null ? null : list.getItem(index);
        // No list or no item ends here before the old player is touched, so an index without a
        // track leaves playback as it was.
        if (item == null) {
            return;
        }
        // The old player is released first, so its callbacks can no longer fire while the new
        // track loads.
        releasePlayer();
        list.setCurrentIndex(index);
        currentItem = item;
        nowPlayingText = item.title != null ? item.title : "";
        // The order is TRACK_CHANGED, then STATE_CHANGED with Preparing, then the title, all
        // before any audio loads.
        send(new Intent(BROADCAST + "TRACK_CHANGED"));
        setState(PlaybackState.Preparing);
        send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));

        final MediaPlayer mediaPlayer = new MediaPlayer();
        player = mediaPlayer;
        mediaPlayer.setOnPreparedListener(mp -> {
            // prepared is set before Playing is broadcast, so screens reacting to it can already
            // read position and duration.
            prepared = true;
            mp.start();
            setState(PlaybackState.Playing);
        });
        mediaPlayer.setOnCompletionListener(mp -> {
            final Playlist current = playlist;
            // At a track's end, an AUTOMATIC advance picks the next track. When it reports false,
            // the service stops, which also ends foreground mode.
            if (current != null && current.advance(Playlist.AdvanceType.AUTOMATIC)) {
                play(current.currentIndex());
            } else {
                stop();
            }
        });
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            fail(item);
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        });
        try {
            if (item.isAsset()) {
                final String folder = list.folder;
                // The asset path is folder/uri, or the uri alone when the list has no folder; for
                // example, folder "birds" and uri "jay.mp3" give "birds/jay.mp3".
                try (AssetFileDescriptor fd = getAssets().openFd(
                        folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri)) {
                    // Offset and length are needed because an asset descriptor is a slice of the
                    // package file, not a file of its own.
                    mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
                streaming = false;
            } else {
                final File cached = new File(new AudioCacheMap().generateFilePath(item.uri));
                // Only FILE tracks with an existing cache file play locally; STREAM tracks and
                // uncached files are read from the network.
                streaming = !(item.isDownloadable() && cached.exists());
                mediaPlayer.setDataSource(streaming ? item.uri : cached.getPath());
            }
            // Loading runs asynchronously, so a network source does not block; the prepared
            // listener starts playback.
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException ex) {
            // A missing asset or a bad URL ends the same way as a player error.
            fail(item);
        }
    }

    /** Stops the playback and the foreground notification. */
    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // Ends the started service; screens still bound keep it alive until they unbind.
        stopSelf();
    }

    /** Stops and tells the screens that the track could not be played. */
    private void fail(final AudioItem item) {
        stop();
        // The message names the title, falling back to the uri when the track has none.
        send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                getString(R.string.error_playing_track, item.title != null ? item.title : item.uri)));
    }

    private void releasePlayer() {
        // Cleared first, so the getters stop touching the player before it is released.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Records the state in the service and its list, tells the screens and updates the notification. */
    private void setState(final PlaybackState newState) {
        state = newState;
        final Playlist list = playlist;
        if (list != null) {
            list.playerState = newState;
        }
        send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
        // Stopped drops the notification; every other state, Preparing included, keeps the service
        // in the foreground with fresh text.
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification(list));
        }
    }

    private android.app.Notification buildNotification(final Playlist list) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O a notification needs a channel; creating one that already exists does
            // not add a second, so this runs on every update.
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText);
        // A tap opens the screen that built the list.
        if (list != null && list.activityClassName != null) {
            // The pending intent is immutable, which recent Android versions require a flag to
            // state.
            builder.setContentIntent(PendingIntent.getActivity(this, 0,
                    new Intent().setClassName(this, list.activityClassName), PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    private void send(final Intent broadcast) {
        // setPackage keeps the broadcast inside this app. Receivers' filters must list
        // CATEGORY_DEFAULT, because every category of an intent has to be in the filter.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(getPackageName());
        sendBroadcast(broadcast);
    }
}
