/*
 * Shows a playlist in a RecyclerView and controls its playback by sending intents to AudioService,
 * which it also binds to for reading position, state and the list it plays. The playlist is built
 * directly from resource arrays or, when expandable, obtained from the playlist manager service,
 * which loads a saved JSON file or expands the resources and reports back through broadcasts to
 * PlaylistManagerReceiver. onStart binds the service and registers three receivers, and onStop
 * saves, unbinds and unregisters them, so code that touches audioService has to cope with it being
 * null. Shuffle and repeat modes live in shared preferences and are copied onto both the local and
 * the service playlist. Each track's context menu can share the track, set it as a system sound
 * through a settings-then-storage permission chain, or open an info dialog that background
 * metadata tasks fill in.
 */
package com.garvotia.bluejaybirdsoundsmp3;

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
import android.widget.AdapterView;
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
 * Lists the tracks of a playlist and controls their playback.
 */
public class Audio140779 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
  private static boolean firstInstance = true;

  /** Used to check whether the parent activity is reachable. */
  private static AndromoActivity.ParentChecker parentChecker =
      new AndromoActivity.ParentChecker();

  /** Dialog that shows the track information. */
  static final int AUDIO_TRACK_INFO_DIALOG_ID = 2;
  /** Progress dialog shown while the track information is fetched. */
  static final int AUDIO_GETTING_TRACK_INFO_DIALOG_ID = 3;

  /** Request code of the write settings screen. */
  private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

  /** Maximum age of a saved playlist. */
  private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

  /** Indicates a ringtone should be set. */
  private static final int RINGTONE = 1;
  /** Indicates a notification sound should be set. */
  private static final int NOTIFICATION_SOUND = 2;
  /** Indicates an alarm sound should be set. */
  private static final int ALARM_SOUND = 4;

  /* Context menu groups. */
  private static final int AUDIO_SET_RINGTONE_GROUP_ID = 1;
  /**
   * The ringtone, notification and alarm group ids are also used as pendingRequestType values and
   * as permission request codes, and onRequestPermissionsResult switches on them. Changing one of
   * these ids therefore changes the context menu routing and the permission routing together.
   */
  private static final int AUDIO_NOTIFICATION_SOUND_GROUP_ID = 2;
  private static final int AUDIO_ALARM_SOUND_GROUP_ID = 3;
  private static final int AUDIO_SHARE_GROUP_ID = 4;
  private static final int AUDIO_TRACK_INFO_GROUP_ID = 6;
  /**
   * Each group id picks a branch in onContextItemSelected. The menu item id carries the track
   * position, so a single group constant covers every row of the list.
   */
  private static final int AUDIO_DOWNLOAD_GROUP_ID = 11;
  private static final int AUDIO_CACHE_GROUP_ID = 12;
  private static final int AUDIO_CANCEL_DOWNLOAD_GROUP_ID = 13;
  private static final int AUDIO_PLAY_GROUP_ID = 14;
  private static final int AUDIO_PLAY_TRACK_GROUP_ID = 15;
  private static final int AUDIO_PAUSE_GROUP_ID = 16;
  private static final int AUDIO_STOP_GROUP_ID = 17;
  private static final int AUDIO_RESET_POSITION_GROUP_ID = 18;
  private static final int AUDIO_DELETE_GROUP_ID = 19;

  /** The index of this theme. */
  int themeIndex = -1;

  /** The type of operation from Context Menu. */
  private int pendingRequestType = -1;
  /** The operation type parameter. */
  private int pendingTrackIndex = -1;
  /** The media player type. */
  private PlayerType playerType = PlayerType.STREAM;

  /** A Toast that can be reused. */
  private Toast toast = null;

  /**
   * Inflated once in onCreateDialog for the track info dialog. onPrepareDialog fills its views and
   * onSaveInstanceState reads its scroll view, and both skip the work while it is null.
   */
  private View trackInfoView;
  /** The track info dialog that shows trackInfoView. */
  private Dialog trackInfoViewDialog;
  /**
   * Vertical scroll of the track info dialog, saved in onSaveInstanceState and reapplied by a
   * posted scrollTo in onPrepareDialog. showTrackInfo and resetTrackInfoState set it back to 0 so
   * a newly opened dialog starts at the top.
   */
  int trackInfoScrollY;
  /**
   * The track info strings are written by showTrackInfo, carried across recreation in the saved
   * instance state and shown by onPrepareDialog. A null or empty value hides that section, except
   * the title, which falls back to a "no title" string.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Track whose information is being fetched; a non-null value marks a fetch in progress. It is
   * parcelled on save so onCreate can recognise a returning user, and it is cleared by
   * clearTrackInfo, showTrackInfo, a cancelled progress dialog, a failed asset open and onDestroy.
   */
  AudioItem pendingTrackItem;
  /**
   * The running metadata fetch, which is a stream, asset or remote task. Cancelling the progress
   * dialog or destroying the activity cancels it with interruption and drops the reference.
   */
  TrackInfoTask metadataTask;
  /** The last stream URI whose status page didn't match the criteria for extracting metadata. */
  volatile String lastBadStreamUri;

  /** Indicates playlist data came from an external source and can be re-downloaded. */
  private boolean playlistExpandable;

  /** Indicates the first track should be played once the service is connected. */
  private boolean refreshOnResume;

  /**
   * Set true when the framework asks for a non-configuration instance and back to false in
   * onPause.
   */
  private boolean retainedInstance;

  /** The primary color to be used by UI elements. */
  private int primaryColor = ThemeUtils.DEFAULT_COLOR;
  /** The secondary color to be used by UI elements. */
  private int secondaryColor = ThemeUtils.DEFAULT_COLOR;

  /** Indicates the service is bound to the activity. */
  private boolean serviceBound = false;
  /** Indicates the service has been started. */
  private boolean serviceStartRequested = false;
  /**
   * These flags decide which context menu items onCreateContextMenu adds, and
   * onContextItemSelected checks them again, so a disabled action is ignored even if its item was
   * somehow selected.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  /**
   * Read in onCreateOptionsMenu: true pins the share item to the toolbar with its icon, false
   * removes the item.
   */
  private boolean shareMenuEnabled = true;
  /**
   * Last text passed to setTrackTitle. It is kept so it can be saved and restored, and so the
   * service receiver can compare it with the "no track" string before clearing the title.
   */
  private String statusText;
  /** A handler to be used by Runnables that update UI. */
  private final Handler handler = new Handler();

  /**
   * Rotation of the default display read at the end of onCreate; it stays -1 when no display is
   * returned.
   */
  private int displayRotation = -1;

  /** Background color of the music controls. */
  private int toolbarPrimaryColor;

  /**
   * Each receiver is created and registered in onStart only while its field is null, and
   * unregistered and nulled in onStop, so registration never doubles across start and stop cycles.
   */
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * Called when Activity is first created.
   * @param savedInstanceState If the activity is being re-initialized after previously being shut down then this
   *                           Bundle contains the data it most recently supplied in onSaveInstanceState(Bundle).
   */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio140779_activity_title);
    final ViewStub musicControlsStub =
        (ViewStub) findViewById(R.id.music_controls);

    // Layouts without playback controls have no stub; every control lookup below handles that with
    // a null check.
    if (musicControlsStub != null) {
      musicControlsStub.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated root keeps the id from its own layout instead of taking one from
      // the stub.
      musicControlsStub.setInflatedId(View.NO_ID);

      // Inflate the playback controls.
      final View musicControls = musicControlsStub.inflate();

      // Hide the stub if nothing was inflated.
      if (musicControls == null) {
        musicControlsStub.setVisibility(View.GONE);
      }
    }

    // Play and pause are cached in fields because updatePlayPauseButtons toggles their visibility
    // on every state change. Prev, next, shuffle and repeat are found once and all route to
    // onClick, which dispatches on the view id.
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

    final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    final ImageButton nextButton = (ImageButton) findViewById(R.id.next);

    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    final ImageButton shuffleButton = (ImageButton)
        findViewById(R.id.indicator_shuffle);

    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }

    final ImageButton repeatButton = (ImageButton)
        findViewById(R.id.indicator_repeat);

    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    // No adapter is attached here. refreshPlaylistView adds one once a playlist exists, and until
    // then getAdapter returns null, which the callers check.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    // This does the layout as a vertical scrolling list view.
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // -1 means not resolved yet. The resolved identifier is later passed to AppInfo.getAppName to
    // build the fallback share text.
    if (themeIndex == -1) {
      themeIndex = AppInfo.getIdentifier(this);
    }

    // Set when a saved pending track item shows that a metadata fetch was running; together with
    // showingTrackInfo it marks a returning user and changes the age limit passed to loadPlaylist.
    boolean gettingMetadata = false;

    // A null bundle means a fresh start, so the track info fields, status text and refresh flags
    // keep their defaults.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
      lastBadStreamUri = savedInstanceState.getString(LAST_BAD_HTML_KEY);
      pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(
          GETTING_TRACK_INFO_KEY);

      if (pendingTrackItem != null) {
        gettingMetadata = true;
      }

      trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
      trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
      trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
      trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
      trackInfoShoutcast = savedInstanceState.getString(
          TRACK_INFO_SHOUTCAST_KEY);
      trackInfoDescription = savedInstanceState.getString(
          TRACK_INFO_DESCRIPTION_KEY);
      trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
      statusText = savedInstanceState.getString(STATUS_TEXT_KEY);

      // Writing the restored title also caches trackTitleView, and updateSeekBar only copies the
      // service's now-playing text while that view is null, so the restored text stays until a
      // broadcast replaces it.
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      startProgressPending = savedInstanceState.getBoolean(
          START_PROGRESS_PENDING_KEY);
      needRefreshAction = savedInstanceState.getBoolean(
          NEED_REFRESH_ACTION_KEY);
      playlistExpandable = savedInstanceState.getBoolean(
          PLAYLIST_IS_EXPANDABLE_KEY);
    }

    // refreshOnResume starts false for every created instance. The service connection and
    // refreshPlaylistView both check it before playing the first track.
    refreshOnResume = false;

    /*
     * If the playlist isn't being loaded or expanded either load it or build
     * it from the resources. Otherwise just show the progress action.
     */
    if (!Audio140779_PlaylistManager.isLoadingOrExpanding(this)) {
      // An expandable list comes from sources that can be fetched again, so it is read from the
      // saved file or expanded, and the refresh action is offered. Any other list is built at once
      // from the resource arrays.
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio140779_track_types, R.array.Audio140779_track_files);

      if (playlistExpandable) {
        needRefreshAction = true;

        // A returning user passes a maximum age of 0 instead of the one-day limit of 86400000 ms
        // (24 × 60 × 60 × 1000). The manager applies the value and answers with a loaded or
        // not-loaded broadcast, and not-loaded leads to expandPlaylist.
        boolean returningUser = showingTrackInfo || gettingMetadata;

        if (!returningUser) {
          loadPlaylist(MAX_PLAYLIST_AGE_MILLISECS);
        } else {
          loadPlaylist(0);
        }
      } else {
        // Build the playlist from the resources.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        // The list built from resources here and the one built in expandPlaylist carry the same id
        // string.
        playlistExpander.id = "Audio140779/playlist_602672_417767_140779";
        Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this,
            R.array.Audio140779_track_files,
            R.array.Audio140779_track_titles,
            R.array.Audio140779_track_descriptions,
            R.array.Audio140779_track_types);
        resourceExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        // Shuffle and repeat come from the saved preferences, so a rebuilt list starts in the
        // modes the user last chose.
        resourceExpander.shuffleMode = getPlaylistMode();
        resourceExpander.repeatMode = getRepeatMode();
        resourceExpander.activityClassName = getClass().getName();
        playlist = resourceExpander.build();
        // Showing the list now means the adapter already exists when onServiceConnected later
        // looks it up.
        refreshPlaylistView();
      }
    } else {
      /*
       * Some loading is in progress. onCreateOptionsMenu() will handle the
       * pending status.
       */
      if (savedInstanceState == null) {
        // Without a saved state the expandable flag must be worked out here, because the manager
        // is busy and the loading branch above is skipped. With a saved state the restored flags
        // are kept.
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio140779_track_types, R.array.Audio140779_track_files);
        needRefreshAction = playlistExpandable;
      }

      // Only an expansion shows the spinner, not a plain load. If the menu item doesn't exist yet,
      // showRefreshAction records the request and onCreateOptionsMenu replays it.
      if (Audio140779_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // Allows user to change volume of the STREAM_MUSIC stream using volume buttons.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.showAd(this, (LinearLayout)
        findViewById(R.id.contentAdLayout));
    // The display rotation is read once per creation.
    final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    final Display display = wm.getDefaultDisplay();

    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 makes applyThemeColors take its colours from the toolbar theme. onToolbarSwatchReady
    // calls it again later with a swatch colour.
    applyThemeColors(-1);
  }

  /** Applies the colors to the playback controls; -1 uses the toolbar theme. */
  private void applyThemeColors(final int primaryColor) {
    // With -1 the primary colour is the toolbar theme's text colour. If the theme attribute
    // resolves to 0, the field keeps its previous value, which on the first call is DEFAULT_COLOR.
    if (primaryColor == -1) {
      final int toolbarThemeResId = ThemeUtils.resolveThemeAttr(this,
          R.attr.toolbar_theme);

      if (toolbarThemeResId != 0) {
        final Context toolbarThemeContext =
            ThemeUtils.getThemedContext(this, toolbarThemeResId);
        // Get the text color of the toolbar theme.
        this.primaryColor =
            ThemeUtils.getTextColor(toolbarThemeContext);
      }
    } else {
      this.primaryColor = primaryColor;
    }

    // The secondary colour starts equal to the primary one and is then derived from the toolbar
    // theme. It tints the shuffle and repeat indicators while their mode is off.
    secondaryColor = this.primaryColor;
    final int toolbarThemeResId = ThemeUtils.resolveThemeAttr(this,
        R.attr.toolbar_theme);

    if (toolbarThemeResId != 0) {
      final Context toolbarThemeContext =
          ThemeUtils.getThemedContext(this, toolbarThemeResId);
      secondaryColor =
          ThemeUtils.getSecondaryTextColor(toolbarThemeContext, this.primaryColor);
    }

    // The play, pause, prev and next icons and both time labels use the primary colour. The mode
    // indicators get the secondary colour here, and updateShuffleIndicator or
    // updateRepeatIndicator retint them to match the current mode.
    final ImageView playIcon = (ImageView)
        findViewById(R.id.play);

    if (playIcon != null) {
      playIcon.setColorFilter(this.primaryColor,
          PorterDuff.Mode.SRC_IN);
    }

    final ImageView pauseIcon = (ImageView)
        findViewById(R.id.pause);

    if (pauseIcon != null) {
      pauseIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }

    final TextView trackTitle = (TextView) findViewById(R.id.track_title);

    if (trackTitle != null) {
      trackTitle.setTextColor(this.primaryColor);
    }

    final TextView trackTime = (TextView)
        findViewById(R.id.time_current);

    if (trackTime != null) {
      trackTime.setTextColor(this.primaryColor);
    }

    final ImageView prevIcon = (ImageView) findViewById(R.id.prev);

    if (prevIcon != null) {
      prevIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }

    final ImageView nextIcon = (ImageView) findViewById(R.id.next);

    if (nextIcon != null) {
      nextIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }

    final ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);

    if (shuffleIcon != null) {
      shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    final ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

    if (repeatIcon != null) {
      repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    final TextView totalTime = (TextView)
        findViewById(R.id.time_total);

    if (totalTime != null) {
      totalTime.setTextColor(this.primaryColor);
    }
  }

  /** Called when a track in the playlist is selected. */
  @Override
  public final void onItemClick(final int trackIndex) {
    // Negative indices, such as -1 for a row with no position, are ignored. The analytics getters
    // are called but their return values are not used here.
    if (trackIndex >= 0) {
      playTrack(trackIndex);
      getEventTag();
      getActivityTitleForAnalytics();
    }
  }

  /** Plays the track at the given index. */
  private void playTrack(final int trackIndex) {
    // The index is set before the service call, so the playlist handed to the service already
    // points at the chosen track.
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }

    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = null;

    if (adapter != null) {
      item = adapter.getItem(trackIndex);
    }

    // Nothing is sent unless the adapter has an item at that index and the service is connected,
    // so playTrack does nothing before onServiceConnected has run.
    if ((item != null) && (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      // Autoplay is turned off and startIndex reset to 0; the TRACK_INDEX extra of the play intent
      // is what selects the track.
      audioService.setAutoPlay(false);
      final Intent playIntent = new Intent(audioService.getPlayAction(), null,
          this, audioService.getClass());
      playIntent.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.TRACK_INDEX", trackIndex);
      startService(playIntent);
      // The track title view is looked up again.
      trackTitleView = null;

      // When the activity is not yet bound, the same intent is used to bind with BIND_AUTO_CREATE,
      // and serviceStartRequested makes onStop unbind it. The seek bar is then updated by
      // onServiceConnected instead of here.
      if (!serviceBound) {
        // Start the service if it isn't running and bind to it.
        serviceStartRequested = true;
        bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }

  /** Indicates the cache service is bound. */
  private boolean cacheBound;
  private AudioCacheStore pendingCacheLoad;

  /** A Service that stores and manages audio cache data. */
  private AudioCacheService cacheService;

  /** A ServiceConnection that's used to retrieve and communicate with the cache. */
  private ServiceConnection cacheServiceConnection =
      new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name,
                                             final IBinder binder) {
          // The binder carries a reference to the service object. Once it is unwrapped, the cache
          // service is asked to load this activity's cache file.
          cacheService =
              (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
          cacheBound = true;
          cacheService.requestLoad("Audio140779_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
          // On disconnect the bound flag and the pending load are cleared.
          cacheBound = false;
          pendingCacheLoad = null;
        }
      };

  /** Receives status changes from AudioCacheService. */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
    }
  }

  /** Brings the cache state of the playlist items up to date. */
  final class CacheStateTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Runs on a worker thread. It compares each playlist item's cache record with the file system
     * and with the service's playback, and returns true when any record changed so that
     * onPostExecute redraws the list.
     */
    @Override
    protected Boolean doInBackground(final Void... params) {
      boolean changed;

      if ((playlist != null) && (cacheService != null)) {
        // With caching turned off, the existence check below never runs, so every item marked as
        // cached is marked as not cached.
        final boolean useCacheFolder = AudioCacheSettings.isCacheEnabled();
        // With auto download on, items still QUEUED are sent for download again, unless they are
        // live streams or not downloadable.
        final boolean restartQueued = AudioCacheSettings.isAutoDownloadEnabled();

        if (audioService != null) {
          // inCurrentPlaylist tells whether the service plays this list. Otherwise the comparison
          // uses AudioItem.empty() as the current item.
          final boolean inCurrentPlaylist = playlist.matches(audioService.getPlaylist());
          final AudioItem currentItem = inCurrentPlaylist
              ? audioService.getCurrentItem() : AudioItem.empty();
          final int len = playlist.size();
          changed = false;

          // isCancelled is checked on every pass, so the cancel in onStop stops the loop between
          // items.
          for (int i = 0; (i < len) && !isCancelled(); ++i) {
            final AudioItem pendingItem = playlist.getItem(i);

            if (pendingItem != null) {
              final String uri = pendingItem.uri;
              final boolean playing = pendingItem.isSameAs(currentItem);

              if (cacheService.containsItem(uri)) {
                final CacheItem cacheItem = cacheService.getItem(uri);

                // A record that says cached but has no file is corrected. For example, a file
                // removed from the cache folder outside the app is marked not cached on the next
                // run.
                if (cacheItem.inCache && !(useCacheFolder && isCachedFile(uri))) {
                  // The cached file isn't available anymore.
                  cacheService.setInCache(uri, false);
                  changed = true;
                }

                final CacheItem.CacheItemState state = cacheItem.state;

                // Queued items are restarted first. Otherwise a record still marked PLAYING or
                // STREAMING is reset to STOPPED when its track is not the service's current one.
                if (restartQueued && (state == CacheItem.CacheItemState.QUEUED)) {
                  if (pendingItem.isDownloadable() && !pendingItem.source.isLiveStream()) {
                    cacheService.download(pendingItem.uri, false, false);
                  }
                } else if (((state == CacheItem.CacheItemState.PLAYING) ||
                    (state == CacheItem.CacheItemState.STREAMING)) && (!inCurrentPlaylist || !playing)) {
                  cacheService.setStatus(uri, CacheItem.CacheItemState.STOPPED);
                  changed = true;
                }
              }

              // The service's current track then gets STREAMING, PLAYING or PAUSED from the live
              // service state; changed is set each time, so a playing or paused service always
              // causes a redraw. A stopped service leaves the record as it is.
              if (inCurrentPlaylist && playing) {
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    cacheService.setStatus(uri, CacheItem.CacheItemState.STREAMING);
                    changed = true;
                  } else {
                    cacheService.setStatus(uri, CacheItem.CacheItemState.PLAYING);
                    changed = true;
                  }
                } else if (audioService.isPaused()) {
                  cacheService.setStatus(uri, CacheItem.CacheItemState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without the audio service only the cached-file check runs, and playback states are
          // left untouched.
          final int len = playlist.size();
          changed = false;

          for (int i = 0; (i < len) && !isCancelled(); ++i) {
            final AudioItem pendingItem = playlist.getItem(i);

            if (pendingItem != null) {
              final String uri = pendingItem.uri;

              if (cacheService.containsItem(uri) && cacheService.getItem(uri).inCache
                  && !(useCacheFolder && isCachedFile(uri))) {
                cacheService.setInCache(uri, false);
                changed = true;
              }
            }
          }
        }
      } else {
        changed = false;
      }

      return new Boolean(changed);
    }

    @Override
    protected void onPostExecute(final Boolean changed) {
      // If this isn't cancelled see if there's UI that needs to be updated.
      if (!isCancelled() && changed.booleanValue() && (recyclerView != null)) {
        // A full notifyDataSetChanged is used because any number of rows may have changed.
        final RecyclerView.Adapter adapterBase = recyclerView.getAdapter();

        if (adapterBase != null) {
          adapterBase.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected void onCancelled() {
    }
  }

  /** Returns true if the cached file of the given URI exists. */
  private boolean isCachedFile(final String uri) {
    // A missing cache service and a null or empty uri all count as not cached. Otherwise the cache
    // service maps the uri to a path and a plain File.exists decides.
    return (cacheService != null) && (uri != null) && (uri.length() > 0)
        && new File(cacheService.getFilePath(uri)).exists();
  }

  /**
   * Cancelled with interruption and cleared in onStop.
   */
  private CacheStateTask cacheTask;

  /** Used to blink the position value while playback is paused. */
  private BlinkTimer blinkController =
      new BlinkTimer(new Runnable() {
        @Override
        public void run() {
          // Each tick flips the position label between visible and invisible. The flag is inverted
          // after use, so starting from false the first tick hides the label.
          if (currentTimeView != null) {
            if (blinkVisible) {
              currentTimeView.setVisibility(View.VISIBLE);
            } else {
              currentTimeView.setVisibility(View.INVISIBLE);
            }

            blinkVisible = !blinkVisible;
          }
        }
      });

  /**
   * Phase of the blink. stopBlinking does not reset it, so the next blink may start in either
   * phase.
   */
  private boolean blinkVisible = false;

  /** The current media player's position. */
  private SeekBar seekBar;

  /** Updates the SeekBar with the media player position every second while playing. */
  private Runnable seekBarUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          final int currentPosition = audioService.getPosition();

          // A position of -1 means unknown: the bar gets -1, which the bar limits to its minimum
          // of 0, and the label shows 0:00.
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText(TimeFormatter.format(currentPosition));
          } else {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText("0:00");
          }

          // The runnable reposts itself every 1000 ms only while the service reports playing, so a
          // pause or stop ends the loop at its next tick without any explicit removal.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(seekBarUpdater, 1000);
          }
        }
      }
    }
  };

  /** Shows notifications and controls playback of audio files. */
  private AudioService audioService;

  private ServiceConnection audioServiceConnection =
      new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name,
                                       final IBinder binder) {
          // Runs on the main thread after bindService. This is the first point where audioService
          // is set, so the controls, blinking and playlist sync all happen here.
          audioService =
              (AudioService) ((ServiceBinder) binder).serviceReference.get();
          serviceBound = true;
          updateSeekBar();

          // A service that is already paused when the activity binds starts the position label
          // blinking.
          if (audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }

          if ((playlist != null) && (audioService != null)) {
            final Playlist servicePlaylist =
                audioService.getPlaylist();

            // An empty service receives this list with autoplay off, so the play button has
            // something to start. A service that already holds a matching list hands its copy
            // back, and from then on both sides share one Playlist object and its current index.
            if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
              // Setup the audio service so it is ready for user interaction.
              audioService.setPlaylist(playlist);
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
            } else if (playlist.matches(servicePlaylist)) {
              // Use the service playlist to synchronize the items.
              playlist = servicePlaylist;
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

              if (adapter != null) {
                adapter.setPlaylist(servicePlaylist);
              }
            }

            // The first track is played only when refreshOnResume was set before the service
            // connected; the flag is then cleared so this happens once.
            if (refreshOnResume) {
              playTrack(0);
              refreshOnResume = false;
            }
          }

          // The indicators read the saved preferences, so they show the saved modes even if the
          // service playlist differs.
          updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
          // Only the bound flag is cleared. audioService keeps its last reference until onDestroy.
          serviceBound = false;
        }
      };

  /** Starts blinking the current position. */
  private void startBlinking() {
    if (blinkController != null) {
      blinkController.start();
    }
  }

  /** Stops blinking the current position and leaves it visible. */
  private void stopBlinking() {
    // Nothing happens while currentTimeView hasn't been looked up; setCurrentTimeText does that
    // lookup the first time it runs.
    if ((blinkController != null) && (currentTimeView != null)) {
      blinkController.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /** Updates the shuffle and repeat indicators with the saved modes. */
  private void updateModeIndicators() {
    updateShuffleIndicator(getPlaylistMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /** Gets the shuffle mode. */
  private Playlist.PlaylistShuffleMode getPlaylistMode() {
    final Playlist.PlaylistShuffleMode shuffleMode;
    final SharedPreferences preferences = getSharedPreferences(
        "com.garvotia.bluejaybirdsoundsmp3.AudioActivity",
        Context.MODE_PRIVATE);

    // The saved preference wins. The stored value is the enum name, so valueOf restores it, and a
    // missing key gives SEQUENTIAL. valueOf throws IllegalArgumentException for a name that
    // matches no constant.
    if (preferences != null) {
      shuffleMode = Playlist.PlaylistShuffleMode
          .valueOf(preferences.getString("PLAYLIST_MODE",
              Playlist.PlaylistShuffleMode.SEQUENTIAL.name()));
    } else {
      shuffleMode = null;
    }

    // The playlist and service fallbacks are reached only when no preferences object is returned.
    if (shuffleMode != null) {
      return (shuffleMode);
    }

    if (playlist != null) {
      return (playlist.shuffleMode);
    } else if (audioService != null) {
      return (audioService.getShuffleMode());
    } else {
      return (Playlist.PlaylistShuffleMode.SEQUENTIAL);
    }
  }

  /** Sets and saves the shuffle mode. */
  private void setPlaylistMode(final Playlist.PlaylistShuffleMode shuffleMode,
                               final String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;

      // Switching to SHUFFLE shuffles the local list right away; SEQUENTIAL only sets the field.
      if (shuffleMode == Playlist.PlaylistShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist = null;

    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }

    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;

      if (shuffleMode == Playlist.PlaylistShuffleMode.SHUFFLE) {
        final boolean updatePlaylist;

        // The service copy is shuffled only when hasSameTracks reports a difference from the local
        // list, or when there is no local list.
        if (playlist != null) {
          updatePlaylist = !servicePlaylist.hasSameTracks(playlist);
        } else {
          updatePlaylist = true;
        }

        if (updatePlaylist) {
          servicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIndicator(shuffleMode);
    final SharedPreferences preferences = getSharedPreferences(
        "com.garvotia.bluejaybirdsoundsmp3.AudioActivity",
        Context.MODE_PRIVATE);

    if (preferences != null) {
      final SharedPreferences.Editor prefEditor =
          preferences.edit();

      if (prefEditor != null) {
        // commit stores the enum name synchronously; getPlaylistMode reads it back with valueOf.
        prefEditor.putString("PLAYLIST_MODE", shuffleMode.name());
        prefEditor.commit();
      }
    }

    // The click handlers pass a message and get a toast, while the options menu passes null and
    // changes the mode silently.
    if ((toastMessage != null) && (toastMessage.length() > 0)) {
      showToast(toastMessage);
    }
  }

  /** Gets the repeat mode. */
  private Playlist.PlaylistRepeatMode getRepeatMode() {
    final Playlist.PlaylistRepeatMode repeatMode;
    final SharedPreferences preferences = getSharedPreferences(
        "com.garvotia.bluejaybirdsoundsmp3.AudioActivity",
        Context.MODE_PRIVATE);

    // Same lookup order as getPlaylistMode, defaulting to OFF.
    if (preferences != null) {
      repeatMode = Playlist.PlaylistRepeatMode
          .valueOf(preferences.getString("REPEAT_MODE",
              Playlist.PlaylistRepeatMode.OFF.name()));
    } else {
      repeatMode = null;
    }

    if (repeatMode != null) {
      return (repeatMode);
    }

    if (playlist != null) {
      return (playlist.repeatMode);
    } else if (audioService != null) {
      return (audioService.getRepeatMode());
    } else {
      return (Playlist.PlaylistRepeatMode.OFF);
    }
  }

  /** Updates the shuffle button icon. */
  private void updateShuffleIndicator(
      final Playlist.PlaylistShuffleMode shuffleMode) {
    final ImageView indicator = (ImageView)
        findViewById(R.id.indicator_shuffle);

    if (indicator != null) {
      // SEQUENTIAL and any other value show the shuffle icon in the secondary colour. SHUFFLE
      // keeps the current icon and tints it with the primary colour.
      switch (shuffleMode) {
        case SEQUENTIAL:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;

        case SHUFFLE:
          indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  /** Visual indicator of the playback state. */
  private ImageButton playButton;
  /**
   * updatePlayPauseButtons keeps exactly one of play and pause visible: pause while this playlist
   * plays, play otherwise.
   */
  private ImageButton pauseButton;

  /** Updates the repeat button icon. */
  private void updateRepeatIndicator(
      final Playlist.PlaylistRepeatMode repeatMode) {
    final ImageView indicator = (ImageView)
        findViewById(R.id.indicator_repeat);

    if (indicator != null) {
      // ONE_TRACK switches to the repeat-one icon and ALL_TRACKS back to the plain repeat icon,
      // both in the primary colour; OFF and any other value use the plain icon in the secondary
      // colour.
      switch (repeatMode) {
        case OFF:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;

        case ONE_TRACK:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;

        case ALL_TRACKS:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  /** Sets the repeat mode. */
  private void setRepeatMode(final Playlist.PlaylistRepeatMode repeatMode,
                             final String toastMessage) {
    if (audioService != null) {
      // Repeat is pushed to the service through its setter, while shuffle is applied by editing
      // the service's playlist object.
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIndicator(repeatMode);
    final SharedPreferences preferences = getSharedPreferences(
        "com.garvotia.bluejaybirdsoundsmp3.AudioActivity",
        Context.MODE_PRIVATE);

    if (preferences != null) {
      final SharedPreferences.Editor prefEditor =
          preferences.edit();

      if (prefEditor != null) {
        prefEditor.putString("REPEAT_MODE", repeatMode.name());
        prefEditor.commit();
      }
    }

    if ((toastMessage != null) && (toastMessage.length() > 0)) {
      showToast(toastMessage);
    }
  }

  /** The current player position. */
  private TextView currentTimeView;

  /** The total amount of time to play the current track. */
  private TextView totalTimeView;

  /** The name of the current track. */
  private TextView trackTitleView;

  protected RecyclerView recyclerView;

  /**
   * Its first completely visible row is saved on pause and on refresh, and restored in
   * refreshPlaylistView.
   */
  protected LinearLayoutManager layoutManager;

  /** Reference to the Refresh button. */
  private MenuItem refreshMenuItem;

  /** Indicates the progress should be shown once the refresh action is ready. */
  private boolean startProgressPending;

  /**
   * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is true only for
   * expandable lists and is restored from the saved state.
   */
  private boolean needRefreshAction;

  /** The playlist shown by this activity. */
  private Playlist playlist;

  @Override
  public void onCreateContextMenu(final ContextMenu contextMenu,
              final int position) {
    // Without a playlist or with an invalid position, the menu gets no items and no header.
    if ((playlist == null) || !playlist.isValidIndex(position)) {
      return;
    }

    final AudioItem item = playlist.getItem(position);

    if (item != null) {
      contextMenu.setHeaderTitle(item.title);
      // Each item id is the track position, which onContextItemSelected reads back with getItemId.
      // The info entry is added only when an item exists.
      contextMenu.add(AUDIO_TRACK_INFO_GROUP_ID, position, 0,
          R.string.audio_context_menu_track_info);
    } else {
      contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    // The ringtone entry also needs a phone radio, checked by hasTelephony; the notification and
    // alarm entries depend only on their flags.
    if (ringtoneEnabled && hasTelephony()) {
      contextMenu.add(AUDIO_SET_RINGTONE_GROUP_ID, position, 0,
          R.string.audio_context_menu_ringtone);
    }

    if (notificationEnabled) {
      contextMenu.add(AUDIO_NOTIFICATION_SOUND_GROUP_ID, position, 0,
          R.string.audio_context_menu_notification_sound);
    }

    if (alarmEnabled) {
      contextMenu.add(AUDIO_ALARM_SOUND_GROUP_ID, position, 0,
          R.string.audio_context_menu_alarm_sound);
    }

    if (shareEnabled) {
      contextMenu.add(AUDIO_SHARE_GROUP_ID, position, 0,
          R.string.audio_context_menu_share);
    }
  }

  /** Displays a message in the reused toast. */
  private void showToast(final String message) {
    if ((message != null) && (message.length() > 0)) {
      // One Toast is created lazily and reused, so quick repeated mode changes replace the text on
      // screen instead of queueing new toasts.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /** Resets the SeekBar and the position text. */
  private void resetSeekBar() {
    // Looks the bar up lazily because onStop clears the field.
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }

    if (seekBar != null) {
      seekBar.setProgress(0);
    }

    setCurrentTimeText("0:00");
  }

  /** Handles the clicks on the music controls. */
  @Override
  public void onClick(final View view) {
    if (view != null) {
      final int id = view.getId();

      if (id == R.id.play) {
        if (audioService != null) {
          // Play hands the local list to the service and starts it at the playlist's current
          // index, or at 0 when there is no list.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          final String action = audioService.getPlayAction();
          final Intent playIntent = new Intent(action, null, this,
              audioService.getClass());
          final int playIndex;

          // playIndex follows the local current index, which prev and next move even when nothing
          // is playing.
          if (playlist != null) {
            playIndex = playlist.currentIndex();
          } else {
            playIndex = 0;
          }

          playIntent.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.TRACK_INDEX", playIndex);
          playIntent.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.PLAYER_TYPE", 0);
          startService(playIntent);
          getEventTag();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          final Intent pauseIntent = new Intent(audioService.getPauseAction(),
              null, this, audioService.getClass());
          startService(pauseIntent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          final Intent stopIntent = new Intent(audioService.getStopAction(),
              null, this, audioService.getClass());
          startService(stopIntent);
        }
      } else if (id == R.id.prev) {
        // When the service plays this list, prev and next are sent to the service. Otherwise only
        // the local selection moves and the rows are redrawn, without any playback.
        if (isPlayingThisPlaylist()) {
          final Intent prevIntent = new Intent(audioService.getPreviousAction(),
              null, this, audioService.getClass());
          startService(prevIntent);
        } else if (playlist != null) {
          playlist.previous();
          final RecyclerView.Adapter adapterBase = recyclerView.getAdapter();

          if (adapterBase != null) {
            adapterBase.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          final Intent nextIntent = new Intent(audioService.getNextAction(),
              null, this, audioService.getClass());
          startService(nextIntent);
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceType.MANUAL);
          final RecyclerView.Adapter adapterBase = recyclerView.getAdapter();

          if (adapterBase != null) {
            adapterBase.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        final Playlist.PlaylistShuffleMode shuffleMode =
            getPlaylistMode();

        // Any mode other than SEQUENTIAL counts as on, so one click always turns shuffle off.
        if (shuffleMode == Playlist.PlaylistShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.PlaylistShuffleMode.SHUFFLE,
              getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaylistMode(Playlist.PlaylistShuffleMode.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        final Playlist.PlaylistRepeatMode repeatMode =
            getRepeatMode();

        // Repeat cycles from OFF to ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast for
        // each step.
        switch (repeatMode) {
          case OFF:
            setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK,
                getString(R.string.repeating_current_song));
            break;

          case ONE_TRACK:
            setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS,
                getString(R.string.repeating_all_songs));
            break;

          case ALL_TRACKS:
            setRepeatMode(Playlist.PlaylistRepeatMode.OFF, getString(
                    R.string.repeat_is_off));
            break;

          default:
            break;
        }
      }
    }
  }

  /** Starts loading the saved playlist. */
  private void loadPlaylist(final long maxPlaylistAge) {
    // The manager reads the file named here, subject to the given maximum age.
    // PlaylistManagerReceiver handles the loaded and not-loaded broadcasts, and not-loaded leads
    // to expandPlaylist.
    final Intent loadIntent = new Intent(
        "com.garvotia.bluejaybirdsoundsmp3.Audio140779.PlaylistManager.action.LOAD",
        null, this, Audio140779_PlaylistManager.class);
    loadIntent.putExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.FILENAME",
        "Audio140779_playlist.json");
    loadIntent.putExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxPlaylistAge);
    startService(loadIntent);
  }

  /** Handles the selection in the track context menu. */
  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    boolean consumed;
    // onCreateContextMenu stores the track position as the item id, so the id is an index into
    // the playlist and not a menu resource id.
    final int position = item.getItemId();

    // AdapterView.INVALID_POSITION is -1; such ids go straight to the superclass.
    if (position != AdapterView.INVALID_POSITION) {
      switch (item.getGroupId()) {
        case AUDIO_PLAY_GROUP_ID:
          playTrack(position);
          getEventTag();
          getActivityTitleForAnalytics();
          consumed = true;
          break;

        case AUDIO_PLAY_TRACK_GROUP_ID:
          playTrack(position);
          getEventTag();
          getActivityTitleForAnalytics();
          consumed = true;
          break;

        case AUDIO_PAUSE_GROUP_ID:
          if ((audioService != null) && (playlist != null)) {
            // Pause, stop and reset act on the service only when it plays this list and the chosen
            // row is its current track. Otherwise the selection is consumed and nothing happens.
            final boolean doingPause = playlist.matches(audioService.getPlaylist()) &&
                playlist.isCurrentTrack(position);

            if (doingPause) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              final Intent pauseIntent = new Intent(audioService.getPauseAction(),
                  null, this,
                  audioService.getClass());
              startService(pauseIntent);
            }
          }

          consumed = true;
          break;

        case AUDIO_STOP_GROUP_ID:
          if ((audioService != null) && (playlist != null)) {
            final boolean doingStop = playlist.matches(audioService.getPlaylist()) &&
                playlist.isCurrentTrack(position);

            if (doingStop) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              final Intent stopIntent = new Intent(audioService.getStopAction(),
                  null, this,
                  audioService.getClass());
              startService(stopIntent);
            }
          }

          consumed = true;
          break;

        case AUDIO_RESET_POSITION_GROUP_ID:
          if ((audioService != null) && (playlist != null)) {
            final boolean updated;
            final boolean doingReset = playlist.matches(audioService.getPlaylist()) &&
                playlist.isCurrentTrack(position);

            // For the current track, reset seeks the service to 0 and zeroes the cached progress.
            // For any other track only the cached progress is zeroed. Without a cache service that
            // case changes nothing and the list is not redrawn.
            if (doingReset) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);

              if (cacheService != null) {
                cacheService.setProgress(playlist.getUri(position), 0);
              }

              updated = true;
            } else if (cacheService != null) {
              cacheService.setProgress(playlist.getUri(position), 0);
              updated = true;
            } else {
              updated = false;
            }

            if (updated) {
              final RecyclerView.Adapter adapterBase = recyclerView.getAdapter();

              if (adapterBase != null) {
                adapterBase.notifyDataSetChanged();
              }
            }
          }

          consumed = true;
          break;

        case AUDIO_SET_RINGTONE_GROUP_ID:
          if (ringtoneEnabled) {
            // Setting a sound first needs the system write-settings permission. If it is missing,
            // the type and position are stored and a dialog leads to the settings screen, and
            // onActivityResult continues from there.
            if (canWriteSettings()) {
              setTrackAsSoundWithPermission(AUDIO_SET_RINGTONE_GROUP_ID,
                  position);
            } else {
              requestWriteSettingsPermission(AUDIO_SET_RINGTONE_GROUP_ID,
                  position);
            }
          }

          consumed = true;
          break;

        case AUDIO_NOTIFICATION_SOUND_GROUP_ID:
          if (notificationEnabled) {
            if (canWriteSettings()) {
              setTrackAsSoundWithPermission(
                  AUDIO_NOTIFICATION_SOUND_GROUP_ID, position);
            } else {
              requestWriteSettingsPermission(
                  AUDIO_NOTIFICATION_SOUND_GROUP_ID, position);
            }
          }

          consumed = true;
          break;

        case AUDIO_ALARM_SOUND_GROUP_ID:
          if (alarmEnabled) {
            if (canWriteSettings()) {
              setTrackAsSoundWithPermission(AUDIO_ALARM_SOUND_GROUP_ID,
                  position);
            } else {
              requestWriteSettingsPermission(AUDIO_ALARM_SOUND_GROUP_ID,
                  position);
            }
          }

          consumed = true;
          break;

        case AUDIO_SHARE_GROUP_ID:
          if (shareEnabled) {
            Intent shareIntent = null;

            if (playlist != null) {
              final AudioItem currentItem =
                  playlist.getItem(position);

              if (currentItem != null) {
                String shareText = formatTrackText(currentItem);

                // The empty-text fallback uses the app name resolved from themeIndex.
                if (shareText.length() == 0) {
                  shareText = getString(R.string.listening_to,
                      AppInfo.getAppName(this, themeIndex));
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }

          consumed = true;
          break;

        case AUDIO_DOWNLOAD_GROUP_ID:
          if (playlist != null) {
            final AudioItem downloadItem = playlist.getItem(position);

            // Download and cache both need a downloadable, non-live item. Download passes true
            // where cache passes false, matching the AUTOPLAY extra of the fallback intent, which
            // is used when no cache service is bound.
            if ((downloadItem != null) && downloadItem.isDownloadable()
                && !downloadItem.source.isLiveStream()) {
              if (cacheService != null) {
                cacheService.download(downloadItem.uri, false, true);
              } else {
                final Intent downloadIntent = new Intent(
                    "com.garvotia.bluejaybirdsoundsmp3.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.FROM_URI",
                    downloadItem.uri);
                downloadIntent.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.AUTOPLAY", true);
                startService(downloadIntent);
              }

              getEventTag();
              getActivityTitleForAnalytics();
            }
          }

          consumed = true;
          break;

        case AUDIO_CACHE_GROUP_ID:
          if (playlist != null) {
            final AudioItem cacheItem = playlist.getItem(position);

            if ((cacheItem != null) && cacheItem.isDownloadable()
                && !cacheItem.source.isLiveStream()) {
              if (cacheService != null) {
                cacheService.download(cacheItem.uri, false, false);
              } else {
                final Intent cacheIntent = new Intent(
                    "com.garvotia.bluejaybirdsoundsmp3.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.FROM_URI",
                    cacheItem.uri);
                cacheIntent.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.AUTOPLAY", false);
                startService(cacheIntent);
              }
            }
          }

          consumed = true;
          break;

        case AUDIO_CANCEL_DOWNLOAD_GROUP_ID:
          // Cancelling needs a bound cache service; unlike download and delete, there is no intent
          // fallback.
          if ((playlist != null) && (cacheService != null)) {
            final AudioItem stopItem = playlist.getItem(position);

            if (stopItem != null) {
              cacheService.cancelDownload(stopItem.uri);
            }
          }

          consumed = true;
          break;

        case AUDIO_DELETE_GROUP_ID:
          if (playlist != null) {
            final AudioItem deleteItem = playlist.getItem(position);

            if (deleteItem != null) {
              if (cacheService != null) {
                cacheService.deleteItem(deleteItem.uri);
              } else {
                final Intent deleteIntent = new Intent(
                    "com.garvotia.bluejaybirdsoundsmp3.AudioCache.action.DELETE",
                    null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.FROM_URI",
                    deleteItem.uri);
                startService(deleteIntent);
              }
            }
          }

          consumed = true;
          break;

        case AUDIO_TRACK_INFO_GROUP_ID:
          if (playlist != null) {
            final AudioItem trackItem = playlist.getItem(position);

            if (trackItem != null) {
              trackItem.source.isLiveStream();
              // The item is stored before showDialog because the progress dialog's onPrepareDialog
              // reads pendingTrackItem to choose which fetch to start.
              pendingTrackItem = trackItem;
              showDialog(AUDIO_GETTING_TRACK_INFO_DIALOG_ID);
            }
          }

          consumed = true;
          break;

        default:
          consumed = super.onContextItemSelected(item);
      }
    } else {
      consumed = super.onContextItemSelected(item);
    }

    return (consumed);
  }

  /** Builds the share text of a track. */
  private String formatTrackText(final AudioItem item) {
    // Builds "title (artist, album, year)" from the non-empty parts and then appends the uri when
    // it is visible. For title T, artist A, no album and year Y the text is "T (A, Y)". With no
    // title, the uri alone is used, or an empty string. The result always goes through the
    // listening_to string.
    String text;

    if (item != null) {
      text = item.title;

      if ((text != null) && (text.length() > 0)) {
        final String artist = item.artist;
        final String album = item.album;
        final String year = item.year;
        final boolean hasArtist = (artist != null) && (artist.length() > 0);
        final boolean hasAlbum = (album != null) && (album.length() > 0);
        final boolean hasYear = (year != null) && (year.length() > 0);

        if (hasArtist || hasAlbum || hasYear) {
          String details = text + " (";

          if (hasArtist) {
            details = details + artist;

            if (hasAlbum) {
              details = details + ", " + album;
            }

            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (hasAlbum) {
            details = details + album;

            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (hasYear) {
            details = details + year;
          }

          text = details + ")";
        }

        // The uri follows after a single space; the title is non-empty in this branch.
        if (item.isUrlVisible()) {
          if (text.length() > 0) {
            text = text + " ";
          }

          text = text + item.uri;
        }
      } else {
        final String uri = item.uri;

        if ((uri != null) && (uri.length() > 0)) {
          text = item.uri;
        } else {
          text = "";
        }
      }
    } else {
      text = "";
    }

    return getString(R.string.listening_to, text);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio140779_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  private static String getEventTag() {
    // Lower-cases the type name, giving "audio_event".
    return ("Audio".toLowerCase() + "_event");
  }

  /** Indicates whether or not this is a detail activity. */
  @Override
  protected boolean isDetailActivity() {
    return (false);
  }

  /** Indicates whether or not the parent activity is reachable. */
  @Override
  protected boolean isParentReachable() {
    final String targetKey = "material";
    return (parentChecker.isReachable(this, targetKey));
  }

  /** Gets class names for Activities that this class may sub-type. */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected void onToolbarSwatchReady(final int primaryColor,
                                      final int secondaryColor) {
    // -1 means no swatch colour: the controls keep their background, and applyThemeColors receives
    // the secondary value, which falls back to the toolbar theme when it is -1 too.
    if (primaryColor != -1) {
      toolbarPrimaryColor = primaryColor;
      final LinearLayout musicLayout = (LinearLayout)
          findViewById(R.id.music_controls);

      if (musicLayout != null) {
        musicLayout.setBackgroundColor(toolbarPrimaryColor);
      }
    }

    applyThemeColors(secondaryColor);
  }

  /** Called when the system detects that this Activity is now visible. */
  @Override
  protected void onStart() {
    super.onStart();
    // The player type preference is read again on every start.
    playerType =
        PodcastPreferences.getPlayerType(this);

    /*
     * Start the Service if it isn't already being started and bind to it.
     */
    if (!serviceBound && !serviceStartRequested) {
      // The two flags keep onStart from binding twice, and onStop clears both after unbinding.
      serviceStartRequested = true;
      final Intent startPlaybackIntent = new Intent("com.garvotia.bluejaybirdsoundsmp3.audio.action.START",
          null, this, AudioService.class);
      startPlaybackIntent.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.PLAYER_TYPE", 0);
      // The intent is used only for binding. bindService does not deliver it as a start command,
      // and BIND_AUTO_CREATE creates the service if needed.
      bindService(startPlaybackIntent, audioServiceConnection, BIND_AUTO_CREATE);
    }

    // All five playback broadcasts go to one receiver, which dispatches on the action.
    if (audioReceiver == null) {
      final IntentFilter filter = new IntentFilter(
          "com.garvotia.bluejaybirdsoundsmp3.broadcast.STATE_CHANGED");
      filter.addAction("com.garvotia.bluejaybirdsoundsmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.garvotia.bluejaybirdsoundsmp3.broadcast.POSITION_CHANGED");
      filter.addAction("com.garvotia.bluejaybirdsoundsmp3.broadcast.TRACK_CHANGED");
      filter.addAction("com.garvotia.bluejaybirdsoundsmp3.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();

      if (audioReceiver != null) {
        registerReceiver(audioReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      final IntentFilter filter = new IntentFilter(
          "com.garvotia.bluejaybirdsoundsmp3.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.garvotia.bluejaybirdsoundsmp3.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();

      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      final IntentFilter filter = new IntentFilter(
          "com.garvotia.bluejaybirdsoundsmp3.Audio140779.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.garvotia.bluejaybirdsoundsmp3.Audio140779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.garvotia.bluejaybirdsoundsmp3.Audio140779.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.garvotia.bluejaybirdsoundsmp3.Audio140779.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.garvotia.bluejaybirdsoundsmp3.Audio140779.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();

      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, filter);
      }
    }

    // On a first start audioService is still null, so the bar is disabled until onServiceConnected
    // calls updateSeekBar again.
    updateSeekBar();
  }

  /**
   * Updates the seek bar immediately and then sets to update every second
   * if the service is playing.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null) {
      // The controls are enabled only when the service plays this activity's list, so playback of
      // another list never moves this bar.
      if ((audioService != null) && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
          // The bar's range is the track duration and its progress the position, both in the
          // service's units; TimeFormatter turns them into the time labels, with -1 shown as 0:00.
          seekBar.setMax(audioService.getDuration());

          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          final int currentPosition = audioService.getPosition();

          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText(TimeFormatter.format(currentPosition));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }

          final int duration = audioService.getDuration();

          if (duration != -1) {
            setTotalTimeText(TimeFormatter.format(duration));
          } else {
            setTotalTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            // While playing, seekBarUpdater is posted to run after 1000 ms and keeps reposting
            // itself from there.
            seekBar.postDelayed(seekBarUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }

        // Each call installs a new listener in place of the old one. Only user drags seek, and
        // only while this list is playing, but the time label follows the drag in both cases.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(final SeekBar seekBar,
                                        final int progress,
                                        final boolean fromUser) {
            if (fromUser && (audioService != null)) {
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
              }

              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(final SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(final SeekBar seekBar) {
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  /** Returns true if the service is using this activity's playlist. */
  private boolean isPlayingThisPlaylist() {
    // With either side missing the answer is false; otherwise Playlist.matches decides.
    if ((audioService != null) && (playlist != null)) {
      return (playlist.matches(audioService.getPlaylist()));
    }

    return false;
  }

  /** Sets the status text. */
  private void setTrackTitle(final String statusText) {
    // statusText is stored even when no title view exists, so it is still saved and restored.
    this.statusText = statusText;

    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(statusText);
    }
  }

  /** Sets the time text. */
  private void setCurrentTimeText(final String positionText) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)
          findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(positionText);
    }
  }

  /** Sets the total time text. */
  private void setTotalTimeText(final String timeText) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)
          findViewById(R.id.time_total);
    }

    if (totalTimeView != null) {
      totalTimeView.setText(timeText);
    }
  }

  /** Updates the play and pause buttons. */
  private void updatePlayPauseButtons(final boolean isPlaying) {
    // The pause button shows only when the caller reports playing and the service plays this list;
    // in every other case the play button shows.
    final boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null) {
      if (isPlayingThisPlaylist) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      if (isPlayingThisPlaylist) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /** Receives changes made by SetRingtoneService. */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context,
                          final Intent intent) {
      final String action = intent.getAction();

      if ("com.garvotia.bluejaybirdsoundsmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.garvotia.bluejaybirdsoundsmp3.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /** Receives state changes from AudioService. */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();

      // Broadcasts are ignored unless the service plays this activity's list, so playback started
      // elsewhere does not change these controls.
      if (isPlayingThisPlaylist()) {
        if ("com.garvotia.bluejaybirdsoundsmp3.broadcast.STATE_CHANGED".equals(action)) {
          final String stateExtra =
              intent.getStringExtra("com.garvotia.bluejaybirdsoundsmp3.extra.STATE");
          intent.getIntExtra("com.garvotia.bluejaybirdsoundsmp3.extra.PLAYER_TYPE", 0);

          // The STATE extra is the name of a PlaybackState constant.
          switch (AudioService.PlaybackState.valueOf(stateExtra)) {
            // Preparing shows pause, stops blinking and zeroes the position while the new track
            // loads.
            case Preparing:
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }

              updatePlayPauseButtons(true);
              stopBlinking();

              if (seekBar != null) {
                seekBar.setProgress(0);
              }

              setCurrentTimeText("0:00");
              break;

            // Stopped resets the bar and shows play. The title is cleared unless it already is the
            // "no track" string; a null statusText is left alone.
            case Stopped:
              resetSeekBar();
              updatePlayPauseButtons(false);
              stopBlinking();

              if ((statusText != null)
                  && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }

              break;

            case Playing:
              updateSeekBar();
              updatePlayPauseButtons(true);
              stopBlinking();
              break;

            // Paused keeps the position and makes its label blink.
            case Paused:
              updatePlayPauseButtons(false);
              startBlinking();
              break;

            default:
              break;
          }

          // Every state change redraws all rows so they show the new playback state.
          final RecyclerView.Adapter adapterBase = recyclerView.getAdapter();

          if (adapterBase != null) {
            adapterBase.notifyDataSetChanged();
          }
        } else if ("com.garvotia.bluejaybirdsoundsmp3.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            final int position = intent.getIntExtra(
                "com.garvotia.bluejaybirdsoundsmp3.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
        } else if ("com.garvotia.bluejaybirdsoundsmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String nowPlayingText = intent.getStringExtra(
              "com.garvotia.bluejaybirdsoundsmp3.extra.NOW_PLAYING_TEXT");

          // A missing or empty text becomes "no track". A non-empty text is blanked while the
          // service is stopped, unless the title already shows "no track".
          if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
            if ((audioService != null)
                && (audioService.getState() == AudioService.PlaybackState.Stopped)
                && (statusText != null)
                && !statusText.equals(getString(R.string.no_track))) {
              nowPlayingText = "";
            }
          } else {
            nowPlayingText = getString(R.string.no_track);
          }

          setTrackTitle(nowPlayingText);
        } else if (!"com.garvotia.bluejaybirdsoundsmp3.broadcast.TRACK_CHANGED".equals(action)
            && "com.garvotia.bluejaybirdsoundsmp3.broadcast.ERROR".equals(action)) {
          // ERROR puts the service's message in the title line; a null message leaves the title
          // unchanged.
          final String errorMessage = intent.getStringExtra(
              "com.garvotia.bluejaybirdsoundsmp3.extra.ERROR_MESSAGE");

          if (errorMessage != null) {
            setTrackTitle(errorMessage);
          }
        }
      }
    }
  }

  /** Saves playlist. */
  private void savePlaylist() {
    final Intent saveIntent = new Intent(
        "com.garvotia.bluejaybirdsoundsmp3.Audio140779.PlaylistManager.action.SAVE",
        null, this, Audio140779_PlaylistManager.class);
    saveIntent.putExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.FILENAME",
        "Audio140779_playlist.json");
    // The playlist goes to the manager through a static setter before the SAVE intent, because the
    // intent carries only the file name.
    Audio140779_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  /** Saves the list position and the current playback state. */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int firstVisibleIndex =
          layoutManager.findFirstCompletelyVisibleItemPosition();

      // -1 means no row is completely visible, for example in an empty list, and is stored as 0.
      if (firstVisibleIndex == -1) {
        firstVisibleIndex = 0;
      }

      // These go to the activity's own preferences, separate from the named preferences that hold
      // the shuffle and repeat modes.
      final SharedPreferences preferences = getPreferences(MODE_PRIVATE);

      if (preferences != null) {
        final SharedPreferences.Editor prefsEditor =
            preferences.edit();

        if (prefsEditor != null) {
          prefsEditor.putInt("listIndex", firstVisibleIndex);

          if (playlist != null) {
            prefsEditor.putString("playerState",
                playlist.playerState.name());
            prefsEditor.putInt("currentTrack",
                playlist.currentIndex());
          }

          prefsEditor.commit();
        }
      }
    }
  }

  /** Show the option menu to allow for configuration. */
  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    final MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);

    // With sharing enabled the share item is pinned to the toolbar with its icon; otherwise it is
    // removed.
    if (shareMenuEnabled) {
      final MenuItem shareMenuItem = menu.findItem(R.id.share);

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

    // refreshMenuItem is kept only for expandable lists. A spinner requested before the menu
    // existed, recorded in startProgressPending, is shown now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);

      if (startProgressPending) {
        showRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return (super.onCreateOptionsMenu(menuInflater, menu, false));
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /** Show the refresh progress in the app bar's menu. */
  private void showRefreshAction() {
    // Expanding the action view shows the progress. Before the menu exists the request is only
    // recorded and onCreateOptionsMenu replays it.
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressPending = false;
    } else {
      startProgressPending = true;
    }
  }

  /** Hide the refresh progress in the app bar's menu. */
  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }

    // The pending flag is always cleared, so a hide that comes before the menu exists cancels a
    // queued show.
    startProgressPending = false;
  }

  /** Hands the new playlist to the service, keeping the selected track if possible. */
  private void syncServicePlaylist(final Playlist newPlaylist) {
    // When the service holds a different list object that matches the new one, the service's
    // selection is carried over. Its index is kept if it still points at the service's current
    // item; otherwise that item is found in the new list by item, then by uri. For example, if the
    // item moved to position 5, index 5 becomes current. The player state is copied and the new
    // list handed to the service.
    if ((audioService != null) && (newPlaylist != null)) {
      final Playlist servicePlaylist = audioService.getPlaylist();

      if (servicePlaylist != null) {
        Playlist.getComparator();

        if (!servicePlaylist.equalsPlaylist(playlist)) {
          if (!servicePlaylist.matches(newPlaylist)) {
            // A service playing an unrelated list is left alone; returning here also skips
            // setPlaylist.
            return;
          }

          int selectedIndex = servicePlaylist.currentIndex();

          // -1 or a mismatch means the service's own index no longer names its current item.
          if ((selectedIndex == -1) ||
              !AudioItem.areSame(servicePlaylist.getItem(selectedIndex),
                  audioService.getCurrentItem())) {
            // Find the selected track in the new playlist.
            final AudioItem serviceItem =
                audioService.getCurrentItem();

            if (serviceItem != null) {
              selectedIndex = newPlaylist.indexOf(serviceItem);

              if (selectedIndex == -1) {
                selectedIndex = newPlaylist.indexOf(serviceItem.uri);
              }
            } else {
              selectedIndex = -1;
            }
          }

          if (newPlaylist.isValidIndex(selectedIndex)) {
            newPlaylist.setCurrentIndex(selectedIndex);
          }
        }

        // The service's playback state is copied onto the new list.
        newPlaylist.playerState = audioService.getState();
      }

      // startIndex is reset to 0 whenever a new list is handed to the service.
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /** Receives changes made to the playlist. */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      // doingUpdate stays true only when the service is bound and has either no list or one that
      // matches the previous local list; both checks run before the local list is replaced.
      boolean doingUpdate = true;

      if ("com.garvotia.bluejaybirdsoundsmp3.Audio140779.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        if ((audioService == null) || ((audioService.getPlaylist() != null) &&
            !audioService.getPlaylist().matches(playlist))) {
          doingUpdate = false;
        }

        final Playlist.PlaylistRepeatMode repeatMode =
            getRepeatMode();
        final Playlist.PlaylistShuffleMode shuffleMode =
            getPlaylistMode();
        final Playlist managerPlaylist = Audio140779_PlaylistManager.getCurrentPlaylist();

        if (managerPlaylist != null) {
          // The manager's list replaces the local one and takes the modes from the preferences, so
          // the list and the indicators agree.
          playlist = managerPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIndicators();
          savePlaylist();

          // doingUpdate is false whenever audioService is null, which keeps this call from running
          // on a null service.
          if (doingUpdate) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          updateSeekBar();

          // A service that is paused on this list makes the position label blink after the reload.
          if ((audioService != null) && isPlayingThisPlaylist() &&
              (audioService.getState() == AudioService.PlaybackState.Paused)) {
            startBlinking();
          }
        }
      } else if ("com.garvotia.bluejaybirdsoundsmp3.Audio140779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Expand the playlist because the file isn't available.
        expandPlaylist();
      } else if ("com.garvotia.bluejaybirdsoundsmp3.Audio140779.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if ((audioService == null) || ((audioService.getPlaylist() != null) &&
            !audioService.getPlaylist().matches(playlist))) {
          doingUpdate = false;
        }

        final Playlist.PlaylistRepeatMode repeatMode =
            getRepeatMode();
        final Playlist.PlaylistShuffleMode shuffleMode =
            getPlaylistMode();
        final Playlist managerPlaylist = Audio140779_PlaylistManager.getCurrentPlaylist();

        if (managerPlaylist != null) {
          playlist = managerPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIndicators();

          if (doingUpdate) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        // The spinner is hidden whether or not the manager returned a list.
        hideRefreshAction();
      } else if (!"com.garvotia.bluejaybirdsoundsmp3.Audio140779.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.garvotia.bluejaybirdsoundsmp3.Audio140779.PlaylistManager.broadcast.ERROR".equals(action)) {
        final String statusExtra =
            intent.getStringExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.STATUS");

        if (statusExtra != null) {
          // The STATUS extra is a PlaylistStatus name; only ERROR_EXPANDING changes the UI, by
          // hiding the spinner.
          final PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);

          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;

            default:
              break;
          }
        }
      }
    }
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // On return, an expanded list is expanded again and a saved list is reloaded with the one-day
    // limit; any other status does nothing.
    if (playlistExpandable) {
      AdManager.refresh();
      final PlaylistStatus playlistStatus =
          Audio140779_PlaylistManager.getStatus(this);

      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(MAX_PLAYLIST_AGE_MILLISECS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The list position and playback state are saved on every pause, so refreshPlaylistView can
    // restore the scroll.
    savePlaybackState();
    // Cleared after each pause; onRetainCustomNonConfigurationInstance sets it again during a
    // configuration change.
    retainedInstance = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainedInstance = true;
    return (super.onRetainCustomNonConfigurationInstance());
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Bundle keys shared by onSaveInstanceState and onCreate; both sides must use the same constant
   * for a value to survive recreation.
   */
  private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
  private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
  private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
  private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
  private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
  private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
  private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
  private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
  private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
  private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
  private static final String STATUS_TEXT_KEY = "StatusText";
  private static final String START_PROGRESS_PENDING_KEY = "StartProgressWhenActionReady";
  private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
  private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

  /** Called to retrieve per-instance state from an activity before being killed. */
  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);

    // pendingTrackItem is parcelled only while a fetch runs; its presence on restore marks a
    // returning user in onCreate.
    if (pendingTrackItem != null) {
      outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackItem);
    }

    outState.putString(LAST_BAD_HTML_KEY, lastBadStreamUri);
    outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

    // The scroll is read from the live dialog only while it shows. Otherwise no value is written
    // and onCreate restores 0.
    if (showingTrackInfo && (trackInfoView != null)) {
      final View scrollView = trackInfoView.findViewById(R.id.scrollview);

      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
      }
    }

    outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
    outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
    outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
    outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
    outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
    outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
    outState.putBoolean(START_PROGRESS_PENDING_KEY, startProgressPending);
    outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
    outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
    outState.putString(STATUS_TEXT_KEY, statusText);
  }

  /** Closes the progress dialog when an asset couldn't be opened. */
  final class AssetErrorRunnable implements Runnable {
    private final AudioItem item;

    AssetErrorRunnable(final AudioItem item) {
      this.item = item;
    }

    @Override
    public void run() {
      // removeDialog dismisses the managed dialog and discards it, so the next showDialog builds a
      // new one.
      removeDialog(AUDIO_GETTING_TRACK_INFO_DIALOG_ID);
    }
  }

  /** Closes the progress dialog when there is no track to get information for. */
  final class MissingTrackRunnable implements Runnable {
    @Override
    public void run() {
      removeDialog(AUDIO_GETTING_TRACK_INFO_DIALOG_ID);
    }
  }

  /** Indicates the track info dialog is showing. */
  boolean showingTrackInfo;

  /** Called to do initial creation of a dialog. */
  @Override
  protected Dialog onCreateDialog(final int dialogId) {
    Dialog dialog;

    // Managed dialogs: onCreateDialog builds each id once, and onPrepareDialog runs before every
    // show.
    switch (dialogId) {
      case AUDIO_TRACK_INFO_DIALOG_ID:
        trackInfoView = LayoutInflater.from(this).inflate(
            R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
            .setCancelable(true)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(final DialogInterface dialogInterface, final int which) {
                // Both OK and cancel clear showingTrackInfo, so onSaveInstanceState records the
                // dialog as closed and onPrepareDialog stops filling it.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(final DialogInterface dialogInterface) {
                showingTrackInfo = false;
              }
            })
            .create();
        trackInfoViewDialog = dialog;
        break;
      case AUDIO_GETTING_TRACK_INFO_DIALOG_ID:
      {
        final ProgressDialog trackInfoDialog = new ProgressDialog(this);
        dialog = trackInfoDialog;
        trackInfoDialog.setMessage(getString(R.string.getting_track_info));
        trackInfoDialog.setIndeterminate(true);
        trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(final DialogInterface dialogInterface) {
            // Cancelling the progress dialog cancels the running fetch and discards the dialog.
            // With no task set, only the default dismissal happens.
            if (metadataTask != null) {
              metadataTask.cancel(true);
              metadataTask = null;
              pendingTrackItem = null;
              removeDialog(AUDIO_GETTING_TRACK_INFO_DIALOG_ID);
            }
          }
        });
      }

      break;
      default:
        dialog = super.onCreateDialog(dialogId);
        break;
    }

    return dialog;
  }

  /** Fills the track info dialog or starts fetching the track information. */
  @Override
  protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
    super.onPrepareDialog(dialogId, dialog);

    if (dialogId == AUDIO_TRACK_INFO_DIALOG_ID) {
      // Each section (artist, album, year, stream info, description) follows one rule: a non-empty
      // value shows the heading, divider and text, while null or empty hides all three.
      if (showingTrackInfo && (trackInfoView != null)) {
        final TextView titleText = (TextView) trackInfoView.findViewById(
            R.id.title_text);

        if (titleText != null) {
          // An empty or null title shows the "no title" string instead of a blank line.
          if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
            titleText.setText(trackInfoTitle);
          } else {
            titleText.setText(getString(
                R.string.track_has_no_title));
          }
        }

        final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        final View artistLine = trackInfoView.findViewById(R.id.artist_line);
        final TextView artistText = (TextView) trackInfoView.findViewById(
            R.id.artist_text);

        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }

          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }

          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }

          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }

          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }

        final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        final View albumLine = trackInfoView.findViewById(R.id.album_line);
        final TextView albumText = (TextView) trackInfoView.findViewById(
            R.id.album_text);

        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }

          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }

          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }

          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }

          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }

        final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        final View yearLine = trackInfoView.findViewById(R.id.year_line);
        final TextView yearText = (TextView) trackInfoView.findViewById(
            R.id.year_text);

        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }

          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }

          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }

          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }

          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }

        final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        final TextView shoutcastText = (TextView) trackInfoView.findViewById(
            R.id.shoutcast_text);

        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }

          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }

          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }

          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }

          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }

        final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        final TextView descriptionText = (TextView) trackInfoView.findViewById(
            R.id.description_text);

        if ((trackInfoDescription != null) &&
            (trackInfoDescription.length() > 0)) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }

          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }

          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);

            // Restore the saved scroll position.
            final ScrollView scrollView = (ScrollView)
                trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
              // scrollTo is posted so it runs after the dialog has been laid out; before layout
              // the scroll view has no content height to scroll within.
              scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                          scrollView.scrollTo(0, trackInfoScrollY);
                        }
                      });
            }
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }

          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }

          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    } else if (dialogId == AUDIO_GETTING_TRACK_INFO_DIALOG_ID) {
      // The progress dialog's prepare step starts the fetch, so each showDialog of it begins a new
      // request for the pending item.
      final AudioItem trackItem = pendingTrackItem;

      if (trackItem != null) {
        if (trackItem.source.isLiveStream()) {
          // A live stream is fetched only when its uri differs from lastBadStreamUri. Otherwise the
          // dialog opens at once with empty stream info.
          if (isNewStreamUri(trackItem.uri)) {
            pendingTrackItem = trackItem;
            final MetadataFetchTask.DownloadListener listener = new Audio140779_TrackInfoLoadCallback(this, trackItem);
            final MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
            metadataTask = fetchTask;
            fetchTask.execute(new String[]{trackItem.uri});
          } else {
            showTrackInfo(trackItem, ShoutcastInfo.empty());
          }
        } else {
          pendingTrackItem = trackItem;
          final TrackDetailsListener listener = new Audio140779_TrackDetailsCallback(this, trackItem);

          // Asset tracks are opened from the app's assets, under the playlist folder when one is
          // set: folder "audio" with file "a.mp3" opens "audio/a.mp3", and a null or empty folder
          // uses the file name alone.
          if (trackItem.isAsset()) {
            final AssetInfoTask assetTask = new AssetInfoTask(listener);
            metadataTask = assetTask;

            try {
              final String filename = trackItem.uri;
              final String folder = playlist != null ? playlist.folder : null;
              String fileUri;

              if ((folder != null) && !"".equals(folder)) {
                fileUri = folder + "/" + filename;
              } else {
                fileUri = filename;
              }

              assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileUri)});
            } catch (IOException ex) {
              // If openFd fails, for instance for a missing or compressed asset, the fetch state
              // is cleared and the progress dialog is closed from a posted runnable rather than
              // from inside this prepare call.
              ex.printStackTrace();
              metadataTask = null;
              pendingTrackItem = null;

              if (handler != null) {
                handler.post(new AssetErrorRunnable(trackItem));
              }
            }
          } else {
            // Any other non-live track is fetched remotely using its uri.
            final RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
            metadataTask = remoteTask;
            remoteTask.execute(new String[]{trackItem.uri});
          }
        }
      } else if (handler != null) {
        // With no pending item, the progress dialog is closed on the next pass of the main loop.
        handler.post(new MissingTrackRunnable());
      }
    }
  }

  /** Returns true if the given address differs from the last bad stream URI. */
  private boolean isNewStreamUri(final String uri) {
    // A null uri never counts as new; while lastBadStreamUri is null, every non-null uri does.
    return (uri != null) && !uri.equals(lastBadStreamUri);
  }

  /** Ends the track info fetch. */
  void clearTrackInfo() {
    // Clears only the fetch state; the progress dialog stays until something calls removeDialog.
    metadataTask = null;
    pendingTrackItem = null;
  }

  /** Fills the open track info dialog's views from the fields. */
  void updateTrackInfoViews() {
    if (trackInfoView != null) {
      // Runs the info dialog's prepare step again, so changed fields appear in the open dialog;
      // trackInfoViewDialog is the dialog built in onCreateDialog.
      onPrepareDialog(AUDIO_TRACK_INFO_DIALOG_ID, trackInfoViewDialog);
    }
  }

  /** Starts the track info dialog scrolled to the top. */
  void resetTrackInfoState() {
    trackInfoScrollY = 0;
  }

  /** Shows the track info dialog with the given information. */
  void showTrackInfo(final AudioItem item,
                              final ShoutcastInfo info) {
    // The fetch state is cleared at once, and the dialog work is posted to the handler created
    // with the activity, so it runs on the main thread even when called from a background
    // callback.
    metadataTask = null;
    pendingTrackItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(AUDIO_GETTING_TRACK_INFO_DIALOG_ID);

          // No info, or the shared empty instance compared by reference, shows only the item title
          // and an empty stream section.
          if ((info == null) || (info == ShoutcastInfo.empty())) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          } else {
            final String newLine = System.getProperty("line.separator");

            // A reported song title appears below the item title after a blank line, for example
            // "Radio", an empty line, then "Song".
            if (info.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + newLine + newLine +
                  info.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }

            // The stream section lists online or offline status, current and unique listeners, the
            // peak, the maximum and the bitrate, one per line.
            trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online) :
                getString(R.string.metadata_status_offline)) + newLine +
                getString(R.string.metadata_current_listeners, info.currentListeners,
                    info.uniqueListeners) + newLine + getString(
                R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                getString(R.string.metadata_max_listeners,
                    info.maxListeners) + newLine + getString(R.string.metadata_bitrate,
                info.bitrate);
          }

          // Artist, album and year are blanked so values from an earlier track are not shown; the
          // description comes from the item.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(AUDIO_TRACK_INFO_DIALOG_ID);
          isNewStreamUri(item.uri);
        }
      });
    }
  }

  /** Requests an expanded version of the playlist. */
  private void expandPlaylist() {
    final Intent expansionIntent = new Intent(
        "com.garvotia.bluejaybirdsoundsmp3.Audio140779.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio140779_PlaylistManager.class);
    // The manager receives, through the static setter, a list built without resource arrays,
    // together with the array ids to fill it from.
    Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
    // This id must match the one used in onCreate when the list is built from resources.
    playlistExpander.id = "Audio140779/playlist_602672_417767_140779";
    playlistExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
    playlistExpander.shuffleMode = this.getPlaylistMode();
    playlistExpander.repeatMode = this.getRepeatMode();
    playlistExpander.activityClassName = getClass().getName();
    Audio140779_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
    expansionIntent.putExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio140779_track_files);
    expansionIntent.putExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio140779_track_titles);
    expansionIntent.putExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio140779_track_descriptions);
    expansionIntent.putExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio140779_track_types);
    expansionIntent.putExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.FILENAME",
        "Audio140779_playlist.json");
    // The flag asks the manager to write the expanded list to the same file that loadPlaylist
    // reads; PLAYLIST_EXPANDED brings the result back.
    expansionIntent.putExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expansionIntent);
    // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
    showRefreshAction();
  }

  /** Shows the playlist in the list and restores the list position. */
  private void refreshPlaylistView() {
    if ((recyclerView != null)) {
      // The adapter is created once, with this activity as click and context-menu listener; later
      // calls only swap its playlist.
      if (recyclerView.getAdapter() == null) {
        final PlaylistAdapter adapter = new PlaylistAdapter(this,
            this,
            this,
            playlist,
            R.layout.audio_list_row_audio140779);
        recyclerView.setAdapter(adapter);
      } else {
        final PlaylistAdapter adapter = (PlaylistAdapter)
            recyclerView.getAdapter();

        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      // Scrolls to the first visible row saved by savePlaybackState, or to 0 when nothing was
      // saved.
      final SharedPreferences namedPrefs = getPreferences(MODE_PRIVATE);

      if (namedPrefs != null) {
        // First visible index.
        final int indexVisible = namedPrefs.getInt("listIndex", 0);

        if (layoutManager != null) {
          layoutManager.scrollToPosition(indexVisible);
        }
      }

      if ((refreshOnResume) && (playlist != null) && (audioService != null)) {
        final boolean samePlaylist = playlist.matches(audioService.getPlaylist());

        // Because && binds tighter than ||, this reads as stopped, or paused on a different list.
        if (audioService.isStopped() || audioService.isPaused() &&
            !samePlaylist) {
          // Go to the first track and start playing.
          playTrack(0);
        }

        refreshOnResume = false;
      }
    }
  }

  @Override
  protected void onStop() {
    super.onStop();

    // The list is saved only when the manager isn't already saving or expanding.
    if (playlistExpandable && !Audio140779_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Unbind from the service.
    if (serviceBound || serviceStartRequested) {
      // serviceStartRequested is included because a bind may still be pending without
      // onServiceConnected having run; unbinding also releases that pending bind.
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceStartRequested = false;
    }

    if (audioReceiver != null) {
      unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Cached views are dropped so they are looked up again after a restart; a null seekBar also
    // makes any pending seekBarUpdater tick do nothing.
    trackTitleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // A fetch still running when the activity is destroyed is cancelled with interruption.
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }

    pendingTrackItem = null;
    audioService = null;
  }

  /** Continues setting a sound once the write settings permission was granted. */
  @Override
  protected void onActivityResult(final int requestCode,
                                  final int resultCode,
                                  final Intent data) {
    switch (requestCode) {
      case WRITE_SETTINGS_REQUEST_CODE:
        // canWriteSettings is checked again rather than relying on resultCode. On success the
        // stored request continues to the storage permission step; otherwise it is dropped.
        if (canWriteSettings()) {
          if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
            setTrackAsSoundWithPermission(pendingRequestType,
                pendingTrackIndex);
          }
        } else {
          pendingRequestType = -1;
          pendingTrackIndex = -1;
        }

        break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /** Handles the options menu items. */
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean consumed;

    switch (item.getItemId()) {
      case R.id.share: {
        /*
         * Share the current track if it is set, otherwise share the
         * current app view.
         */
        String shareText = "";
        // Prefers the service's now-playing text, skipping the "no track" placeholder, plus the
        // uri when visible.
        final boolean isValidTrack = (audioService != null) &&
            audioService.hasTrack();

        if (isValidTrack) {
          final String trackName = audioService.getNowPlayingText();

          // The "no track" placeholder is never shared as if it were a track name.
          if ((trackName != null) && (trackName.length() > 0) &&
              !trackName.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, trackName);
          }

          final AudioItem currentItem = audioService.getCurrentItem();

          if ((currentItem != null) && currentItem.isUrlVisible()) {
            if (shareText.length() > 0) {
              shareText += " ";
            }

            shareText += currentItem.uri;
          }
        } else if ((playlist != null) && (playlist.currentIndex() != -1)) {
          // With nothing loaded in the service, the local current item is formatted instead.
          shareText = formatTrackText(playlist.currentItem());
        }

        // The app name is the last resort when neither source produced text.
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
        }

        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(shareIntent);
        consumed = true;
      }

      break;

      case R.id.stop:
        if (audioService != null) {
          final Intent stopIntent = new Intent(audioService.getStopAction(),
              null, this,
              audioService.getClass());
          startService(stopIntent);
        }

        consumed = true;
        break;

      case R.id.refresh:
        // The list position is saved first, because the expansion replaces the list and
        // refreshPlaylistView scrolls back to the saved row.
        savePlaybackState();
        expandPlaylist();
        getEventTag();
        getActivityTitleForAnalytics();
        consumed = true;
        break;

      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);
        // The shuffle items return false after acting, so the superclass handler also sees them.
        consumed = false;
        break;

      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.PlaylistShuffleMode.SEQUENTIAL,
            null);
        consumed = false;
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.PlaylistRepeatMode.OFF, null);
          consumed = true;
        } else {
          consumed = false;
        }

        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, null);
          consumed = true;
        } else {
          consumed = false;
        }

        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, null);
          consumed = true;
        } else {
          consumed = false;
        }

        break;

      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track,
            Toast.LENGTH_LONG).show();
        consumed = true;
        break;

      default:
        consumed = false;
        break;
    }

    // Unconsumed items, and consumed ones too, end with a superclass result only when consumed is
    // false, because || short-circuits.
    return (consumed || super.onOptionsItemSelected(item));
  }

  /** Checks the current shuffle and repeat modes in the options menu. */
  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

    if (shuffleMenuItem != null) {
      final SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();

      if (shuffleSubMenu != null) {
        // Checks the radio item that matches the saved mode each time the menu is prepared.
        final boolean sequentialEnabled = getPlaylistMode() ==
            Playlist.PlaylistShuffleMode.SEQUENTIAL;
        final MenuItem defaultMenuItem = shuffleSubMenu.findItem(
            (sequentialEnabled ? R.id.shuffle_mode_off : R.id.shuffle_mode_on));

        if (defaultMenuItem != null) {
          defaultMenuItem.setChecked(true);
        }
      }
    }

    final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

    if (repeatMenuItem != null) {
      final SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();

      if (repeatSubMenu != null) {
        final Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
        int repeatItemId;

        // Any repeat value outside the three known modes checks the OFF item.
        switch (repeatMode) {
          case OFF:
            repeatItemId = R.id.repeat_mode_off;
            break;

          case ONE_TRACK:
            repeatItemId = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            repeatItemId = R.id.repeat_mode_all;
            break;

          default:
            repeatItemId = R.id.repeat_mode_off;
        }

        final MenuItem defaultMenuItem = repeatSubMenu.findItem(
            repeatItemId);

        if (defaultMenuItem != null) {
          defaultMenuItem.setChecked(true);
        }
      }
    }

    return (super.onPrepareOptionsMenu(menu));
  }

  /** Returns true if this app may change the system settings. */
  private boolean canWriteSettings() {
    // Before API 23 the permission is granted at install time, so the method returns true.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /** Show dialog to get user permission to change their settings. */
  private void requestWriteSettingsPermission(final int requestType,
                                              final int index) {
    // The request is parked in the two pending fields until the settings screen returns; cancel or
    // the negative button clears both to -1.
    pendingRequestType = requestType;
    pendingTrackIndex = index;
    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnCancelListener cancelListener = (dialog) -> {
      // Reset the permission request vars.
      pendingRequestType = -1;
      pendingTrackIndex = -1;
    };
    DialogInterface.OnClickListener okClickListener = (dialog, btnId) -> {
      switch (btnId) {
        case DialogInterface.BUTTON_POSITIVE: {
          final Intent appIntent =
              new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          // The package uri opens this app's write-settings page; the result comes back in
          // onActivityResult under request code 50.
          appIntent.setData(Uri.parse("package:com.garvotia.bluejaybirdsoundsmp3"));
          startActivityForResult(appIntent, WRITE_SETTINGS_REQUEST_CODE);
        }

        break;

        case DialogInterface.BUTTON_NEGATIVE:
        default: {
          // Reset the permission request vars.
          pendingRequestType = -1;
          pendingTrackIndex = -1;
        }
      }
    };

    showConfirmDialog(message, okClickListener, cancelListener);
  }

  /** Sets the track as a sound once the storage permission is granted. */
  private void setTrackAsSoundWithPermission(final int requestType,
                                             final int index) {
    // This is the second step, the storage permission. When it is already granted, the group id
    // maps to a sound type (ringtone 1, notification 2, alarm 4) and the parked request is
    // cleared. Otherwise the platform request uses the group id as its request code, answered in
    // onRequestPermissionsResult.
    pendingRequestType = requestType;
    pendingTrackIndex = index;

    if (ContextCompat.checkSelfPermission(this,
        "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      // When the platform asks for a rationale, a confirmation dialog comes first, and only its OK
      // button sends the permission request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          "android.permission.WRITE_EXTERNAL_STORAGE")) {
        DialogInterface.OnCancelListener cancelListener = (dialog) -> {
          pendingRequestType = -1;
          pendingTrackIndex = -1;
        };
        DialogInterface.OnClickListener okClickListener = (dialog, btnId) -> {
          switch (btnId) {
            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(Audio140779.this,
                  new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                  pendingRequestType);
              break;

            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingRequestType = -1;
              pendingTrackIndex = -1;
          }
        };

        showConfirmDialog(getString(R.string.file_save_permission_request),
            okClickListener, cancelListener);
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
      }
    } else {
      // Any other request type sets nothing, but the parked request is still cleared.
      switch (requestType) {
        case AUDIO_SET_RINGTONE_GROUP_ID:
          setTrackAsSound(index, RINGTONE);
          break;

        case AUDIO_NOTIFICATION_SOUND_GROUP_ID:
          setTrackAsSound(index, NOTIFICATION_SOUND);
          break;

        case AUDIO_ALARM_SOUND_GROUP_ID:
          setTrackAsSound(index, ALARM_SOUND);
          break;

        default:
          break;
      }

      pendingRequestType = -1;
      pendingTrackIndex = -1;
    }
  }

  /** Shows a dialog with a message. */
  private void showConfirmDialog(final String message,
                                 final DialogInterface.OnClickListener clickListener,
                                 final DialogInterface.OnCancelListener cancelListener) {
    // One click listener serves both buttons and tells them apart by the button id.
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  @Override
  public void onRequestPermissionsResult(final int requestCode,
                                         final String[] permissions,
                                         final int[] grantResults) {
    switch (requestCode) {
      case AUDIO_SET_RINGTONE_GROUP_ID:
        // grantResults is empty when the request was interrupted, and then nothing is set.
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setTrackAsSound(pendingTrackIndex, RINGTONE);
        }

        break;

      case AUDIO_NOTIFICATION_SOUND_GROUP_ID:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setTrackAsSound(pendingTrackIndex, NOTIFICATION_SOUND);
        }

        break;

      case AUDIO_ALARM_SOUND_GROUP_ID:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setTrackAsSound(pendingTrackIndex, ALARM_SOUND);
        }

        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions,
            grantResults);
    }

    // The parked request is cleared for every request code, including those passed to the
    // superclass.
    pendingRequestType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Sets the requested track type as a sound.
   * @param trackIndex An index into the playlist.
   */
  private void setTrackAsSound(final int trackIndex, final int soundType) {
    final String state = Environment.getExternalStorageState();

    // Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
    // and for ringtones a phone radio. Each failure shows its own toast, naming the sound type
    // where the message needs it.
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        final AudioItem pendingSoundItem;

        if (playlist.isValidIndex(trackIndex)) {
          pendingSoundItem = playlist.getItem(
              trackIndex);
        } else {
          pendingSoundItem = null;
        }

        if (pendingSoundItem != null) {
          // Live streams have no file to set as a sound, so they are refused with a toast.
          if (pendingSoundItem.source.isLiveStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
          } else if (!hasTelephony() && (soundType == RINGTONE)) {
            Toast.makeText(this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
          } else {
            startSetRingtoneService(pendingSoundItem, soundType);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      // Notify the user that the sound type can't be set.
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage,
              getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }
  }

  /** Returns true if this device supports a telephone radio. */
  private boolean hasTelephony() {
    final TelephonyManager telephonyManager = (TelephonyManager)
        getSystemService(TELEPHONY_SERVICE);

    if (telephonyManager != null) {
      // A missing telephony manager counts as having a radio; otherwise PHONE_TYPE_NONE means
      // there is none.
      final int phoneType = telephonyManager.getPhoneType();
      return (phoneType != TelephonyManager.PHONE_TYPE_NONE);
    } else {
      return (true);
    }
  }

  /**
   * Starts the service that actually sets the sound.
   * @param item The track to set as a sound.
   */
  private void startSetRingtoneService(final AudioItem item,
                                       final int soundType) {
    // The service receives the item as a parcelable plus the playlist folder and the sound type;
    // SetRingtoneReceiver, registered in onStart, listens for its RINGTONE_SET and ERROR actions.
    final Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("com.garvotia.bluejaybirdsoundsmp3.SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra("com.garvotia.bluejaybirdsoundsmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    intent.putExtra("com.garvotia.bluejaybirdsoundsmp3.SetRingtoneService.RINGTONE_TYPE", soundType);
    startService(intent);
  }

  /** Returns the name of the specified type. */
  private String getSoundTypeName(final int type) {
    switch (type) {
      case RINGTONE:
        return getString(R.string.ringtone);
      case NOTIFICATION_SOUND:
        return getString(R.string.notification_sound);
      case ALARM_SOUND:
        return getString(R.string.alarm_sound);
      default:
        // Only the three sound constants 1, 2 and 4 are valid; any other value throws
        // IllegalArgumentException.
        throw new IllegalArgumentException("Invalid type: " + type);
    }
  }
}
