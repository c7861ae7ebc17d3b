/*
 * Runs a music screen that lists a playlist, plays it through a bound AudioService, and keeps a
 * seek bar, play and pause buttons, a title line and shuffle and repeat icons in step with that
 * service. The playlist is either built at once from resource arrays or, when
 * Playlist.isExpandable says so, loaded or expanded by Audio140782_PlaylistManager. That manager
 * returns the playlist through its static current-playlist holder and announces it by broadcast to
 * PlaylistManagerReceiver. Service state reaches the screen through AudioServiceReceiver
 * broadcasts, a once-a-second seek updater and direct queries, but only while the service's
 * playlist matches this one. Shuffle and repeat modes live in shared preferences and are read back
 * on each use. onStart binds and registers the receivers and onStop undoes both, while ringtone,
 * share, info and cache actions start from a per-track context menu whose group id picks the
 * action.
 */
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

public class Audio140782 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
    private static boolean firstRun = true;

    /**
     * Shared by every instance of this screen; isParentReachable asks it about the "material"
     * parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Toolbar background from the latest swatch, painted onto the music controls bar in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * Last text given to setStatusText. It is saved and restored with the instance state, and the
     * broadcast handlers compare it with the no_track string before deciding whether to blank the
     * title line.
     */
    private String statusText;

    /**
     * Service instance taken from the binder in onServiceConnected and dropped in onDestroy.
     * Callers check it for null, so playback commands are skipped until the connection exists.
     */
    private AudioService audioService;

    /**
     * Receiver for player broadcasts; it is non-null exactly while registered, from onStart until
     * onStop.
     */
    private AudioServiceReceiver serviceReceiver;

    private boolean cacheBound;

    /**
     * Cache service from cacheConnection. When it is null, cache actions fall back to intents
     * started at AudioCacheService, or are skipped.
     */
    private AudioCacheService cacheService;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Running cache-state pass, if any; onStop cancels it and drops the reference.
     */
    private CacheStateTask cacheStateTask;

    /**
     * Content view of the track info dialog (id 2), inflated in onCreateDialog. populateTrackInfo
     * fills it and onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the info dialog's text. It is saved across recreation, reapplied after
     * the description is set, and reset to 0 whenever a new track's info is shown.
     */
    int trackInfoScrollY;

    /**
     * This field and the five after it hold the text rows of the info dialog. Each is saved under
     * its own bundle key and restored in onCreate; a null or empty value hides that row when the
     * dialog is filled.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Track whose info is being fetched. It is set by the context menu's info entry and cleared
     * when the fetch ends or is cancelled. While set it is saved as "GettingTrackInfo", and a
     * restored value makes onCreate treat the info dialog as being restored.
     */
    AudioItem trackInfoItem;

    /**
     * Fetch started by onPrepareDialog for dialog 3. Cancelling the progress dialog or destroying
     * the activity cancels it with interrupt.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Stream uri for which no metadata fetch is tried: a live stream with this uri opens the info
     * dialog without stream details. Being volatile, a write on one thread is seen by later reads
     * on others. It is saved under "LastBad7Html".
     */
    volatile String lastBadStreamUri;

    /**
     * True when the track resources need expanding. The playlist then arrives through the playlist
     * manager's load or expand broadcasts, and onStop and onRestart save or reload it. When false,
     * onCreate builds the playlist directly.
     */
    private boolean playlistExpandable;

    /**
     * When true, the next service connection or playlist view update starts track 0 and clears the
     * flag. onCreate always resets it to false.
     */
    private boolean refreshPending;

    /**
     * Set when a non-configuration instance is handed over and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item whose action view is expanded to show progress. It is null until the
     * options menu exists, and stays null when refresh is removed from the menu.
     */
    private MenuItem refreshItem;

    /**
     * Records a progress request made before refreshItem existed; onCreateOptionsMenu starts the
     * progress once it finds the item. The flag survives recreation through the saved state.
     */
    private boolean progressPending;

    /**
     * Whether the options menu keeps its refresh item. It becomes true once the playlist is known
     * to be expandable.
     */
    private boolean refreshNeeded;

    /**
     * True while the track info dialog is open; the dialog's OK button and its cancel clear it. It
     * is saved so the dialog state carries across recreation.
     */
    boolean showingTrackInfo;

    /**
     * Activity's playlist. onServiceConnected may swap in the very object the service holds, so
     * that index and mode changes then reach both at once.
     */
    private Playlist playlist;

    private AudioCacheStore cacheStore;

    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Station identifier, -1 until onCreate reads it from AppInfo. Share text uses it to look up
     * the app name when it has nothing else to say.
     */
    int stationId = -1;

    /**
     * Ringtone kind awaiting a permission step: 1 ringtone, 2 notification sound, 3 alarm, -1
     * none. It doubles as the permission request code, while pendingArg holds the playlist
     * position. Declines, cancels and finished steps reset both to -1.
     */
    private int pendingRequest = -1;

    private int pendingArg = -1;

    /**
     * Reloaded from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast kept and reused, so a new message replaces the text of the one on screen instead
     * of queuing another behind it.
     */
    private Toast toast = null;

    /**
     * Colour for play, pause, prev, next, the times and the title, and for the shuffle or repeat
     * icon while its mode is on.
     */
    private int toolbarTextColor = ThemeUtils.DEFAULT_COLOR;

    /**
     * Dimmer colour for the shuffle and repeat icons while their mode is off, derived in
     * applyControlColors.
     */
    private int iconColor = ThemeUtils.DEFAULT_COLOR;

    /**
     * Set true only by onServiceConnected. serviceStarted is set as soon as a bind is requested,
     * so onStart does not bind twice while the first bind is pending; onStop unbinds when either
     * flag is set.
     */
    private boolean serviceBound = false;

    private boolean serviceStarted = false;

    /**
     * Feature switches, all true here. Each gates a context menu entry and the matching action,
     * and shareMenuEnabled gates the toolbar share item.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * Visibility the blinker applies on its next tick; it flips after each tick.
     */
    private boolean blinkOn = false;

    /**
     * Created on the main thread, so runnables posted to it run there; track info callbacks use it
     * to switch dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Binding to AudioService. On connect it refreshes the seek bar, reconciles the two playlists
     * and redraws the mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist check below, so it compares the service against the
            // activity's playlist as it was before any swap.
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                // A service that is already paused makes the current time blink.
                startBlinking();
            }

            // If the service already has a non-empty playlist that matches this one, the activity
            // takes the service's instance, so both work on one object with one current index. A
            // different non-empty playlist in the service is left alone. An empty or missing one
            // is replaced with the activity's.
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    if (playlist.matches(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // Index 0 and no auto play keep the service idle until a play request
                        // arrives.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // A service with no tracks takes the activity's playlist, with the same idle
                    // settings.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A refresh requested before the service connected is carried out now by starting
                // the first track.
                if (refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Icons follow the stored preferences rather than the service's own modes.
            updateModeIcons();
        }

        public void onServiceDisconnected(ComponentName componentName)
        {
            // Only the flag changes; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            Audio140782.this.cacheBound = true;
            // Asks the cache service to load its entries from this file.
            cacheService.requestLoad("Audio140782_cache.dat");
        }

        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            // The cache store is dropped together with the connection.
            cacheStore = null;
        }
    };

    /**
     * Flips the current time's visibility on each tick of the BlinkTimer. Starting from blinkOn
     * false, the first tick hides the time and the next shows it again; stopBlinking leaves it
     * visible whichever phase it stopped in.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
    {
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Refreshes the seek bar and current time, then reposts itself after 1000 ms while the service
     * reports playing, so the loop ends on its own once playback stops or pauses. A position of -1
     * shows 0:00.
     */
    private Runnable seekUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds "title (artist, album, year)" from the non-empty parts only. For example, title
     * "Jay", no artist, album "Calls" and year "2015" give "Jay (Calls, 2015)". An item with a
     * web URL gets its uri appended after a space. Without a title the uri alone is used, and with
     * neither an empty string goes in.
     */
    private String getListeningText(AudioItem item)
    {
        String text;
        if ((item != null) && (item.title != null) && (item.title.length() > 0))
        {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveYear = year != null && year.length() > 0;
            if (haveArtist || haveAlbum || haveYear)
            {
                text = item.title + " (";
                if (haveArtist)
                {
                    text += artist;
                    if (haveAlbum)
                    {
                        text += ", " + album;
                    }
                    if (haveYear)
                    {
                        text += ", " + year;
                    }
                }
                else if (haveAlbum)
                {
                    text += album;
                    if (haveYear)
                    {
                        text += ", " + year;
                    }
                }
                else if (haveYear)
                {
                    text += year;
                }

                text += ")";
            }
            else
            {
                text = item.title;
            }

            // The uri goes after the composed text; since a title was required to get here, the
            // text is non-empty and the space is always added.
            if (item.isUrlVisible())
            {
                if (text.length() > 0)
                {
                    text += " ";
                }
                text += item.uri;
            }
        }
        else if ((item != null) && (item.uri != null) && (item.uri.length() > 0))
        {
            text = item.uri;
        }
        else
        {
            text = "";
        }

        // The composed text is the single argument of the listening_to format string.
        return getString(R.string.listening_to, new Object[]{ text });
    }

    /**
     * Storage step of setting a sound, reached once write-settings access is in hand: makes sure
     * external storage can be written and then calls setAsRingtone. request is 1, 2 or 3 and arg
     * the playlist position; both are parked in the pending fields so the permission result can
     * finish the job.
     */
    private void requestRingtonePermission(int request, int arg)
    {
        pendingRequest = request;
        pendingArg = arg;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system suggests explaining, a confirm dialog comes first and only OK
            // requests the permission. It uses pendingRequest as the request code so
            // onRequestPermissionsResult can tell the three kinds apart.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener()
                                  {
                                      public void onClick(DialogInterface dialog, int which)
                                      {
                                          switch (which)
                                          {
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  ActivityCompat.requestPermissions(Audio140782.this,
                                                                                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                                    pendingRequest);
                                                  break;

                                              case DialogInterface.BUTTON_NEGATIVE:
                                              default:
                                                  // Declining leaves nothing pending.
                                                  pendingRequest = -1;
                                                  pendingArg = -1;
                                                  break;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener() {
                                      public void onCancel(DialogInterface dialog)
                                      {
                                          pendingRequest = -1;
                                          pendingArg = -1;
                                      }
                                  });
            }
            else
            {
                // No explanation needed: ask directly with the same request code.
                ActivityCompat.requestPermissions(this,
                                                  new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                  request);
            }
        }
        else
        {
            // Permission already granted, so act at once. Codes map 1 to TYPE_RINGTONE, 2 to
            // TYPE_NOTIFICATION and 3 to TYPE_ALARM; any other code does nothing.
            switch (request)
            {
                case 1:
                    setAsRingtone(arg, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(arg, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(arg, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequest = -1;
            pendingArg = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the playlist saved in Audio140782_playlist.json,
     * passing maxAgeMillis as the age limit extra. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter makes PlaylistManagerReceiver expand the
     * playlist from resources. Callers here pass 86400000, which is one day, or 0 while track info
     * is being shown or restored.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.garvotia.bluejaybirdsoundsmp3.Audio140782.PlaylistManager.action.LOAD", null,
                                   this, Audio140782_PlaylistManager.class);
        intent.putExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.FILENAME", "Audio140782_playlist.json");
        intent.putExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the info dialog fields for a track. With metadata that is neither null nor the object
     * ShoutcastInfo.empty() returns, the stream block gets five lines: online status, current and
     * unique listeners, peak, maximum and bitrate. Otherwise only the title and description are
     * set and the stream block is empty. Artist, album and year are always blanked, so
     * populateTrackInfo hides those rows.
     */
    private void setShoutcastTrackInfo(AudioItem item, ShoutcastInfo metadata)
    {
        if ((metadata != null) && (metadata != ShoutcastInfo.empty()))
        {
            String separator = System.getProperty("line.separator");
            // A non-empty song title goes two line breaks below the track title; an empty one
            // leaves the track title alone rather than adding blank lines.
            if (metadata.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                                      Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Finishes a track info request. The task and item are cleared at once, so a state save from
     * this point no longer records a fetch in progress. The dialog work is posted to the
     * main-thread handler: the progress dialog (3) is removed, the fields filled, scroll put back
     * at the top and the info dialog (2) opened, which runs populateTrackInfo through
     * onPrepareDialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    setShoutcastTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Ends the track info fetch, so a state save from now on does not restart it.
     */
    void endTrackInfoFetch()
    {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Starts the info dialog at the top of its text.
     */
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Shuffle on only recolours the button in the bright colour, keeping whatever drawable it has;
     * shuffle off and any other mode reset the shuffle drawable in the dimmer icon colour.
     */
    private void updateShuffleIcon(Playlist.PlaylistShuffleMode mode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's, updates the icon,
     * stores the mode under PLAYLIST_MODE for getShuffleMode, and shows message if one is given.
     * Menu choices pass null and get no toast; the toolbar button passes a text.
     */
    private void setShuffleMode(Playlist.PlaylistShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.PlaylistShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            // The service playlist is shuffled again only when it lacks the activity playlist's
            // tracks, or when there is no activity playlist, so a service playlist with the same
            // tracks is not reshuffled on top of the activity's shuffle.
            if (mode == Playlist.PlaylistShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.garvotia.bluejaybirdsoundsmp3.AudioActivity", 0);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the change before returning, so the next getShuffleMode reads the
                // new mode.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Repeat one shows the repeat-one drawable. One-track and all-tracks use the bright toolbar
     * colour; off and any other mode use the dimmer icon colour with the plain repeat drawable.
     */
    private void updateRepeatIcon(Playlist.PlaylistRepeatMode mode)
    {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            switch (mode)
            {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on the activity's playlist, redraws the icon and
     * stores the mode under REPEAT_MODE, where getRepeatMode reads it. A non-empty message is
     * toasted.
     */
    private void setRepeatMode(Playlist.PlaylistRepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.garvotia.bluejaybirdsoundsmp3.AudioActivity", 0);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, so callers tell OK from Cancel by the which argument;
     * the cancel listener covers back or an outside touch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only if playback is on and the service is
     * playing this screen's playlist, so a service busy with another playlist still shows play
     * here. Buttons are looked up once and then cached.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isServicePlaylistActive();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a cache service, a non-empty uri, and an existing file at the path the cache
     * service maps that uri to.
     */
    private boolean isCachedFilePresent(String uri)
    {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * False for a null uri as well as for a uri equal to lastBadStreamUri, so a live stream with a
     * null uri also skips the metadata fetch.
     */
    private boolean differsFromLastBad(String uri)
    {
        return uri != null && !uri.equals(lastBadStreamUri);
    }

    /**
     * First step of setting a sound when system settings cannot be written. It parks the request,
     * explains, and on OK opens the system screen for this package with request code 50;
     * onActivityResult then continues with requestRingtonePermission if access was granted.
     */
    private void requestWriteSettingsPermission(int request, int arg)
    {
        pendingRequest = request;
        pendingArg = arg;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener()
                          {
                              public void onClick(DialogInterface dialog, int which)
                              {
                                  switch (which)
                                  {
                                      case DialogInterface.BUTTON_POSITIVE:
                                          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                          intent.setData(Uri.parse("package:com.garvotia.bluejaybirdsoundsmp3"));
                                          startActivityForResult(intent, 50);
                                          break;

                                      case DialogInterface.BUTTON_NEGATIVE:
                                      default:
                                          pendingRequest = -1;
                                          pendingArg = -1;
                                          break;
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener() {
                              public void onCancel(DialogInterface dialog)
                              {
                                  pendingRequest = -1;
                                  pendingArg = -1;
                              }
                          });
    }

    // Hands the loaded playlist to the service, keeping the current track if it is still there
    private void syncServicePlaylist(Playlist loaded)
    {
        // Both callers assign the loaded playlist to playlist before calling, so loaded and
        // playlist are the same object here.
        if (audioService != null && loaded != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.getComparator();
                // Nothing to reconcile when the service already holds an equal playlist; it only
                // takes the state and the new object below.
                if (!servicePlaylist.equalsPlaylist(playlist))
                {
                    // A service playing an unrelated playlist is left untouched and keeps it.
                    if (!servicePlaylist.matches(loaded))
                    {
                        return;
                    }
                    // Keeps the service's index when that slot still holds the item being played.
                    // Otherwise the playing item is looked up in the loaded list, first as an item
                    // and then by uri. For example, if slot 4 no longer holds the playing item and
                    // it is found at 2 in the loaded list, the loaded list's current index becomes
                    // 2; if it is not found, index is -1 and is applied only if isValidIndex
                    // accepts it.
                    int index = servicePlaylist.currentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = loaded.indexOf(current);
                            if (index == -1)
                            {
                                index = loaded.indexOf(current.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index))
                    {
                        loaded.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state, which saveListState later stores as
                // playerState.
                loaded.playerState = audioService.getState();
            }
            // The service ends up holding the loaded playlist, including when it had none before;
            // only an unrelated service playlist returns early.
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    /**
     * Ignores null or empty messages; otherwise the shared toast shows the new text.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Colours the control bar. A color of -1 takes the text colour of the toolbar theme; if that
     * theme attribute does not resolve, the previous toolbarTextColor stays. iconColor is the
     * theme's secondary text colour, derived with toolbarTextColor as base, or toolbarTextColor
     * itself without a theme. Shuffle and repeat get iconColor here and their update methods
     * recolour them when active.
     */
    private void applyControlColors(int color)
    {
        if (color == -1)
        {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else
        {
            toolbarTextColor = color;
        }
        iconColor = toolbarTextColor;
        int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), toolbarTextColor);
        }
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null)
        {
            title.setTextColor(toolbarTextColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(toolbarTextColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(toolbarTextColor);
        }
    }

    /**
     * Hands a playlist track to SetRingtoneService for use as a ringtone, notification or alarm
     * sound of the given RingtoneManager type. It needs mounted external storage, a playlist, a
     * valid index and a track that is not a live stream; a ringtone also needs telephony. Each
     * refusal is shown as a long toast, naming the sound type where the message takes one.
     */
    private void setAsRingtone(int index, int type)
    {
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item;
                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }
                else
                {
                    item = null;
                }
                if (item != null)
                {
                    if (item.source.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                       Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The service gets the item, the playlist's folder and the type; its
                        // outcome comes back as a RINGTONE_SET or ERROR broadcast to
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.garvotia.bluejaybirdsoundsmp3.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.garvotia.bluejaybirdsoundsmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.garvotia.bluejaybirdsoundsmp3.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Caches the total time view on first use; onStop does not clear this one.
     */
    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Makes index current in the activity's playlist and, if the adapter has an item there and the
     * service is connected, hands the playlist to the service and sends its play action with
     * TRACK_INDEX. Without a service only the index moves.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // Sent with startService, so playback runs as a started service and not only while
            // this screen is bound.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updateSeekBar fetch the service's now-playing
            // text again.
            trackTitleView = null;
            // Not yet bound: bind now, and the connection callback refreshes the seek bar; when
            // already bound, refresh at once.
            if (!serviceBound)
            {
                serviceStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Gives "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException; the callers here pass only the three types.
     */
    private String getRingtoneTypeName(int type)
    {
        String name;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Stores the text even when the view is missing, so it survives recreation and is applied when
     * state is restored.
     */
    private void setStatusText(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Starts a refresh: the playlist manager rebuilds the playlist from the track resource arrays
     * and saves it to the JSON file. The shell built here carries only id, load mode, current
     * shuffle and repeat modes and activity class, and reaches the manager through its static
     * holder, while the arrays travel as resource ids. The refresh progress started here stops on
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.garvotia.bluejaybirdsoundsmp3.Audio140782.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Audio140782_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio140782/playlist_602672_417767_140782";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio140782_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio140782_track_files);
        intent.putExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio140782_track_titles);
        intent.putExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio140782_track_descriptions);
        intent.putExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio140782_track_types);
        intent.putExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.FILENAME", "Audio140782_playlist.json");
        intent.putExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Shows the playlist in the list, creating the adapter on first use and later swapping its
     * playlist, then scrolls to the position saved as listIndex, 0 when none was saved.
     */
    private void updatePlaylistView()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio140782));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null)
            {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending refresh starts track 0 when the service is stopped, or when it is paused
            // on a different playlist; a service that is playing, or paused on this playlist, is
            // left alone. The flag is cleared either way.
            if (refreshPending && playlist != null && audioService != null)
            {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE from preferences, defaulting to OFF. valueOf throws on an unknown stored
     * name and never returns null, so the fallbacks below are reached only when no preferences
     * object comes back.
     */
    private Playlist.PlaylistRepeatMode getRepeatMode()
    {
        Playlist.PlaylistRepeatMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.garvotia.bluejaybirdsoundsmp3.AudioActivity", 0);
        if (sharedPreferences != null)
        {
            mode = Playlist.PlaylistRepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.PlaylistRepeatMode.OFF.name()));
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.PlaylistRepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode, with PLAYLIST_MODE as key and SEQUENTIAL as default.
     */
    private Playlist.PlaylistShuffleMode getShuffleMode()
    {
        Playlist.PlaylistShuffleMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.garvotia.bluejaybirdsoundsmp3.AudioActivity", 0);
        if (sharedPreferences != null)
        {
            mode = Playlist.PlaylistShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.PlaylistShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the first fully visible row as listIndex, using 0 when no row is fully visible (-1),
     * together with the playlist's player state and current index. These go to this activity's own
     * preferences, not the shared mode preferences.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
            {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service is connected and its playlist matches this screen's. Play/pause
     * display, seeking, prev and next, and all service broadcasts are gated on it.
     */
    private boolean isServicePlaylistActive()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * From API 23 writing system settings needs user approval, checked by
     * Settings.System.canWrite; earlier versions always allow it.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stops the blinker and leaves the time visible, whichever phase it was in.
     */
    private void stopBlinking()
    {
        if (progressBlinker != null && currentTimeView != null)
        {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * No TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as without.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view as a progress sign. Before the menu exists the
     * request is recorded in progressPending and replayed by onCreateOptionsMenu.
     */
    private void startRefreshProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    /**
     * Always clears the pending flag, so a request recorded before the menu existed is dropped as
     * well.
     */
    private void stopRefreshProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Zeros the bar and the time, looking the bar up again if onStop cleared it.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Brings the seek bar in line with the service, looking the bar up every time since onStop
     * clears the field. With the service on this playlist the bar is enabled, its max set to the
     * duration, position and times shown (-1 as 0:00), and the once-a-second updater scheduled
     * while playing; otherwise the bar is disabled.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isServicePlaylistActive())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed only when the cached title view was cleared, as
                    // playTrack and onStop do.
                    if (trackTitleView == null)
                    {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // User drags seek the service only while it plays this playlist, but the time
                // label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isServicePlaylistActive())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Saves the current playlist to the JSON file through the playlist manager, passing it in the
     * static holder; the manager answers with a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.garvotia.bluejaybirdsoundsmp3.Audio140782.PlaylistManager.action.SAVE", null,
                                   this, Audio140782_PlaylistManager.class);
        intent.putExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.FILENAME", "Audio140782_playlist.json");
        Audio140782_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking()
    {
        if (progressBlinker != null)
        {
            progressBlinker.start();
        }
    }

    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Plays the tapped row; a negative position is ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position >= 0)
        {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the per-track menu. Each entry uses its group id for the action and the playlist
     * position as its item id, which onContextItemSelected decodes: 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. The info entry needs a non-null item, and the ringtone entry
     * also needs telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio140782_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Parent class names come from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Handles return from the write-settings screen, request 50. Access is judged by
     * canWriteSettings rather than by resultCode; when granted and a request is pending, the
     * storage permission step follows, otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequest != -1 && pendingArg != -1)
                {
                    requestRingtonePermission(pendingRequest, pendingArg);
                }
            }
            else
            {
                pendingRequest = -1;
                pendingArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            // Play hands the playlist to the service and starts its current item, or index 0
            // without a playlist, with player type 0.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                    intent.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // With the service on this playlist, prev and next go to the service; otherwise
                // only the playlist's current index moves and the list redraws to show it.
                if (isServicePlaylistActive())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isServicePlaylistActive())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between sequential and shuffle, with a toast naming the new
                // state.
                if (getShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles off, one track, all tracks, then back to off.
                Playlist.PlaylistRepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case OFF:
                        setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.PlaylistRepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The group id selects the action and the item id is the playlist position, as set in
     * onCreateContextMenu. An item id of -1 goes to the superclass, as does any group not
     * listed here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1)
        {
            switch (item.getGroupId())
            {
                // Ringtone, notification and alarm entries need write-settings access first. With
                // it, the storage permission step runs directly; without it, the settings screen
                // comes first and onActivityResult resumes.
                case 1:
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestRingtonePermission(1, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(1, itemId);
                    }
                    break;

                case 2:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestRingtonePermission(2, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(2, itemId);
                    }
                    break;

                case 3:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestRingtonePermission(3, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(3, itemId);
                    }
                    break;

                // Share sends the track's listening text as plain text, falling back to
                // listening_to with the app name when the text is empty.
                case 4:
                    if (shareEnabled)
                    {
                        Intent intent;
                        if (playlist != null)
                        {
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null)
                            {
                                String text = getListeningText(track);
                                String shareText = text.length() == 0
                                                   ? getString(R.string.listening_to, AppInfo.getAppName(this, stationId))
                                                   : text;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;

                // Info stores the track and opens the progress dialog; onPrepareDialog then starts
                // the fetch for it.
                case 6:
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null)
                        {
                            track.source.isLiveStream();
                            trackInfoItem = track;
                            showDialog(3);
                        }
                    }
                    break;

                // Groups 11 and 12 download a downloadable, non-live track, with auto play on and
                // off respectively. A connected cache service is called directly; otherwise a
                // DOWNLOAD intent carries the uri and the auto play flag.
                case 11:
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null && track.isDownloadable() && !track.source.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(track.uri, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.garvotia.bluejaybirdsoundsmp3.AudioCache.action.DOWNLOAD",
                                                           null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.FROM_URI", track.uri);
                                intent.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null && track.isDownloadable() && !track.source.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(track.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.garvotia.bluejaybirdsoundsmp3.AudioCache.action.DOWNLOAD",
                                                       null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.FROM_URI", track.uri);
                            intent.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;

                // Cancelling a download needs a connected cache service; without one nothing
                // happens.
                case 13:
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null)
                        {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both play the track at that position.
                case 14:
                    playTrack(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrack(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the position is the current track of this playlist
                // and the service is playing this playlist.
                case 16:
                    if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // Restart sets the saved progress to 0. For the service's current track it also
                // seeks to 0; for any other track it needs the cache service. The list redraws
                // only if something changed.
                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean changed;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        else
                        {
                            changed = false;
                        }
                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the track's cached copy, through the cache service or a DELETE intent.
                case 19:
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteItem(track.uri);
                                break;
                            }
                            Intent intent = new Intent("com.garvotia.bluejaybirdsoundsmp3.AudioCache.action.DELETE",
                                                       null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            // Every listed group counts as handled, even when its conditions skipped the action.
            handled = true;
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the controls and the list, restores saved state, and then either builds the playlist
     * from resources or starts, or waits for, a load by the playlist manager.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio140782_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id set in their own layout.
            stub.setInflatedId(-1);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationId == -1)
        {
            stationId = AppInfo.getIdentifier(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null)
        {
            // A dialog that was showing, or a fetch that was under way, counts as restoring track
            // info.
            boolean wasShowing = showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadStreamUri = bundle.getString("LastBad7Html");
            trackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            restoringTrackInfo = trackInfoItem != null ? true : wasShowing;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
            {
                setStatusText(statusText);
            }
            progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }
        // A refresh never carries over from a previous instance.
        refreshPending = false;
        // With no load or expand under way, decide now how to get the playlist.
        if (!Audio140782_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio140782_track_types, R.array.Audio140782_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // Accept a saved playlist up to a day old (86400000 ms), or pass 0 while track
                // info is being shown or restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // Plain resources: build the playlist here from the four track arrays with the
                // stored modes and show it at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio140782/playlist_602672_417767_140782";
                Playlist.PlaylistExpander tracks = builder.withResources(this, R.array.Audio140782_track_files,
                                                            R.array.Audio140782_track_titles,
                                                            R.array.Audio140782_track_descriptions,
                                                            R.array.Audio140782_track_types);
                tracks.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.activityClassName = getClass().getName();
                playlist = tracks.build();
                updatePlaylistView();
            }
        }
        else
        {
            // A load is already running and its broadcast will deliver the playlist. A fresh start
            // has no saved flags, so they are recomputed from the resources.
            if (bundle == null)
            {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio140782_track_types,
                                                                           R.array.Audio140782_track_files);
            }
            // Show progress if the running job is an expansion.
            if (Audio140782_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null)
        {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 picks the toolbar theme's colours until a swatch arrives.
        applyControlColors(-1);
    }

    /**
     * Dialog 2 shows track info; dialog 3 is the indeterminate progress shown while the info is
     * fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface di, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface di)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait cancels a running fetch with interrupt, forgets the item and
                // removes the dialog, so the next request creates it afresh.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface di)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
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

    /**
     * Share is pinned to the bar with its icon when enabled. Refresh is kept only when the
     * playlist can be refreshed, and any pending progress starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                startRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels a running info fetch and drops the service reference.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            // Share uses the service's now-playing text unless it equals no_track, with the
            // current uri appended if visible; without a service track it uses the playlist's
            // current item. For example, now-playing "Jay" with a hidden uri gives listening_to
            // filled with "Jay", and empty text falls back to listening_to with the app name.
            case R.id.share:
            {
                String text = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isUrlVisible())
                    {
                        if (text.length() > 0)
                        {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                }
                else if (playlist != null && playlist.currentIndex() != -1)
                {
                    text = getListeningText(playlist.currentItem());
                }
                String shareText = text.length() == 0
                                   ? getString(R.string.listening_to, AppInfo.getAppName(this, stationId))
                                   : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            // Saves the list position before the refresh replaces the playlist.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Shuffle choices report unhandled, so the superclass also sees them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            // Repeat choices need a playlist; without one they pass to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.PlaylistRepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            // Always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the list position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Fills the open info dialog's view from the trackInfo fields while the dialog is showing.
     */
    void populateTrackInfo()
    {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // A null or empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleText.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section below shows heading, divider and text together when its field is
                // non-empty and hides all three otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Scroll is restored only here, after the description is set, and posted
                        // so it runs once the new text has been laid out.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled each time it is shown; dialog 3 starts a fetch for trackInfoItem.
        if (id == 2)
        {
            populateTrackInfo();
        }
        else if (id == 3)
        {
            final AudioItem item = this.trackInfoItem;
            if (item != null)
            {
                // A live stream's metadata is fetched by MetadataFetchTask unless its uri equals
                // lastBadStreamUri. In that case the dialog opens without stream details.
                if (item.source.isLiveStream())
                {
                    if (differsFromLastBad(item.uri))
                    {
                        this.trackInfoItem = item;
                        MetadataFetchTask task = new MetadataFetchTask(new TrackInfoLoadCallback(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{ item.uri });
                    }
                    else
                    {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    this.trackInfoItem = item;
                    TrackDetailsListener callback = new TrackDetailsCallback(this, item);
                    if (item.isAsset())
                    {
                        // Bundled assets are read through a file descriptor. The path joins the
                        // playlist folder and the uri, for example folder "birds" and uri
                        // "jay.mp3" give "birds/jay.mp3"; a null or empty folder uses the uri
                        // alone.
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try
                        {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            task.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                        }
                        catch (IOException ex)
                        {
                            // An asset that cannot be opened clears the fetch state before the
                            // fallback below runs.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (handler != null)
                            {
                                // Falls back to the basic details of the track
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        setShoutcastTrackInfo(item, ShoutcastInfo.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Other tracks are fetched by their uri.
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{ item.uri });
                    }
                }
            }
            else if (handler != null)
            {
                // No item to fetch: the progress dialog is removed on a later pass of the main
                // loop, after this prepare call returns.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL
                                                        ? R.id.shuffle_mode_off
                                                        : R.id.shuffle_mode_on);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.PlaylistRepeatMode mode = getRepeatMode();
                int checkedId;
                switch (mode)
                {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage permission step. For codes 1 to 3 a grant sets the parked position
     * pendingArg as the matching sound type, and a denial does nothing. The pending fields are
     * cleared afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingArg, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequest = -1;
        pendingArg = -1;
    }

    /**
     * Returning to an expandable playlist: if the manager's last status is EXPANDED it expands
     * again, if SAVED it reloads the saved file with the one-day limit; other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio140782_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the track info state, refresh flags and status text that onCreate reads back. The
     * dialog's scroll is captured only while the dialog is open; otherwise the key is not written
     * and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if (trackInfoItem != null)
        {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadStreamUri);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService unless already bound or a bind is pending, registers whichever of the
     * three receivers are not yet registered, and refreshes the seek bar.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarted)
        {
            serviceStarted = true;
            Intent intent = new Intent("com.garvotia.bluejaybirdsoundsmp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.PLAYER_TYPE", 0);
            // Only bound here, not started; playTrack and the play button start the service.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (serviceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.garvotia.bluejaybirdsoundsmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.garvotia.bluejaybirdsoundsmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garvotia.bluejaybirdsoundsmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.garvotia.bluejaybirdsoundsmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.garvotia.bluejaybirdsoundsmp3.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null)
            {
                registerReceiver(serviceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.garvotia.bluejaybirdsoundsmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garvotia.bluejaybirdsoundsmp3.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.garvotia.bluejaybirdsoundsmp3.Audio140782.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garvotia.bluejaybirdsoundsmp3.Audio140782.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garvotia.bluejaybirdsoundsmp3.Audio140782.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garvotia.bluejaybirdsoundsmp3.Audio140782.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garvotia.bluejaybirdsoundsmp3.Audio140782.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Undoes onStart: unbinds, unregisters the receivers and stops the refresh progress.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // Saves an expandable playlist unless the manager is busy saving or expanding.
        if (playlistExpandable && !Audio140782_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (cacheStateTask != null)
        {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        if (serviceBound || serviceStarted)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (serviceReceiver != null)
        {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * A background of -1 leaves the controls bar as it is; the text colour always goes through
     * applyControlColors, where -1 means theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyControlColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.garvotia.bluejaybirdsoundsmp3.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.garvotia.bluejaybirdsoundsmp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Takes playlists the manager loads or expands, makes them the activity's, reapplies the
     * stored modes and syncs the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.garvotia.bluejaybirdsoundsmp3.Audio140782.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Judged against the previous playlist, before it is replaced: the service is
                // updated only when connected and holding no playlist or a matching one.
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                {
                    updateService = false;
                }
                // Modes come from preferences, overriding whatever the loaded playlist carried.
                Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistShuffleMode playMode = getShuffleMode();
                Playlist loaded = Audio140782_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIcons();
                    // A loaded playlist is saved back at once.
                    savePlaylist();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // Restarts the blinking time if the service is paused on this playlist.
                    if (audioService != null && isServicePlaylistActive()
                        && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.garvotia.bluejaybirdsoundsmp3.Audio140782.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist: expand from resources instead.
                expandPlaylist();
            }
            else if ("com.garvotia.bluejaybirdsoundsmp3.Audio140782.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                {
                    updateService = false;
                }
                Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistShuffleMode playMode = getShuffleMode();
                Playlist loaded = Audio140782_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIcons();
                    // The expand request already asked the manager to save, so this branch does
                    // not save again.
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Progress ends whether or not a playlist came back.
                stopRefreshProgress();
            }
            else if (!"com.garvotia.bluejaybirdsoundsmp3.Audio140782.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                     && "com.garvotia.bluejaybirdsoundsmp3.Audio140782.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING has an effect, ending the refresh progress; valueOf throws
                // on an unknown status name.
                String statusExtra = intent.getStringExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.STATUS");
                if (statusExtra != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Mirrors player broadcasts on screen, ignoring all of them while the service plays some other
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isServicePlaylistActive())
            {
                if ("com.garvotia.bluejaybirdsoundsmp3.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra("com.garvotia.bluejaybirdsoundsmp3.extra.STATE");
                    intent.getIntExtra("com.garvotia.bluejaybirdsoundsmp3.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state))
                    {
                        // Preparing shows the new title and the pause button, and zeros the time.
                        case Preparing:
                            if (audioService != null)
                            {
                                setStatusText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        // Stopped resets the bar, shows play and blanks the title unless it
                        // already reads no_track.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setStatusText("");
                            }
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        // Paused shows play and makes the time blink.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }
                    // The list redraws after every state change so its rows can reflect the new
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.garvotia.bluejaybirdsoundsmp3.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        int position = intent.getIntExtra("com.garvotia.bluejaybirdsoundsmp3.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.garvotia.bluejaybirdsoundsmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // An empty or missing text becomes no_track. While the service is stopped, a
                    // non-empty text blanks the title instead, except when the title is unset or
                    // currently reads no_track.
                    String text = intent.getStringExtra("com.garvotia.bluejaybirdsoundsmp3.extra.NOW_PLAYING_TEXT");
                    if (text != null && text.length() != 0)
                    {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    }
                    else
                    {
                        text = getString(R.string.no_track);
                    }
                    setStatusText(text);
                }
                else if (!"com.garvotia.bluejaybirdsoundsmp3.broadcast.TRACK_CHANGED".equals(action)
                         && "com.garvotia.bluejaybirdsoundsmp3.broadcast.ERROR".equals(action))
                {
                    // An error message, when present, replaces the title.
                    String errorMessage = intent.getStringExtra("com.garvotia.bluejaybirdsoundsmp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache state of every playlist track in line with the cache settings and the player
    final class CacheStateTask extends AsyncTask
    {
        Audio140782 activity;

        /**
         * Runs off the main thread and returns TRUE if any cache entry changed, so onPostExecute
         * can redraw. Each loop stops early once cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean cacheEnabled = AudioCacheSettings.isCacheEnabled();
                boolean autoDownload = AudioCacheSettings.isAutoDownloadEnabled();
                // With a service, the current item counts only when the service plays this
                // playlist.
                if (activity.audioService != null)
                {
                    boolean playlistActive = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem current = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null)
                        {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(current);
                            if (activity.cacheService.containsItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // An entry marked cached is unmarked when caching is off or its
                                // file is gone.
                                if (cacheItem.inCache && !(cacheEnabled && activity.isCachedFilePresent(uri)))
                                {
                                    activity.cacheService.setInCache(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheItemState status = cacheItem.state;
                                // Queued entries start downloading when auto download is on and
                                // the track is downloadable and not live.
                                if (autoDownload && status == CacheItem.CacheItemState.QUEUED)
                                {
                                    if (track.isDownloadable() && !track.source.isLiveStream())
                                    {
                                        activity.cacheService.download(track.uri, false, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheItemState.PLAYING || status == CacheItem.CacheItemState.STREAMING)
                                         && (!playlistActive || !isCurrent))
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheItemState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry follows the player as streaming, playing
                            // or paused; a stopped player leaves it as it is.
                            if (playlistActive && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheItemState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheItemState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheItemState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the in-cache check runs.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null)
                        {
                            String uri = track.uri;
                            if (activity.cacheService.containsItem(uri) && activity.cacheService.getItem(uri).inCache
                                && !(cacheEnabled && activity.isCachedFilePresent(uri)))
                            {
                                activity.cacheService.setInCache(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Redraws the list only for a pass that was not cancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Object o)
        {
            Boolean result = (Boolean)o;
            if (!isCancelled() && result && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
