package com.garvotia.bluejaybirdsoundsmp3;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as both item listeners of the playlist
 * adapter; refreshPlaylistView passes this activity three times to the PlaylistAdapter
 * constructor, so row clicks and row context menus end up in onItemClick and onCreateContextMenu
 * here.
 */
public class Audio140780 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Passed as the FILENAME extra by loadPlaylist, savePlaylist and expandPlaylist, so load, save
     * and expand requests to the playlist manager all refer to the same stored file.
     */
    static final String list_fileName = "Audio140780_playlist.json";
    /**
     * Handed to requestLoad when the cache service connects, naming the data the cache service
     * loads.
     */
    static final String cache_fileName = "Audio140780_cache.dat";
    /**
     * Assigned as the expander id both in onCreate and in expandPlaylist, so a playlist built
     * directly from resources and one expanded by the manager carry the same id.
     */
    static final String playlist_id = "Audio140780/playlist_602672_417767_140780";

    /**
     * -1 means not resolved yet; onCreate fills it from AppInfo.getIdentifier, and the share paths
     * pass it to AppInfo.getAppName for the fallback share text.
     */
    int appVariantId = -1;
    /**
     * Together with pendingItemIndex, records a system-sound request that is waiting on a
     * permission; -1 in both means none. The value is 1, 2 or 3 and doubles as the permission
     * request code that onRequestPermissionsResult switches on.
     */
    private int pendingSoundType = -1;
    /**
     * Playlist index of the item waiting to become a system sound; every deny, cancel and
     * completion path resets it to -1 together with pendingSoundType.
     */
    private int pendingItemIndex = -1;
    /**
     * Replaced in every onStart by PodcastPreferences.getPlayerType, so STREAM only holds before
     * the first start.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * When true, the next service connection or refreshPlaylistView call starts track 0 and then
     * clears the flag so that happens once; onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    private Playlist playlist;
    /**
     * Created lazily by showToast and reused, so a new message replaces the text of the shown
     * toast instead of queueing another one.
     */
    private Toast toast = null;
    /**
     * Tint for controls and for enabled shuffle or repeat indicators; applyThemeColors recomputes
     * it from the toolbar theme or from a swatch color.
     */
    private int activeColor = ThemeUtils.DEFAULT_COLOR;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; applyThemeColors derives
     * it from the toolbar theme's secondary text color, or copies activeColor when there is no
     * toolbar theme.
     */
    private int inactiveColor = ThemeUtils.DEFAULT_COLOR;
    private boolean cacheServiceBound;
    /**
     * Becomes true in onServiceConnected and false on disconnect or in onStop; playTrackAt uses it
     * to decide between binding and refreshing the seek bar.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared only in onStop; with serviceBound it keeps
     * onStart from binding twice and tells onStop that an unbind is needed.
     */
    private boolean serviceBinding = false;
    /**
     * Each of these flags gates a context-menu entry twice: onCreateContextMenu adds the entry
     * only when the flag is set, and onContextItemSelected checks it again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed
     * from the menu.
     */
    private boolean showShareAction = true;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private AudioCacheStore cacheSession;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop so a running reconciliation does not outlive the visible
     * activity.
     */
    private Audio140780.CacheSyncTask cacheSyncTask;
    /**
     * Toggled after each blink tick; the value it holds is what the next tick applies, so ticks
     * alternate hidden and visible starting with hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Last text passed to setTrackTitle. It is saved in instance state, and the Stopped and
     * now-playing handlers compare it with the no_track string to decide whether the title gets
     * blanked.
     */
    private String statusText;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the refresh item
     * is removed; showRefreshProgress and hideRefreshProgress fall back to the
     * startProgressWhenReady flag while it is null.
     */
    private MenuItem refreshMenuItem;
    private int toolbarSwatchColor;
    /**
     * Created with no arguments during activity construction, so it uses the main thread's looper
     * and the runnables posted from showTrackInfo and prepareDialogContent run on the UI thread.
     */
    private final Handler handler = new Handler();
    private static boolean isFirstRun = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent activity can be
     * reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    /**
     * Each tick flips the current-time view between visible and invisible. The receivers set the
     * view visible right after stop(), so the text stays visible when blinking ends.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // currentTimeView is only looked up by setCurrentTimeText, so ticks that arrive before
            // the first time text is set do nothing and do not flip blinkVisible either.
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                // Flipped after the visibility is applied: with blinkVisible starting false, the
                // first tick hides the time and the second shows it again.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Remembers a refresh-progress request made before the options menu existed;
     * onCreateOptionsMenu replays it, and it is kept across configuration changes through the
     * saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable and
     * restored from saved state.
     */
    private boolean needRefreshAction;
    /**
     * Scroll offset of the track info dialog; onSaveInstanceState reads it from the live scroll
     * view, and prepareDialogContent scrolls back to it after the description is set.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo text fields hold what the track info dialog shows; showTrackInfo or the fetch
     * callbacks fill them, prepareDialogContent copies them into the views, and instance state
     * carries them across recreation so a reopened dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a fetch is in progress. It is saved as a
     * parcelable, and onCreate treats its presence as an interrupted fetch.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewErrorStreamUri to decide whether a live stream's info is fetched again, and
     * carried across recreation in instance state; volatile makes a write from any thread visible
     * to reads on the UI thread.
     */
    volatile String lastBadStreamUri;
    /**
     * True while the track info dialog is meant to be shown; OK and cancel clear it, and
     * prepareDialogContent only fills the views while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Inflated content of the track info dialog, kept so prepareDialogContent and
     * onSaveInstanceState can reach its child views.
     */
    private View trackInfoView;
    /**
     * Decided by Playlist.isExpandable from the track type and file arrays. It selects between the
     * manager service and a directly built playlist, and governs saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Display rotation taken in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Ids for the showDialog and onCreateDialog dialog API; the two values must differ, and ids
     * not handled here go to super.onCreateDialog.
     */
    final int DIALOG_GETTING_TRACK_INFO = 3;
    final int DIALOG_TRACK_INFO = 2;

    /**
     * Connection for the player service; onStart and playTrackAt bind with it and onStop unbinds
     * it.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        /**
         * This method is called when the audio service is bound.
         */
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Unwraps the service instance from the binder's serviceReference, which requires the
            // service to return a ServiceBinder wrapping an AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Update the UI to reflect changes that may have occurred on the service
            updateSeekBar();

            // A paused player starts the time blinking when the activity connects.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                // On connection only the Paused state starts the blink; Playing and Stopped leave
                // the time steady until a state broadcast arrives.
                if (blinkTimer != null) blinkTimer.start();
            }

            // The playlist exchange runs only when this activity already has a playlist; otherwise
            // the service keeps whatever list it has.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service without a playlist, or with an empty one, takes this activity's list;
                // a non-empty service list is kept and only adopted when it matches.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // For a matching list the activity takes the service's instance and gives it
                    // to the adapter, so this activity and the service then share one Playlist
                    // object and the rows show the service's current position.
                    if (playlist.matches(servicePlaylist)) {
                        // Same playlist: take the service's copy.
                        playlist = servicePlaylist;
                        // The same reset of startIndex and auto-play goes with every place where
                        // this activity hands a playlist to the service or adopts one from it.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // There is no playlist on the service right now, so set this one.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A refresh that asked for playback before the service was bound starts the first
                // track now, and the flag is cleared so it only happens once.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // The indicators are drawn from the modes in preferences, since the service connection
            // may come after onCreate drew the screen.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        /**
         * This method is called when the audio service is unbound.
         */
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        /**
         * This method is called when the cache service is bound.
         */
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Same unwrapping as the player connection, requiring the cache service to return a
            // ServiceBinder.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            // Start loading data
            audioCacheService.requestLoad(cache_fileName);
        }

        /**
         * This method is called when the cache service is unbound.
         */
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Disconnection also drops cacheSession so no stale cache session is used after the
            // service goes away.
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    /**
     * Sets the seekbar position.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Needs both the service and the seek bar; once either is null the runnable stops
            // rescheduling itself.
            if (audioService != null) {
                if (seekBar != null) {
                    int trackTime = audioService.getPosition();
                    // -1 from getPosition means there is no position: the bar is set to -1 and the
                    // time reads "0:00".
                    if (trackTime != -1) {
                        seekBar.setProgress(trackTime);
                        setCurrentTimeText(TimeFormatter.format(trackTime));
                    } else {
                        seekBar.setProgress(trackTime);
                        setCurrentTimeText("0:00");
                    }
                    // Reschedules itself one second ahead only while the service is playing, so
                    // the loop ends on pause or stop; updateSeekBar posts it again when playback
                    // resumes.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Constructs a message describing what is playing.
     *
     * @param item Information about what is playing.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Builds the now-playing line in the form title (artist, album, year), then passes it
        // through the listening_to format string. A null item yields that string with an empty
        // argument.
        String text = "";
        String artist;
        String album;
        String year;

        if (item != null) {
            text = item.title;
            // With a title the metadata is added; an item without a title is represented by its
            // URI alone.
            if (text != null && text.length() > 0) {
                artist = item.artist;
                album = item.album;
                year = item.year;

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                // Only the fields that are present go inside the parentheses, joined by commas.
                // For example title "Dawn", artist empty, album "Woods", year "2010" gives "Dawn
                // (Woods, 2010)"; with only a year it gives "Dawn (2010)".
                if (haveArtist || haveAlbum || haveYear) {
                    text += " (";
                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum) {
                            text += ", " + album;
                        }
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveAlbum) {
                        text += album;
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveYear) {
                        text += year;
                    }
                    text += ")";
                }

                // Items whose URL is marked visible get the URI appended after a space, which also
                // ends up in the shared text.
                if (item.isUrlVisible()) {
                    if (text.length() > 0) text += " ";
                    text += item.uri;
                }
            } else {
                // Without a title the URI is used as is, and a null or empty URI gives an empty
                // string.
                text = item.uri;
                if (text != null && text.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Sets the selected item as a system sound, first making sure that there is permission to
     * write external storage.
     *
     * @param type      1 for the ringtone, 2 for the notification sound, 3 for the alarm sound.
     * @param itemIndex The index of the item in the playlist.
     */
    private void setSoundWithStorageCheck(int type, int itemIndex) {
        // The pending fields are filled first so that the dialog buttons and the permission result
        // callback, which run later, know which sound and which item to set.
        this.pendingSoundType = type;
        this.pendingItemIndex = itemIndex;

        // The storage permission is needed before a file can become a system sound; the
        // write-settings check has already been made by the caller.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system wants a rationale, a confirm dialog explains it first; OK requests
            // the permission, while Cancel or dismissing clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case Dialog.BUTTON_NEGATIVE:
                                pendingSoundType = -1;
                                pendingItemIndex = -1;
                                break;

                            case Dialog.BUTTON_POSITIVE:
                                // The pending sound type is used as the request code, so
                                // onRequestPermissionsResult maps 1, 2 and 3 back to ringtone,
                                // notification and alarm.
                                ActivityCompat.requestPermissions(Audio140780.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingSoundType);
                                break;

                            default:
                                pendingSoundType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                // Dismissing the dialog with back or an outside touch does not fire the click
                // handler, so a separate cancel listener clears the pending request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingItemIndex = -1;
                    }
                };

                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, handler, cancelListener);
            } else {
                // No rationale needed: the request goes out directly with the type as request
                // code, and the pending fields stay set until the result arrives.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission already granted: the sound is set at once, mapping 1 to TYPE_RINGTONE, 2
            // to TYPE_NOTIFICATION and 3 to TYPE_ALARM; any other type does nothing.
            switch (type) {
                case 1:
                    setSoundFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setSoundFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setSoundFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // A request finished synchronously here must not linger, or a later onActivityResult
            // could resume it.
            pendingSoundType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the stored playlist file; onCreate passes a day in
     * milliseconds normally and 0 when a track info dialog is being restored, and onRestart passes
     * a day. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.garvotia.bluejaybirdsoundsmp3.Audio140780.PlaylistManager.action.LOAD", null,
                this, Audio140780_PlaylistManager.class);
        intent.putExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.FILENAME", list_fileName);
        intent.putExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows the track info dialog.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // The fetch markers are cleared at once, before the posted work runs, so a save of
        // instance state in between no longer reports a running fetch.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // Dialog work is posted to the main-thread handler, so the same method can be called
            // from fetch callbacks without touching dialogs off the UI thread.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so a later showDialog
                    // builds it again through onCreateDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // A null info, or the object ShoutcastInfo.empty() returns, compared by
                    // reference, leaves the stream section empty, and prepareDialogContent then
                    // hides it.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        // Build info text
                        String NEW_LINE = System.getProperty("line.separator");
                        // A current song title is placed after a blank line under the item title,
                        // for example "Radio One", two line separators, then "Artist - Song".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + NEW_LINE + NEW_LINE + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Stream statistics build up one per line: online or offline status,
                        // current and unique listeners, peak, maximum, and last the bitrate with
                        // no trailing separator.
                        trackInfoShoutcast = (info.online != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline))
                                + NEW_LINE;
                        trackInfoShoutcast +=
                                getString(R.string.metadata_current_listeners, info.currentListeners,
                                        info.uniqueListeners) + NEW_LINE;
                        trackInfoShoutcast +=
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + NEW_LINE;
                        trackInfoShoutcast +=
                                getString(R.string.metadata_max_listeners, info.maxListeners) + NEW_LINE;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared on this path, so prepareDialogContent
                    // hides those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog calls onPrepareDialog, which reaches prepareDialogContent and
                    // copies the fields just set into the dialog views.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewErrorStreamUri(item.uri);
                }
            });
        }
    }

    /**
     * Track info steps for the track info callbacks and tasks: show a stream result, end the fetch,
     * fill an open info dialog from the fields, and reset its scroll position.
     */
    static void showTrackInfo(Audio140780 activity, AudioItem item, ShoutcastInfo info) {
        activity.showTrackInfo(item, info);
    }

    static void clearTrackInfo(Audio140780 activity) {
        // Clears the same two fetch markers as the instance showTrackInfo, without showing
        // anything.
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
    }

    static void updateTrackInfoViews(Audio140780 activity) {
        // Refills the dialog views from the fields; prepareDialogContent does nothing unless
        // showingTrackInfo is set and trackInfoView exists.
        activity.prepareDialogContent(activity.DIALOG_TRACK_INFO);
    }

    static void resetTrackInfo(Audio140780 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Determines whether a stream URI is not the one whose status page last failed (lastBadStreamUri).
     *
     * @param uri The item's URI.
     * @return True if the URI is not the one whose status page last failed.
     */
    private boolean isNewErrorStreamUri(String uri) {
        // A null URI never counts as new. While lastBadStreamUri is null, any non-null URI counts as
        // new.
        return (uri != null && !uri.equals(lastBadStreamUri));
    }

    /**
     * Shows a confirmation dialog with the specified message using the specified dialog click
     * handler and cancel listener.
     *
     * @param message        The message to display.
     * @param clickHandler   A handler to be called if the OK or Cancel button is clicked.
     * @param cancelListener A listener to be called if the dialog is cancelled.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickHandler,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same click handler serves OK and Cancel; callers tell the buttons apart by the which
        // value, BUTTON_POSITIVE or BUTTON_NEGATIVE.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickHandler)
                .setNegativeButton(android.R.string.cancel, clickHandler)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Sets the visibility of the play and pause buttons depending on whether audio is playing.
     *
     * @param isPlaying Whether audio is playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Don't show play button if playing this playlist and already playing.
        // Switch buttons appropriately.
        final boolean playingThisList = isPlaying && isPlayingThisPlaylist();
        // Button references are looked up lazily and cached, so this works whether or not onCreate
        // already found them.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            // Play and pause are mutually exclusive: pause shows only when the service is playing
            // this activity's list. While another list plays, this screen still offers play.
            if (playingThisList) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playingThisList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the appearance of the shuffle mode indicator appropriately for the specified shuffle mode.
     *
     * @param shuffleMode The shuffle mode.
     */
    private void updateShuffleIcon(Playlist.PlaylistShuffleMode shuffleMode) {
        // Looked up on each call rather than cached, so it works at any point after the controls
        // are inflated.
        ImageButton shuffle_indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle_indicator != null) {
            // SHUFFLE only changes the tint and keeps the current drawable; SEQUENTIAL and any
            // other value reset the shuffle drawable with the inactive tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffle_indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle_indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffle_indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffle_indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle_indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the shuffle mode of the list of items to be played.
     *
     * @param shuffleMode The shuffle mode to set.
     * @param message     A message to show if a message should be shown after the new shuffle
     *                    mode is set, or null if no message should be shown.
     */
    private void setShuffleMode(Playlist.PlaylistShuffleMode shuffleMode, String message) {
        // The activity's own list takes the mode and, for SHUFFLE, a new shuffle order.
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist p = null;
        if (this.audioService != null) {
            p = this.audioService.getPlaylist();
        }
        // The service's list takes the mode as well, so the next track choice in the service
        // follows it without waiting for a playlist exchange.
        if (p != null) {
            p.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistShuffleMode.SHUFFLE) {
                // The service's list is shuffled separately only when there is no activity list
                // or, per hasSameTracks, its tracks differ from the activity's.
                if (this.playlist == null || !p.hasSameTracks(playlist)) {
                    p.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);
        // Shared with getShuffleMode: the enum name is stored under PLAYLIST_MODE and parsed back
        // with valueOf, so stored values stay valid only while the enum names stay the same;
        // commit writes synchronously.
        SharedPreferences settings = getSharedPreferences("com.garvotia.bluejaybirdsoundsmp3.AudioActivity",
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Show confirmation message
        if (message != null && message.length() > 0) {
            // Toasts only for a non-empty message; the options-menu paths pass null and change the
            // mode silently.
            showToast(message);
        }
    }

    /**
     * Sets the appearance of the repeat mode indicator appropriately for the specified repeat mode.
     *
     * @param repeatMode The repeat mode.
     */
    private void updateRepeatIcon(Playlist.PlaylistRepeatMode repeatMode) {
        ImageView repeat_indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat_indicator != null) {
            // OFF and unknown values use the plain repeat drawable with the inactive tint,
            // ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain drawable, both with
            // the active tint.
            switch (repeatMode) {
                case OFF:
                    repeat_indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat_indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeat_indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat_indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeat_indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int primaryColor =
                            ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeat_indicator.setColorFilter(primaryColor);
                    repeat_indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeat_indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat_indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode of the list of items to be played.
     *
     * @param repeatMode The repeat mode to set.
     * @param message    A message to show if a message should be shown after the new repeat
     *                   mode is set, or null if no message should be shown.
     */
    private void setRepeatMode(Playlist.PlaylistRepeatMode repeatMode, String message) {
        // The service is told through setRepeatMode and the activity's copy is set directly, so
        // both agree before the preference is written.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);
        SharedPreferences settings = getSharedPreferences("com.garvotia.bluejaybirdsoundsmp3.AudioActivity",
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Stored as the enum name under REPEAT_MODE, the key getRepeatMode reads back with
                // valueOf.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // Show confirmation message
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Asks the user for permission to modify system settings, which is required in order to set
     * a system sound.
     *
     * @param type      1 for the ringtone, 2 for the notification sound, 3 for the alarm sound.
     * @param itemIndex The index of the item in the playlist.
     */
    private void requestWriteSettingsThenSetSound(int type, int itemIndex) {
        // Remembers the request, then asks for write-settings access in a confirm dialog; on OK
        // the system screen opens with request code 50, and onActivityResult checks
        // canWriteSettings and resumes through setSoundWithStorageCheck.
        this.pendingSoundType = type;
        this.pendingItemIndex = itemIndex;
        DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case Dialog.BUTTON_NEGATIVE:
                        pendingSoundType = -1;
                        pendingItemIndex = -1;
                        break;

                    case Dialog.BUTTON_POSITIVE:
                        final Intent i =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the write-settings screen for this application;
                        // the package name in it must match the application id for the right entry
                        // to appear.
                        i.setData(Uri.parse("package:com.garvotia.bluejaybirdsoundsmp3"));
                        startActivityForResult(i, 50);
                        break;

                    default:
                        pendingSoundType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                pendingSoundType = -1;
                pendingItemIndex = -1;
            }
        };

        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, handler, cancelListener);
    }

    /**
     * Shows a message in a toast.
     *
     * @param text The text of the message to show.
     */
    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void applyThemeColors(int color) {
        // -1 means no swatch color: the active color then comes from the toolbar theme's text
        // color, and without a toolbar theme the previous value stays, which starts as
        // ThemeUtils.DEFAULT_COLOR.
        if (color == -1) {
            int toolbarTheme =
                    ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = color;
        }

        // The inactive color starts equal to the active one and is replaced by the toolbar theme's
        // secondary text color when a toolbar theme exists.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView v;
        // Each view is looked up by id and tinted only when present, so layouts without some of
        // the controls still work.
        v = (ImageView) findViewById(R.id.play);
        if (v != null) v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        v = (ImageView) findViewById(R.id.pause);
        if (v != null) v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView tv;
        tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) tv.setTextColor(activeColor);

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(activeColor);

        v = (ImageView) findViewById(R.id.prev);
        if (v != null) v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        v = (ImageView) findViewById(R.id.next);
        if (v != null) v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Both indicators are reset to the inactive tint here; updateShuffleIcon and
        // updateRepeatIcon tint them active again when their mode is on.
        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        // Set the time text color
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) tv.setTextColor(activeColor);
    }

    /**
     * Saves the list position and the state of the playlist.
     */
    private void saveListState() {
        // Nothing is saved before the list has a layout manager, since the first visible row comes
        // from it.
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, as with an empty list or no fully visible row, is stored as 0 so
            // refreshPlaylistView scrolls to the top.
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }

            // getPreferences is this activity's private file, separate from the shared mode
            // preferences; listIndex is read back by refreshPlaylistView, and playerState and
            // currentTrack are written beside it.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstItem);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.currentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True when the service exists and its playlist matches this activity's list, whatever the
     * playback state; playing, paused and stopped all count.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Checks permission to write system settings.
     *
     * @return True if we can write system settings, false otherwise.
     */
    private boolean canWriteSettings() {
        // Before Android M no runtime grant is needed to write system settings, so older versions
        // report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports
        // none. This result hides the ringtone menu entry and blocks setting a ringtone.
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    private void showRefreshProgress() {
        // If the menu item is not available yet, set a flag that tells onCreateOptionsMenu to
        // show the progress indicator.
        if (refreshMenuItem != null) {
            // With the menu in place the refresh item's action view is expanded at once and no
            // replay is needed.
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // Without the item, the request is kept for onCreateOptionsMenu, which calls this
            // method again once the item exists.
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even when the item is missing, so a menu created later does not show progress
        // for a finished refresh.
        startProgressWhenReady = false;
    }

    /**
     * Updates the information displayed in the seekbar.
     */
    private void updateSeekBar() {
        // Looked up on every call because onStop clears the cached seekBar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is disabled while there is no service or the service plays another list, so
            // touches cannot seek someone else's track.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The bar's range is the track duration, so progress values are the same
                    // position units getPosition and seekTo use.
                    seekBar.setMax(audioService.getDuration());

                    // The title is only taken from the service when the view cache is empty;
                    // playTrackAt clears the cache for that reason, and setTrackTitle looks the
                    // view up again.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getPosition();
                    // A position of -1 shows as 0 and "0:00"; a duration of -1 likewise shows
                    // "0:00".
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the one-second progress loop only while playing; a paused track
                        // keeps its last position.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        // Only user drags seek; setProgress calls from this activity report
                        // fromTouch as false, so they do not feed back into the service.
                        if (fromTouch && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Buttons follow the service's playing flag, and updatePlayPauseButtons also
                // checks that the list is this one.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Saves the playlist into the app's data file. The save operation is performed in a service.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.garvotia.bluejaybirdsoundsmp3.Audio140780.PlaylistManager.action.SAVE", null,
                this, Audio140780_PlaylistManager.class);
        intent.putExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.FILENAME", list_fileName);

        // Ensure the latest version is saved.
        Audio140780_PlaylistManager.setLoadedPlaylist(playlist);

        // The manager saves in the background and answers with a PLAYLIST_SAVED broadcast, which
        // the receiver ignores.
        startService(intent);
    }

    /**
     * Sets the current playlist to be the selected playlist and starts playing the
     * selected item.
     *
     * @param position The position of the item to play.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position >= 0) {
            playTrackAt(position);
            String analyticsEventName = getAnalyticsEventName();
            String activityTitle = getActivityTitleForAnalytics();
        }
    }

    /**
     * Fills the context menu of a list item.
     *
     * @param menu     The menu.
     * @param position The position of the item.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        AudioItem item = null;

        // An unknown position leaves the menu empty. Each entry uses its group id to encode the
        // action and its item id to carry the row position, which onContextItemSelected reads
        // back: group 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
        if (playlist == null || !playlist.isValidIndex(position)) return;
        item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is only offered when the row resolves to an item; otherwise a generic
            // header is used.
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs phone service, matching the check setSoundFromItem
        // repeats.
        if (ringtoneMenuEnabled && hasPhoneService()) {
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Returns the name of the event to be reported with analytics.
     *
     * @return the analytics event name.
     */
    private static String getAnalyticsEventName() {
        // Produces "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Checks whether the cached file of an item exists.
     */
    private static boolean cachedFileExists(Audio140780 activity, String uri) {
        // False while the cache service is unbound or the URI is null or empty; otherwise it
        // checks the file at the path the cache service gives for the URI.
        return activity.audioCacheService != null && uri != null && uri.length() > 0
                && new File(activity.audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Gives a newly loaded playlist to the audio service, keeping the current track if the
     * service plays the same playlist.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Hands a newly loaded playlist to the service. When the service plays the same list under
        // another object, the loaded list's current index is first moved to the track the service
        // is playing.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service with no playlist skips the index matching and simply takes the loaded
            // list.
            if (servicePlaylist != null) {
                Playlist.getComparator();
                // The callers assign the loaded list to playlist before calling, so this compares
                // the service's list with the loaded one; when equalsPlaylist holds, no index work
                // is needed.
                if (!servicePlaylist.equalsPlaylist(playlist)) {
                    // A service playing a different list is left alone, returning before
                    // setPlaylist is reached.
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.currentIndex();
                    // The stored index is trusted only when the item there is the service's
                    // current item. Otherwise the loaded list is searched first by item and then
                    // by URI; for example, a current item found only by URI at position 4 makes 4
                    // the index.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        // The saved index doesn't point to the most recent item played.
                        // Find the item that was played most recently in this playlist.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range is not applied, so the loaded list keeps its
                    // own current index.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The loaded list takes the service's playback state so the rows show whether that
                // track is playing or paused.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles the manager's broadcasts: LOADED and EXPANDED swap in the new playlist, NOT_LOADED
     * falls back to expanding from resources, SAVED is ignored, and ERROR only stops the refresh
     * progress after an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Receives the broadcasts of the playlist manager.
         *
         * @param context The Context in which the receiver is running.
         * @param intent  The Intent that was broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garvotia.bluejaybirdsoundsmp3.Audio140780.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Starts true and turns false when there is no service or when the service holds a
                // list that does not match this one; a service with no list counts as playing this
                // one.
                boolean playlistWasPlaying = true;

                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
                    playlistWasPlaying = false;
                }

                // The modes are read before the swap so the new list keeps the modes stored in
                // preferences rather than those the manager loaded.
                Playlist.PlaylistRepeatMode oldRepeatMode = getRepeatMode();
                Playlist.PlaylistShuffleMode oldShuffleMode = getShuffleMode();

                // The loaded playlist is passed through the manager's static slot, not in the
                // broadcast intent.
                Playlist loadedPlaylist = Audio140780_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // The service is synced before the view is refreshed, so refreshPlaylistView's
                    // auto-play check sees the service already holding the new list.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Update the saved version of the playlist
                    savePlaylist();

                    // When this list was the one in the service, the service is given the new
                    // instance again, the same as in the sync step.
                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // The seek bar is refreshed against the new list. A paused player starts the
                    // time blinking.
                    updateSeekBar();
                    // The seek bar reflects only this list; a paused player restarts the blinking
                    // time here, because the new list may only now be the service's list.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) blinkTimer.start();
                        }
                    }
                }
            } else if ("com.garvotia.bluejaybirdsoundsmp3.Audio140780.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no stored playlist to load, it is built again from the resource arrays.
                expandPlaylist();
            } else if ("com.garvotia.bluejaybirdsoundsmp3.Audio140780.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Follows the same steps as a load, without the explicit save, since
                // expandPlaylist asked the manager to save after expanding; it also ends the
                // refresh progress.
                boolean playlistWasPlaying = true;

                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
                    playlistWasPlaying = false;
                }

                Playlist.PlaylistRepeatMode oldRepeatMode = getRepeatMode();
                Playlist.PlaylistShuffleMode oldShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio140780_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Progress is hidden even when no expanded playlist came back, so the spinner
                // cannot hang.
                hideRefreshProgress();
            } else if ("com.garvotia.bluejaybirdsoundsmp3.Audio140780.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // no action
            } else if ("com.garvotia.bluejaybirdsoundsmp3.Audio140780.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // The STATUS extra must hold an exact PlaylistStatus name; valueOf throws for
                    // any other value.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        // Only an expansion error needs handling here, and it stops the refresh
                        // progress started by expandPlaylist.
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Every broadcast it receives is ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Receives the broadcasts of the audio cache service.
         *
         * @param context The Context in which the receiver is running.
         * @param intent  The Intent that was broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone-set and error broadcasts of SetRingtoneService; both
     * are received and ignored.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Receives the broadcasts of the ringtone service.
         *
         * @param context The Context in which the receiver is running.
         * @param intent  The Intent that was broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garvotia.bluejaybirdsoundsmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No action
            } else if ("com.garvotia.bluejaybirdsoundsmp3.SetRingtoneService.ERROR".equals(action)) {
                // No action
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Receives the broadcasts of the audio service.
         *
         * @param context The Context in which the receiver is running.
         * @param intent  The Intent that was broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are acted on only while the service plays this activity's list, so
            // another list's progress, titles and errors never reach this screen.
            if (isPlayingThisPlaylist()) {
                if ("com.garvotia.bluejaybirdsoundsmp3.broadcast.STATE_CHANGED".equals(action)) {
                    final String state = intent.getStringExtra("com.garvotia.bluejaybirdsoundsmp3.extra.STATE");
                    final int type = intent.getIntExtra("com.garvotia.bluejaybirdsoundsmp3.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold an exact PlaybackState name; a missing or unknown
                    // value makes valueOf throw.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Playing refreshes the seek bar, which also restarts the progress loop,
                        // and stops the blink with the time left visible.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused starts the blinking time; the progress loop has already stopped
                        // by itself because the service is no longer playing.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) blinkTimer.start();
                            break;

                        // Preparing already shows the pause button and a zeroed time, so a track
                        // that is still loading looks active.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // Stopped zeroes the bar and time, shows play, and stops the blink with
                        // the time visible; the bar is looked up again because onStop may have
                        // cleared it.
                        case Stopped:
                            if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // The title is blanked on stop unless it already shows the no_track
                            // message, so that notice survives the stop.
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }
                    // Rows are redrawn after any state change so they show the new playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.garvotia.bluejaybirdsoundsmp3.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra is treated as 0.
                        int seekPosition = intent.getIntExtra("com.garvotia.bluejaybirdsoundsmp3.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.garvotia.bluejaybirdsoundsmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // The local variable shadows the field; an empty or missing text becomes the
                    // no_track message.
                    String statusText = intent.getStringExtra("com.garvotia.bluejaybirdsoundsmp3.extra.NOW_PLAYING_TEXT");
                    if (statusText == null || statusText.length() == 0) {
                        statusText = getString(R.string.no_track);
                    } else {
                        // While stopped, a new text is blanked unless the title currently shows
                        // no_track, which keeps the title empty after a stop. For example:
                        // stopped, title "Song", new text "Song" gives an empty title.
                        if (audioService != null &&
                                audioService.getState() == AudioService.PlaybackState.Stopped &&
                                Audio140780.this.statusText != null &&
                                !Audio140780.this.statusText.equals(getString(R.string.no_track))) {
                            statusText = "";
                        }
                    }
                    setTrackTitle(statusText);
                } else if ("com.garvotia.bluejaybirdsoundsmp3.broadcast.TRACK_CHANGED".equals(action)) {
                    // no action
                } else if ("com.garvotia.bluejaybirdsoundsmp3.broadcast.ERROR".equals(action)) {
                    // Error messages go into the title line; a null message leaves the title
                    // alone.
                    String errorMessage = intent.getStringExtra("com.garvotia.bluejaybirdsoundsmp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returns a String that represents the activity type.
     *
     * @return The activity type.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returns a String that represents the activity title.
     *
     * @return The activity title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio140780_activity_title);
    }

    /**
     * Returns the array of parent class names.
     *
     * @return The array of parent class names.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Determines whether the parent activity can be reached.
     *
     * @return True if the parent activity can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the "material" key.
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Determines whether to use a toolbar.
     *
     * @return True to use a toolbar, or false to not.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the result of the request for permission to write system settings.
     *
     * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult().
     * @param resultCode  The integer result code returned by the child activity.
     * @param data        An Intent, which can return result data to the caller.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsThenSetSound;
        // the result code is not used, and the decision rests on canWriteSettings.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Resumes the request through the storage permission check, only when both pending
                // values are still set.
                if (pendingSoundType != -1 && pendingItemIndex != -1) {
                    setSoundWithStorageCheck(pendingSoundType, pendingItemIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingItemIndex = -1;
            }
        }
        // The base class sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called when a button is clicked.
     *
     * @param v The button.
     */
    @Override
    public void onClick(View v) {
        // Dispatches on the view id; a null view does nothing.
        if (v != null) {
            if (v.getId() == R.id.play) {
                if (audioService != null) {
                    // Play first makes this activity's list the service's list and then asks to
                    // play its current index, or index 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.TRACK_INDEX",
                            (playlist != null ? playlist.currentIndex() : 0));
                    intent.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String analyticsEventName = getAnalyticsEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }
            } else if (v.getId() == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop are plain intents to the service's own actions and do not
                    // check which list is playing.
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (v.getId() == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (v.getId() == R.id.prev) {
                // If this playlist is playing, tell the service.
                // If not, move the selection.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (v.getId() == R.id.next) {
                // If this playlist is playing, tell the service.
                // If not, move the selection.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // A MANUAL advance moves the local selection when this list is not the one
                        // playing.
                        playlist.advance(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (v.getId() == R.id.indicator_shuffle) {
                // Switch between sequential and shuffle, and show
                // a message.
                Playlist.PlaylistShuffleMode oldShuffle = getShuffleMode();
                // Toggles between the two modes; any mode other than SEQUENTIAL switches to
                // SEQUENTIAL.
                if (oldShuffle == Playlist.PlaylistShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (v.getId() == R.id.indicator_repeat) {
                Playlist.PlaylistRepeatMode oldRepeat = getRepeatMode();
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                switch (oldRepeat) {
                    case OFF:
                        setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.PlaylistRepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        // The item id carries the row position, and the group id selects the action, as set up in
        // onCreateContextMenu.
        int position = item.getItemId();

        // An item id of -1 carries no row, so it goes to the base class.
        if (position != -1) {
            final AudioItem selectedItem;
            switch (item.getGroupId()) {
                case 1:
                    // Each system-sound action needs its menu flag, then write-settings access,
                    // then the storage permission; lacking settings access, the user is asked
                    // first and the request resumes from onActivityResult.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithStorageCheck(1, position);
                        } else {
                            requestWriteSettingsThenSetSound(1, position);
                        }
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithStorageCheck(2, position);
                        } else {
                            requestWriteSettingsThenSetSound(2, position);
                        }
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithStorageCheck(3, position);
                        } else {
                            requestWriteSettingsThenSetSound(3, position);
                        }
                    }
                    break;

                case 4:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                // Shared text comes from the item's now-playing line, with the app
                                // name as fallback if that is empty.
                                String shareText = buildNowPlayingText(selectedItem);
                                if (shareText.length() == 0) {
                                    String name = AppInfo.getAppName(this, appVariantId);
                                    shareText = getString(R.string.listening_to, name);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Track info: storing the item and showing the progress dialog makes
                // onPrepareDialog call prepareDialogContent, which starts the fetch.
                case 6:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            final boolean isLiveStream = selectedItem.source.isLiveStream();
                            trackInfoItem = selectedItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Groups 11 and 12 download a downloadable item that is not a live stream, through
                // the bound cache service or, when it is unbound, through a DOWNLOAD intent; 11
                // sets AUTOPLAY true and passes true as the last download argument, 12 passes
                // false in both.
                case 11:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(position);
                        if (selectedItem != null
                                && selectedItem.isDownloadable()
                                && !selectedItem.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true);
                            } else {
                                Intent intent =
                                        new Intent("com.garvotia.bluejaybirdsoundsmp3.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            String analyticsEventName = getAnalyticsEventName();
                            String activityTitle = getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(position);
                        if (selectedItem != null
                                && selectedItem.isDownloadable()
                                && !selectedItem.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, false);
                            } else {
                                Intent intent =
                                        new Intent("com.garvotia.bluejaybirdsoundsmp3.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling a download needs the bound cache service; there is no intent route
                // for it.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both play the row.
                case 14:
                case 15: {
                    playTrackAt(position);
                    String analyticsEventName = getAnalyticsEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }
                break;

                // Pause is sent only when the row is the current track of the list the service
                // holds; other rows are ignored.
                case 16:
                    if (audioService != null && playlist != null) {
                        final boolean isCurrentItem =
                                (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(position));
                        if (isCurrentItem) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent =
                                    new Intent(audioService.getPauseAction(),
                                            null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Stop follows the same rule: only the current track of the service's list.
                case 17:
                    if (audioService != null && playlist != null) {
                        final boolean isCurrentItem =
                                (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(position));
                        if (isCurrentItem) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent =
                                    new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Resets a row's saved progress to 0; for the current track the service also seeks
                // to 0. The rows are redrawn only when something was reset.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        final boolean isCurrentItem =
                                (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(position));
                        if (isCurrentItem) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            refresh = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                                refresh = true;
                            }
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                // Deletes the item from the cache through the bound service, or through a DELETE
                // intent when unbound.
                case 19:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(selectedItem.uri);
                            } else {
                                Intent intent =
                                        new Intent("com.garvotia.bluejaybirdsoundsmp3.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Unknown groups return the base class's answer directly.
                default:
                    return super.onContextItemSelected(item);
            }
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Sets the activity's content view.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Occurs when the activity is created.
     *
     * @param savedInstanceState The saved state, or null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio140780_activity_title);

        // Get a reference to the music_controls viewstub and inflate it.
        ViewStub music_controls_stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls are inflated into the stub; NO_ID keeps the id set in the music_controls
        // layout on the inflated root.
        if (music_controls_stub != null) {
            music_controls_stub.setLayoutResource(R.layout.music_controls);
            music_controls_stub.setInflatedId(View.NO_ID);
            View stubView = music_controls_stub.inflate();

            // Hide the music controls viewstub if it was not inflated.
            if (stubView == null) {
                music_controls_stub.setVisibility(View.GONE);
            }
        }

        // Each control is wired to onClick only if it exists in the inflated layout.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler view is required; the layout must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the recycler skip relayout of itself when adapter content changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance.
        if (appVariantId == -1) {
            appVariantId = AppInfo.getIdentifier(this);
        }

        // If a previous configuration exists, restore it.
        boolean gettingTrackInfo = false;
        // Restores the dialog and title state saved by onSaveInstanceState; the keys must match
        // those written there.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means a fetch was in progress, and it decides the load age below.
            gettingTrackInfo = (trackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title is shown again right away, before any service broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;
        // When the manager is not busy, the activity decides here how to get its playlist; while
        // it is loading, the playlist arrives later by broadcast.
        if (!Audio140780_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio140780_track_types, R.array.Audio140780_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // A normal start loads with a day as the limit; a track info dialog that is open
                // or being fetched loads with 0.
                if (!showingTrackInfo && !gettingTrackInfo) {
                    // Normal refresh period
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                } else {
                    // Refresh period overridden for viewing track info
                    loadPlaylist(0L);
                }
            } else {
                // A non-expandable playlist is built right away from the resource arrays with the
                // stored modes, with no manager service involved.
                Playlist.PlaylistExpander expander;

                expander = new Playlist.PlaylistExpander(this);
                expander.id = playlist_id;
                Playlist.PlaylistExpander builder = expander.withResources(this, R.array.Audio140780_track_files,
                        R.array.Audio140780_track_titles, R.array.Audio140780_track_descriptions,
                        R.array.Audio140780_track_types);
                builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is already loading, restored flags are kept; only a fresh start
            // computes them again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio140780_track_types, R.array.Audio140780_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running shows progress, queued until the menu exists if needed.
            if (Audio140780_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The volume keys then control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the initial display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes the colors come from the toolbar theme until onToolbarSwatchReady supplies a
        // swatch.
        applyThemeColors(-1);
    }

    /**
     * Creates the requested dialog.
     *
     * @param id The ID of the dialog to create and return.
     * @return The requested dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        switch (id) {
            // The inflated view is kept in trackInfoView, so prepareDialogContent and
            // onSaveInstanceState can find its children.
            case DIALOG_TRACK_INFO:
                // Create the layout for the dialog
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                // Build the track info dialog
                dialog = new AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Closing the dialog either way clears the flag, so it is neither
                                // refilled nor restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // The progress dialog is indeterminate; cancelling it stops the running fetch and
            // removes the dialog so the next request creates a new one.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling does nothing when no task is running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is pinned to the toolbar with its icon when enabled, and removed from the menu
        // otherwise.
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when a refresh is possible; a progress request made before
        // the menu existed is replayed now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            // Without a refresh item, refreshMenuItem is null and progress requests only set or
            // clear the flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Uses the base class overload with its flag set to false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels a fetch still running, so its callback does not act on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
    }

    /**
     * Handles the selection of an options menu item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Share prefers the service's now-playing text unless it is the no_track message, then
            // appends the current item's URI when visible; without a service track it uses this
            // list's current item.
            case R.id.share:
                String shareText = "";

                if (audioService != null &&
                        audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    // Show the title of the active track if it has one and it
                    // isn't showing a status message
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    // Show the URL of the audio if possible
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrlVisible()) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.currentItem());
                }

                // With nothing to share, the text names the application instead.
                if (shareText.length() == 0) {
                    String name = AppInfo.getAppName(this, appVariantId);
                    shareText = getString(R.string.listening_to, name);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            // The list position is saved before expanding, so refreshPlaylistView can scroll back
            // to it once the expanded list arrives.
            case R.id.refresh:
                // Save the current state, and then expand the playlist.
                saveListState();
                expandPlaylist();
                String analyticsEventName = getAnalyticsEventName();
                String activityTitleName = getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat choices need a playlist; without one the item goes on to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.PlaylistRepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // This item always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the scroll position and player state current even if the
        // process is stopped afterwards.
        saveListState();
        retainingInstance = false;
    }

    /**
     * Sets the content of a dialog based on the dialog ID.
     *
     * @param id     The dialog ID: {@link #DIALOG_GETTING_TRACK_INFO} or {@link #DIALOG_TRACK_INFO}.
     * @param dialog The dialog to present.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        prepareDialogContent(id);
    }

    /**
     * Fills the track info dialog from the trackInfo fields, or starts fetching them.
     */
    private void prepareDialogContent(int id) {
        // Fills the track info dialog from the trackInfo fields, or for the progress dialog starts
        // the fetch that matches the item's kind.
        if (id == DIALOG_TRACK_INFO) {
            // Only a dialog that is meant to be shown and has its view is filled.
            if (showingTrackInfo && trackInfoView != null) {

                // Modify the existing dialog
                TextView titleTextView;
                titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty title shows the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingView =
                        trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView =
                        trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView =
                        (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Artist, album, year, stream and description follow one rule: heading, divider
                // line and text are shown when the field is non-empty and all three are GONE
                // otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView =
                        trackInfoView.findViewById(R.id.album_heading);
                View albumLineView =
                        trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView =
                        (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView =
                        trackInfoView.findViewById(R.id.year_heading);
                View yearLineView =
                        trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView =
                        (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView =
                        trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView =
                        trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionTextView =
                        (TextView) trackInfoView.findViewById(R.id.description_text);


                if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The scroll restore is posted so it runs after the new description is
                        // laid out; scrolling earlier would clamp against the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Reads the item whose info was asked for; null means nothing to fetch.
            final AudioItem selectedItem = trackInfoItem;
            if (selectedItem != null) {
                if (selectedItem.source.isLiveStream()) {
                    // A live stream whose URI equals lastBadStreamUri is not fetched again. Its dialog
                    // opens with empty stream info.
                    if (isNewErrorStreamUri(selectedItem.uri)) {
                        trackInfoItem = selectedItem;
                        MetadataFetchTask task = new MetadataFetchTask(new Audio140780_TrackInfoLoadCallback(this, selectedItem));
                        trackInfoTask = task;
                        task.execute(new String[]{selectedItem.uri});
                    } else {
                        // ShoutcastInfo.empty() makes showTrackInfo skip the stream statistics and
                        // show only the title and description.
                        showTrackInfo(selectedItem, ShoutcastInfo.empty());
                    }
                } else {
                    trackInfoItem = selectedItem;
                    TrackDetailsListener trackInfoListener = new Audio140780_TrackDetailsCallback(this, selectedItem);
                    // Assets are opened through the asset manager, and remote URIs are fetched by
                    // RemoteInfoTask; both report to the same TrackDetailsListener.
                    if (selectedItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(trackInfoListener);
                        trackInfoTask = task;
                        try {
                            // Read the info from the asset file
                            String uri = selectedItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The path is the playlist folder joined with the URI when the folder
                            // is non-empty. For example, folder "sounds" and URI "jay.mp3" give
                            // "sounds/jay.mp3"; an empty or null folder leaves "jay.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            // openFd can throw IOException, for example when the file is missing
                            // or stored compressed; the catch then shows the dialog without stream
                            // info.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException ioex) {
                            ioex.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(selectedItem, null);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(trackInfoListener);
                        trackInfoTask = task;
                        task.execute(new String[]{selectedItem.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Checks the current shuffle and repeat modes in the options menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu = null;

        // Checks the submenu entry matching the stored modes, so the menu agrees with the
        // indicators.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                int id = -1;
                MenuItem selectedItem = null;

                Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the shuffle-on entry.
                if (shuffleMode == Playlist.PlaylistShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }

                selectedItem = subMenu.findItem(id);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                int id = -1;
                MenuItem selectedItem = null;

                Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
                // Unknown repeat modes check the off entry, the same way updateRepeatIcon shows
                // them as off.
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                selectedItem = subMenu.findItem(id);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Invoked when a permission is granted or denied.
     *
     * @param requestCode  1 for the ringtone, 2 for the notification sound, 3 for the alarm sound.
     * @param permissions  The requested permissions.
     * @param grantResults The grant results.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Codes 1 to 3 come from setSoundWithStorageCheck; on a grant the remembered item becomes
        // the matching system sound.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the outcome, including codes handled by the base
        // class.
        pendingSoundType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On returning, an expandable list is brought up to date: an EXPANDED status expands
        // again, a SAVED status loads with a day as the limit, and any other status changes
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio140780_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag lets the activity tell a configuration change from a real stop until onPause
        // clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called when saving instance state.
     *
     * @param outState The state bundle to save the instance state in.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is saved only while a fetch is running; onCreate treats its presence as a fetch
        // to redo.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Invoked when this activity becomes visible.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read each time the screen becomes visible.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Binds only once; BIND_AUTO_CREATE starts the service if needed, and the result arrives
        // in playerConnection.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.garvotia.bluejaybirdsoundsmp3.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start and unregistered and nulled in onStop, so the
        // null checks stop a double registration.
        if (audioServiceReceiver == null) {
            IntentFilter f =
                    new IntentFilter("com.garvotia.bluejaybirdsoundsmp3.broadcast.STATE_CHANGED");
            f.addAction("com.garvotia.bluejaybirdsoundsmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            f.addAction("com.garvotia.bluejaybirdsoundsmp3.broadcast.POSITION_CHANGED");
            f.addAction("com.garvotia.bluejaybirdsoundsmp3.broadcast.TRACK_CHANGED");
            f.addAction("com.garvotia.bluejaybirdsoundsmp3.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, f);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter f =
                    new IntentFilter("com.garvotia.bluejaybirdsoundsmp3.SetRingtoneService.RINGTONE_SET");
            f.addAction("com.garvotia.bluejaybirdsoundsmp3.SetRingtoneService.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, f);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter f =
                    new IntentFilter("com.garvotia.bluejaybirdsoundsmp3.Audio140780.PlaylistManager.broadcast.PLAYLIST_LOADED");
            f.addAction("com.garvotia.bluejaybirdsoundsmp3.Audio140780.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            f.addAction("com.garvotia.bluejaybirdsoundsmp3.Audio140780.PlaylistManager.broadcast.PLAYLIST_SAVED");
            f.addAction("com.garvotia.bluejaybirdsoundsmp3.Audio140780.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            f.addAction("com.garvotia.bluejaybirdsoundsmp3.Audio140780.PlaylistManager.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, f);
            }
        }

        // The bar refreshes immediately, though with no service bound yet it is only disabled
        // until onServiceConnected calls this again.
        updateSeekBar();
    }

    /**
     * Invoked when this activity is no longer visible.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Ensure the latest version of the playlist is saved
        if (playlistExpandable) {
            // A save already under way is not requested again.
            if (!Audio140780_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // The reconciliation task is cancelled, so the loop stops at its next isCancelled check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the player service and stop listening for player broadcasts
        if (serviceBound || serviceBinding) {
            // Unbinding also covers a bind still in progress, so no connection is leaked.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        // Any refresh progress is cleared while the screen is hidden.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, int darkVibrantColor) {
        // -1 means no swatch: the controls' background stays as it was, while the text color still
        // goes through applyThemeColors.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(darkVibrantColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally does not call the base class method.
    }

    private void playTrackAt(int index) {
        // The activity's list moves to the index first, so the row highlight and the service start
        // from the same position.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter; with no adapter or no item at the index, nothing is
        // sent to the service.
        AudioItem currentItem = (adapter != null ? adapter.getItem(index) : null);

        if (currentItem != null && audioService != null) {
            // The service gets this list before the play intent, which names the index to start
            // at.
            audioService.setPlaylist(this.playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.TRACK_INDEX", index);
            startService(intent);
            // Makes updateSeekBar show the title of the new track.
            trackTitleView = null;
            // Without a bound service the play intent is also used to bind; onServiceConnected
            // then refreshes the seek bar.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private Playlist.PlaylistRepeatMode getRepeatMode() {
        // Reads the stored mode name, defaulting to OFF when unset; valueOf throws for a stored
        // name that is not an enum constant.
        Playlist.PlaylistRepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences("com.garvotia.bluejaybirdsoundsmp3.AudioActivity",
                Context.MODE_PRIVATE);
        if (settings != null) {
            repeatMode =
                    Playlist.PlaylistRepeatMode.valueOf(settings.getString("REPEAT_MODE",
                            Playlist.PlaylistRepeatMode.OFF.name()));
        }
        // The playlist and service fallbacks are reached only when getSharedPreferences returns
        // null.
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.PlaylistRepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.PlaylistShuffleMode getShuffleMode() {
        // Same lookup as getRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as the default.
        Playlist.PlaylistShuffleMode shuffleMode = null;
        SharedPreferences settings = getSharedPreferences("com.garvotia.bluejaybirdsoundsmp3.AudioActivity",
                Context.MODE_PRIVATE);
        if (settings != null) {
            shuffleMode =
                    Playlist.PlaylistShuffleMode.valueOf(settings.getString("PLAYLIST_MODE",
                            Playlist.PlaylistShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void expandPlaylist() {
        // Expands the playlist in the playlist manager service, which saves it afterwards.
        Intent intent = new Intent("com.garvotia.bluejaybirdsoundsmp3.Audio140780.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio140780_PlaylistManager.class);

        // A playlist built with this screen's id, stored modes and class name goes into the
        // manager's static slot before the request, and the intent names the resource arrays to
        // expand from.
        Playlist.PlaylistExpander builder =
                new Playlist.PlaylistExpander(this);

        builder.id = playlist_id;
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.activityClassName = getClass().getName();

        Audio140780_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio140780_track_files);
        intent.putExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio140780_track_titles);
        intent.putExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio140780_track_descriptions);
        intent.putExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio140780_track_types);
        intent.putExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.FILENAME", list_fileName);
        // The manager is asked to save after expanding, so the receiver does not save the expanded
        // list itself; the result arrives as PLAYLIST_EXPANDED or ERROR.
        intent.putExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Shows the playlist in the list view, and starts playing it if a refresh asked for that.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            // The adapter is created once and later only given the new playlist, keeping the same
            // adapter instance.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio140780));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Scrolls to the row saved by saveListState, or the top when none was saved.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending refresh plays track 0 only when the service is stopped, or paused on
            // another list; a paused service on this same list is left alone.
            if (refreshPending && playlist != null && audioService != null) {
                final boolean isSameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSameList)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    private void setCurrentTimeText(String text) {
        // Looked up lazily, so the blink timer also sees the view once the first time text is set.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private String getSoundTypeLabel(int type) {
        String soundType = null;
        // Maps RingtoneManager types to their labels; any other value throws
        // IllegalArgumentException, so callers pass only the three types.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundType = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                soundType = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                soundType = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return soundType;
    }

    /**
     * Sets the title text shown in the music controls.
     *
     * @param text The text to show.
     */
    private void setTrackTitle(String text) {
        // The text is stored even when the view is missing, so saved state and the Stopped
        // handling still see it.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setSoundFromItem(int itemIndex, int type) {
        // Checks run in order: mounted external storage, a playlist, a valid index, not a live
        // stream, and phone service for a ringtone; each failure shows a toast and returns.
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (this.playlist == null) {
            // No playlist to use
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item =
                (this.playlist.isValidIndex(itemIndex) ? this.playlist.getItem(itemIndex) : null);
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.source.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // SetRingtoneService gets the item, the playlist folder and the type; its outcome comes
        // back as broadcasts to SetRingtoneReceiver.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.garvotia.bluejaybirdsoundsmp3.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.garvotia.bluejaybirdsoundsmp3.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("com.garvotia.bluejaybirdsoundsmp3.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Reconciles cache entries with the playlist and player state on a background thread and
     * returns whether any entry changed; onPostExecute then redraws the rows. Everything is read
     * through the activity field, which has to be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio140780 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated;
            // Needs both a playlist and a bound cache service; otherwise it reports no change.
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean keepCached = AudioCacheSettings.isCacheEnabled();
                boolean autoDownload = AudioCacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean isPlayingThis = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // When another list is playing, the comparison item is AudioItem.empty(), so
                    // isCurrentItem below decides by comparing against that value.
                    final AudioItem currentItem =
                            (isPlayingThis ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int trackCount = this.activity.playlist.size();
                    updated = false;

                    // The loop ends early once the task is cancelled, as onStop does.
                    for (int itemIndex = 0; itemIndex < trackCount && !this.isCancelled(); itemIndex++) {
                        AudioItem item = activity.playlist.getItem(itemIndex);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrentItem = item.isSameAs(currentItem);

                            // Only items the cache service knows are reconciled.
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // If the file is no longer kept, mark it as not cached
                                if (cacheItem.inCache && !(keepCached && cachedFileExists(activity, uri))) {
                                    activity.audioCacheService.setInCache(uri, false);
                                    updated = true;
                                }
                                final CacheItem.CacheItemState state = cacheItem.state;
                                // Queued downloads are resumed only when autoDownload is set,
                                // and never for live or non-downloadable items. An entry marked
                                // playing or streaming that is not the current track of this
                                // playing list is set to STOPPED.
                                if (autoDownload &&
                                        state == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheItemState.PLAYING ||
                                        state == CacheItem.CacheItemState.STREAMING) &&
                                        (!isPlayingThis || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheItemState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current track of this playing list gets STREAMING or PLAYING
                            // while playing and PAUSED while paused; a stopped player leaves it
                            // unchanged.
                            if (isPlayingThis && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheItemState.STREAMING);
                                        updated = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheItemState.PLAYING);
                                        updated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheItemState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the cached flags are reconciled.
                    int trackCount = this.activity.playlist.size();
                    updated = false;
                    for (int itemIndex = 0; itemIndex < trackCount && !this.isCancelled(); itemIndex++) {
                        AudioItem item = activity.playlist.getItem(itemIndex);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.audioCacheService.containsItem(uri)
                                    && activity.audioCacheService.getItem(uri).inCache
                                    && !(keepCached && cachedFileExists(activity, uri))) {
                                activity.audioCacheService.setInCache(uri, false);
                                updated = true;
                            }
                        }
                    }
                }
            } else {
                if (this.activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
                updated = false;
            }
            return new Boolean(updated);
        }

        /**
         * Runs if the task is cancelled.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean is unboxed in the condition; onPostExecute runs on the UI thread, so the
            // adapter can be notified here.
            Boolean updated = (Boolean) result;
            // Skips the redraw once cancelled or when nothing changed.
            if (!this.isCancelled() && updated && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
