/*
 * Shows a list of audio tracks in a RecyclerView, drives playback through a bound AudioService,
 * and mirrors the service's state into on-screen controls: play/pause, seek bar, time labels, and
 * shuffle/repeat icons. The playlist is either built straight from resource arrays or, when
 * Playlist.isExpandable says so, obtained from Audio140783_PlaylistManager. The manager is driven
 * by LOAD, EXPAND and SAVE intents and answers with broadcasts handled by PlaylistManagerReceiver.
 * onStart binds the service and registers three receivers, and onStop undoes both, so every
 * service-dependent path checks audioService for null. Shuffle and repeat modes are kept in a
 * shared preferences file and re-read by each getter. Long-press menus offer track info dialogs,
 * sharing, cache downloads, and ringtone/notification/alarm assignment gated by write-settings and
 * storage permission steps.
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

/**
 * Serves as its own click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener, so PlaylistAdapter sends row taps to onItemClick and long presses to
 * onCreateContextMenu(ContextMenu, int).
 */
public class Audio140783 extends AndromoActivity
	implements View.OnClickListener,
		PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
	/**
	 * Group ids for context menu entries. onCreateContextMenu puts the row position in the item
	 * id, so onContextItemSelected switches on the group id and takes the track index from the
	 * item id.
	 */
	private static final int CONTEXT_RINGTONE = 1;
	private static final int CONTEXT_NOTIFICATION = 2;
	private static final int CONTEXT_ALARM = 3;
	private static final int CONTEXT_SHARE = 4;
	private static final int CONTEXT_GET_TRACK_INFO = 6;
	private static final int CONTEXT_PLAYLIST_AUDIO = 11;
	private static final int CONTEXT_PLAYLIST_VIDEO = 12;
	private static final int CONTEXT_PLAYLIST_CANCEL = 13;
	private static final int CONTEXT_PLAY = 14;
	private static final int CONTEXT_SET_PLAYED_TO_CURRENT = 15;
	private static final int CONTEXT_SET_PAUSED_TO_CURRENT = 16;
	private static final int CONTEXT_SET_STOPPED_TO_CURRENT = 17;
	private static final int CONTEXT_RESET_PROGRESS = 18;
	private static final int CONTEXT_DELETE_DOWNLOAD = 19;

	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it with the key "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Name handed to cacheService.requestLoad once cacheConnection reports a connected cache
	 * service.
	 */
	private static final String DATA_FILENAME = "Audio140783_cache.dat";

	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000. Passed to loadPlaylist as the maximum age of
	 * the saved playlist file.
	 */
	private static final long ONE_DAY_MILLISECS = 86400000L;

	/**
	 * The activity's own list. It may be swapped for the service's instance when the two match
	 * (onServiceConnected), or for the manager's list when a LOADED or EXPANDED broadcast arrives.
	 */
	private Playlist playlist;
	/**
	 * When true, the first track is played once both service and playlist are ready;
	 * onServiceConnected and updateAdapter consume it and reset it to false.
	 */
	private boolean pendingPlay;
	/**
	 * Vertical offset of the track info dialog's scroll view. Saved across recreation and
	 * reapplied by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;

	private static boolean firstRun = true;
	/**
	 * Set in onRetainCustomNonConfigurationInstance, which runs only for a configuration change,
	 * and cleared again in onPause.
	 */
	private boolean retainingConfig;

	/**
	 * -1 means the app id has not been looked up yet. onCreate fills it once, and the share paths
	 * use it to fetch the app name for the fallback message.
	 */
	int appInfoId = -1;

	/**
	 * Carries a set-as request across the trip to the system settings screen or the permission
	 * prompt. pendingAction holds one of the PERMISSIONS_REQUEST codes and pendingIndex the
	 * playlist row; -1 in either means nothing is pending.
	 */
	private int pendingAction = -1;
	private int pendingIndex = -1;
	/**
	 * These request codes double as pending-action ids. setAsWithPermission and
	 * onRequestPermissionsResult map 1 to a ringtone, 2 to a notification sound and 3 to an alarm
	 * sound.
	 */
	private static final int PERMISSIONS_REQUEST_AUDIO_STORAGE = 1;
	private static final int PERMISSIONS_REQUEST_AUDIO_PLAYER_STORAGE = 2;
	private static final int PERMISSIONS_REQUEST_AUDIO_MEDIA_PLAYER_STORAGE = 3;
	/**
	 * Request code for startActivityForResult to the write-settings screen; onActivityResult picks
	 * it up.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Dialog ids used with showDialog, onCreateDialog and onPrepareDialog: 2 is the track info
	 * display, 3 the progress dialog shown while the info is fetched.
	 */
	static final int DIALOG_MENU_TRACK_INFO = 2;
	static final int DIALOG_MENU_TRACK_INFO_LOAD = 3;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Each receiver is non-null only between onStart and onStop. The null checks in onStart
	 * prevent a second registration, and onStop nulls them after unregistering.
	 */
	private AudioServiceReceiver serviceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Cancelled and dropped in onStop so no pass over the playlist outlives the visible activity.
	 */
	private Audio140783.CacheSyncTask cacheSyncTask;

	/**
	 * One Toast reused by showToast, so quick toggles replace the text shown rather than stacking
	 * new toasts.
	 */
	private Toast toast = null;

	/**
	 * True while the track info dialog is up; its OK and cancel handlers clear it. The track*
	 * strings below are what onPrepareDialog writes into that dialog.
	 */
	boolean showingTrackInfo;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	/**
	 * The item whose details are being fetched. Non-null means a fetch is running or must be
	 * restarted, which is why onSaveInstanceState keeps it.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The running fetch. It is cancelled by the progress dialog's cancel listener and by
	 * onDestroy, and cleared by showTrackInfo and clearTrackInfo.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Read by isNewStreamUri: a live stream whose uri equals this value skips the metadata fetch
	 * and shows empty data. Saved and restored under the key "LastBad7Html".
	 */
	volatile String lastBadStreamUri;
	/**
	 * True when the playlist comes through the playlist manager (load, expand, save) rather than
	 * being built directly from resources in onCreate.
	 */
	private boolean playlistExpandable;

	/**
	 * Filled by applyColors. accentColor tints active controls and inactiveColor tints shuffle and
	 * repeat when they are off.
	 */
	private int accentColor = ThemeUtils.DEFAULT_COLOR;
	private int inactiveColor = ThemeUtils.DEFAULT_COLOR;

	/**
	 * audioService is set in onServiceConnected and nulled in onDestroy. serviceBinding is true
	 * from bindService until the unbind in onStop, so onStart and playAt do not bind twice.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Set by cacheConnection's callbacks. cacheService is checked before each direct cache call,
	 * and the intent-based fallbacks cover the time it is null.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private AudioCacheStore cacheStore;

	/**
	 * refreshItem is the menu item whose action view is expanded while a refresh runs.
	 * refreshSpinning records a start request made before the menu existed. needRefreshAction
	 * decides whether the refresh item stays in the menu at all.
	 */
	private MenuItem refreshItem;
	private boolean refreshSpinning;
	private boolean needRefreshAction;

	/**
	 * Views found lazily and cached. trackTitleView and seekBar are nulled in onStop, and
	 * trackTitleView in playAt, so the next setupSeekBar looks them up again and rewrites the
	 * title.
	 */
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;

	/**
	 * Latest toolbar swatch colour, used as the background of the music controls bar.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle. It survives recreation via the saved state and is
	 * compared with the no_track string before the title is cleared.
	 */
	private String statusText;

	/**
	 * These flags decide which context menu entries are added and whether their handlers act; all
	 * start as true.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;

	/**
	 * A no-argument Handler is tied to the looper of the thread that constructs the activity, so
	 * posted runnables run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * -1 until onCreate reads the default display's rotation.
	 */
	private int rotation = -1;

	/**
	 * Lower-cases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String getEventName()
	{
		return ("Audio".toLowerCase() + "_event");
	}

	// true if the service is playing this activity's playlist
	private boolean isPlayingPlaylist()
	{
		boolean isPlaying = false;
		// False when either side is null. The check itself is Playlist.matches applied to whatever
		// the service returns from getPlaylist.
		if ((audioService != null) && (playlist != null))
		{
			Playlist aPlaylist = audioService.getPlaylist();
			if (playlist.matches(aPlaylist))
			{
				isPlaying = true;
			}
		}
		return isPlaying;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The lookups below expect the audio_main layout supplied by the setContentView() override
		// to be in place once super.onCreate returns.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio140783_activity_title);
		// Swaps in the music_controls layout. Missing stubs are skipped, and a failed inflate
		// leaves the stub hidden.
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
// set different layout ID
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id declared in its own layout instead of
			// being given a new one.
			musicControlsStub.setInflatedId(ViewStub.NO_ID);
			boolean inflated = (musicControlsStub.inflate() != null);
			if (!inflated)
			{
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// The cached button fields are reused by updatePlayButtons, which performs the same lazy
		// lookup if they are still null.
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

		// Prev, next, shuffle and repeat all route to onClick, which dispatches on the view id.
		ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.next);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		// No null check here, so audio_main must contain R.id.recycler or the calls below fail.
		playlistView = (RecyclerView)findViewById(R.id.recycler);
// use this setting to improve performance if you know that changes
// in content do not change the layout size of the RecyclerView
		playlistView.setHasFixedSize(true);

// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		// The adapter is attached later by updateAdapter, once a playlist exists.
		playlistView.setLayoutManager(layoutManager);

		// Looked up once per instance.
		if (appInfoId == -1)
		{
			appInfoId = AppInfo.getIdentifier(this);
		}

		// True when a fetch was in flight or the info dialog was open before recreation. It then
		// picks the max age passed to loadPlaylist: rotating with the dialog open passes 0,
		// otherwise one day.
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key must stay identical to the one written in onSaveInstanceState.
			lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			restoringTrackInfo = (gettingTrackInfo != null) ? true : showingTrackInfo;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// Reapplied at once so the title bar keeps its text across rotation before the service
			// reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			// Restored so a refresh that was spinning resumes when onCreateOptionsMenu finds the
			// refresh item.
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Cleared on each creation.
		pendingPlay = false;

		// When the manager is already loading or expanding, this activity just waits for its
		// broadcast. Otherwise it decides here how the playlist is obtained.
		if (!Audio140783_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Expandable lists are read from the saved file, and the refresh item is enabled so
			// the user can expand them again.
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio140783_track_types,
				R.array.Audio140783_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// The answer arrives asynchronously as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED on
				// PlaylistManagerReceiver.
				loadPlaylist(((!showingTrackInfo) && (!restoringTrackInfo)) ? ONE_DAY_MILLISECS : 0L);
			}
			else
			{
// build the playlist directly from the resource arrays
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Same id as the one expandPlaylist sets, so both routes yield playlists under one
				// identity.
				expander.id = "Audio140783/playlist_602672_417767_140783";
				// Reads the files, titles, descriptions and types arrays into the expander.
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio140783_track_files, R.array.Audio140783_track_titles, R.array.Audio140783_track_descriptions, R.array.Audio140783_track_types);
				resourceExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				// The modes come from preferences, so a fresh list starts with the user's last
				// choice.
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.activityClassName = getClass().getName();
				playlist = resourceExpander.build();
				// Creates the adapter and restores the saved scroll position.
				updateAdapter();
			}
		}
		else
		{
			// Only a brand-new instance recomputes the flag; after recreation needRefreshAction
			// was already restored from the bundle.
			if (savedInstanceState == null)
			{
// enable refresh on new instance of activity for expanding activities
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio140783_track_types,
					R.array.Audio140783_track_files);
				needRefreshAction = playlistExpandable;
			}
			// The menu is not built yet, so startRefresh only sets refreshSpinning, and
			// onCreateOptionsMenu applies it.
			if (Audio140783_PlaylistManager.isExpanding(this))
			{
// start spinning as soon as the refresh menu item is ready
				startRefresh();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showAd(
			this,
			(LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager)(getSystemService(Context.WINDOW_SERVICE));
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}

		// -1 tells applyColors to derive the accent colour from the toolbar theme.
		applyColors(-1);
	}

	@Override
	protected void setContentView()
	{
		// Supplies audio_main; onCreate's findViewById calls all expect views from this layout.
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio140783_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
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
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Saves enough to rebuild the track info dialog and the fetch state after recreation.
		super.onSaveInstanceState(outState);
		// Written only when non-null; onCreate treats a restored non-null value as a fetch to
		// resume.
		if (gettingTrackInfo != null)
		{
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putString("LastBad7Html", lastBadStreamUri);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The offset is read from the live view only while the dialog shows. Otherwise the key is
		// not written and onCreate falls back to 0.
		if ((showingTrackInfo) && (trackInfoView != null))
		{
			View scrollV = trackInfoView.findViewById(R.id.scrollview);
			if (scrollV != null)
			{
				trackInfoScrollY = scrollV.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Persists the first visible row and the player state whenever the activity loses the
		// foreground.
		saveListState();
		retainingConfig = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Runs only on a configuration change, letting onPause tell a rotation from a real pause
		// until it resets the flag.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart()
	{
		// On return to the screen, expandable lists are refreshed to match the manager's last
		// status.
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refresh();
			// EXPANDED re-runs the expansion, SAVED reloads the file with a one-day limit, and any
			// other status leaves the list as it is.
			PlaylistStatus status = Audio140783_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(ONE_DAY_MILLISECS);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When share is visible it is forced into the toolbar with a share icon; otherwise it is
		// removed.
		if (shareVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needRefreshAction is set. A start requested earlier
		// is applied now that the item exists.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
			{
				startRefresh();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Base overload taking the inflater; the false is passed on unchanged.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Runs each time the menu opens, so the checked radio item follows the stored mode. For
		// example, stored SHUFFLE checks shuffle_mode_on.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null)
			{
				int menuId = R.id.shuffle_mode_on;
				if (getShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL)
				{
					menuId = R.id.shuffle_mode_off;
				}
				MenuItem modeItem = shuffleMenu.findItem(menuId);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null)
			{
				// OFF is preset so the switch needs no default.
				int menuId = R.id.repeat_mode_off;
				Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						menuId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
				}
				MenuItem modeItem = repeatMenu.findItem(menuId);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Anything not handled here falls through to the base class.
		boolean handled = false;
		switch (item.getItemId())
		{
			// The scroll position is saved before the list is rebuilt, so updateAdapter can return
			// to it.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				handled = true;
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The shuffle cases leave handled false, so super.onOptionsItemSelected also receives
			// the item after the mode changes.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, null);
				break;
			// The repeat cases count as handled only when a playlist exists; otherwise the base
			// class sees the item.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.PlaylistRepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			// Builds the share text in up to three steps: the service's now-playing text, then
			// this playlist's current item, then the app name. For example, a title "Blue" with a
			// visible uri u gives listening_to("Blue") + " " + u.
			case R.id.share:
			{
				String message = "";
				// Empty text and the no_track placeholder are skipped as titles, but a visible uri
				// is still appended.
				if ((audioService != null) && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if ((title != null) &&
						(title.length() > 0) && (!title.equals(getString(R.string.no_track))))
					{
						message = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && (currentItem.isUrlVisible()))
					{
						if (message.length() > 0) message = message + " ";
						message = message + currentItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.currentIndex() != -1))
				{
					// Used only when the service has no track; getListeningText wraps the item
					// text in the listening_to string.
					message = getListeningText(playlist.currentItem());
				}

				// Final fallback: "listening to" followed by the app name.
				if (message.length() == 0)
				{
					message = getString(R.string.listening_to, AppInfo.getAppName(this, appInfoId));
				}

				// Plain-text ACTION_SEND, so the system shows its chooser of apps that accept
				// text.
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(sendIntent);

				handled = true;
				break;
			}
			// Stop goes to the service as a started-service intent with its stop action; the
			// handled flag is set even without a service.
			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
		}

		if (!handled)
		{
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// The player type may have changed while the activity was stopped.
		playerType = PodcastPreferences.getPlayerType(this);

		// Both flags are checked so a bind still in flight is not repeated. BIND_AUTO_CREATE
		// creates the service if it is not running; the intent carries the START action and player
		// type 0.
		if ((!serviceBound) && (!serviceBinding))
		{
			serviceBinding = true;
			Intent bindIntent = new Intent("com.garvotia.bluejaybirdsoundsmp3.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// The receivers are registered on start and removed on stop, so UI updates arrive only
		// while the screen is visible.
		if (serviceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.garvotia.bluejaybirdsoundsmp3.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.garvotia.bluejaybirdsoundsmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.garvotia.bluejaybirdsoundsmp3.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.garvotia.bluejaybirdsoundsmp3.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.garvotia.bluejaybirdsoundsmp3.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null)
			{
				registerReceiver(serviceReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter(
				"com.garvotia.bluejaybirdsoundsmp3.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.garvotia.bluejaybirdsoundsmp3.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter(
				"com.garvotia.bluejaybirdsoundsmp3.Audio140783.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.garvotia.bluejaybirdsoundsmp3.Audio140783.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.garvotia.bluejaybirdsoundsmp3.Audio140783.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.garvotia.bluejaybirdsoundsmp3.Audio140783.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.garvotia.bluejaybirdsoundsmp3.Audio140783.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, playlistFilter);
			}
		}
		// With no service connected yet this disables the bar; onServiceConnected calls it again
		// once the service arrives.
		setupSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is saved on stop unless the manager is already saving or expanding; an
		// expansion saves by itself through SAVE_AFTER_EXPANDING.
		if ((playlistExpandable) &&
			(!Audio140783_PlaylistManager.isSavingOrExpanding(this)))
		{
			savePlaylistFile();
		}

		// Cancel requests interruption; onPostExecute then skips the redraw because isCancelled is
		// true.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds whether the bind completed or is still pending, and clears both flags so the
		// next onStart binds afresh. The audioService reference is kept until onDestroy.
		if (serviceBound || serviceBinding)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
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
		// Forces fresh lookups; a null trackTitleView also lets the next setupSeekBar rewrite the
		// title from the service.
		trackTitleView = null;
		seekBar = null;
		// Collapses the spinner and drops any pending start.
		stopRefresh();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Stops a running fetch so its callback does not touch a destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarPrimaryColor, int toolbarTextColor)
	{
		// -1 means the swatch has no colour, so the background is left as it is. The text colour
		// goes to applyColors either way, where -1 again means theme-derived.
		if (toolbarPrimaryColor != -1)
		{
			toolbarColor = toolbarPrimaryColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		// Recolours the controls against the new background.
		applyColors(toolbarTextColor);
	}

	/**
	 * The binder must be a ServiceBinder whose serviceReference yields the AudioService.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Reached through the reference holder's get(), then cast.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			setupSeekBar();
			// Connecting to a paused service starts the blinking current-time label at once.
			if (audioService.getState() == AudioService.PlaybackState.Paused)
			{
				// blink the text
				if (blinkTimer != null)
				{
					blinkTimer.start();
				}
			}
			// Reconciles playlists. If the service holds a non-empty list that matches ours, we
			// adopt its instance so both share one object. If it holds none or an empty one, ours
			// is handed over. A non-matching list is left alone.
			if ((playlist != null) && (audioService != null))
			{
				Playlist aPlaylist = audioService.getPlaylist();
				if ((aPlaylist != null) && (aPlaylist.size() != 0))
				{
					if (playlist.matches(aPlaylist))
					{
// use array from service if set up
						playlist = aPlaylist;
						// Resetting startIndex and turning autoplay off keeps a mere connection
						// from starting playback.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(aPlaylist);
						}
					}
				}
				else
				{
// service has no playlist yet, hand it this one
					audioService.setPlaylist(playlist);
					// Same reset as above after handing over our list.
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// A play requested before the service existed runs now, from the first track.
				if (pendingPlay)
				{
					playAt(0);
					pendingPlay = false;
				}
			}
			// Icons are set after connecting so they reflect the stored modes.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService still points at the old instance until
			// onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Asks the cache service to load its data file as soon as the connection comes up.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			cacheService.requestLoad(DATA_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// The cache store is dropped along with the connection.
			cacheBound = false;
			cacheStore = null;
		}
	};

	/**
	 * Toggled on each run of the blink runnable.
	 */
	private boolean blinkOn = false;
	/**
	 * Each tick alternates the label's visibility: with blinkOn false the label hides and the flag
	 * flips, the next tick shows it, and so on. The Stopped, Preparing and Playing branches stop
	 * the timer and force the label visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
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

	@Override
	public void onClick(View view)
	{
		// Dispatches on the clicked view's id; a null view is ignored.
		if (view != null)
		{
		    int id = view.getId();
			if (id == R.id.play)
			{
				// Pressing play always hands this activity's playlist to the service first,
				// replacing whatever it held, then sends the play action for the playlist's
				// current index with player type 0.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0; // start from beginning
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// 0 is used only when there is no playlist.
					int index = 0;
					if (playlist != null)
					{
						index = playlist.currentIndex();
					}
					playIntent.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				// Pause and stop are requests to the service; the UI changes when its
				// STATE_CHANGED broadcast comes back.
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// If the service is playing this list, the service moves to the previous track.
				// Otherwise only the local current index moves, and the list is redrawn to
				// highlight the new row.
				if (isPlayingPlaylist())
				{
					Intent prevIntent =
						new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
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
				if (isPlayingPlaylist())
				{
					Intent nextIntent =
						new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceType.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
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
				// Two-state toggle; each direction shows its own toast through setShuffleMode.
				if (getShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL) // turn shuffle on
				{
					setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else // turn shuffle off
				{
					setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, toasting each new mode.
				Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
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
				}
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// updateTrackInfoViews calls this with a null dialog to refresh the views only, so the
		// base method is skipped in that case.
		if (dialog != null) super.onPrepareDialog(id, dialog);
		switch (id)
		{
			// Fills the dialog from the track* fields, but only while it is flagged as showing and
			// its view has been inflated.
			case DIALOG_MENU_TRACK_INFO:
				if ((showingTrackInfo) && (trackInfoView != null))
				{
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleView != null)
					{
						// An empty or null title gets the track_has_no_title placeholder.
						if ((trackTitle != null) && (trackTitle.length() > 0))
						{
							titleView.setText(trackTitle);
						}
						else
						{
							titleView.setText(getString(R.string.track_has_no_title));
						}
					}
					// Artist, album, year, trackShoutcast and description follow one pattern:
					// heading, divider and text are shown when the value is non-empty, otherwise
					// all three are hidden. For example, trackYear "" hides year_heading,
					// year_line and year_text.
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if ((trackArtist != null) && (trackArtist.length() > 0))
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (artistView != null)
						{
							artistView.setText(trackArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (artistView != null) artistView.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackAlbum != null) && (trackAlbum.length() > 0))
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (albumView != null)
						{
							albumView.setText(trackAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (albumView != null) albumView.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackYear != null) && (trackYear.length() > 0))
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (yearView != null)
						{
							yearView.setText(trackYear);
							yearView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (yearView != null) yearView.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackShoutcast != null) && (trackShoutcast.length() > 0))
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (shoutcastView != null)
						{
							shoutcastView.setText(trackShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionLabel = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackDescription != null) && (trackDescription.length() > 0))
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (descriptionLabel != null)
						{
							descriptionLabel.setText(trackDescription);
							descriptionLabel.setVisibility(View.VISIBLE);
							// The scroll is restored only in the description branch, since that
							// section holds the long text.
							ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll runs after the new text is laid out,
								// because the scroll range depends on the content height.
								scrollView.post(
									new Runnable()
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
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (descriptionLabel != null) descriptionLabel.setVisibility(View.GONE);
					}
				}
				break;
			// Preparing the progress dialog is what starts the fetch, and showDialog runs this
			// preparation each time the dialog is shown.
			case DIALOG_MENU_TRACK_INFO_LOAD:
				final AudioItem audioItem = gettingTrackInfo;
				if (audioItem != null)
				{
					// Live streams fetch stream metadata unless the uri equals lastBadStreamUri,
					// in which case the dialog opens at once with empty data.
					if (audioItem.source.isLiveStream())
					{
// get online data
						if (isNewStreamUri(audioItem.uri))
						{
							gettingTrackInfo = audioItem;
							// The listener receives this activity and the item so the result can
							// be shown for the right track.
							MetadataFetchTask.DownloadListener metadataListener = new Audio140783_TrackInfoLoadCallback(this, audioItem);
							MetadataFetchTask metadataTask = new MetadataFetchTask(metadataListener);
							trackInfoTask = metadataTask;
							metadataTask.execute(new String[]{audioItem.uri});
						}
						else
						{
// empty data, just show dialog
							showTrackInfo(audioItem, ShoutcastInfo.empty());
						}
					}
					else
					{
// get local file data
						gettingTrackInfo = audioItem;
						// Local items use one details listener for both asset and remote sources.
						TrackDetailsListener trackListener = new Audio140783_TrackDetailsCallback(this, audioItem);
						// Packaged assets are opened by path under the playlist folder, other
						// files by uri.
						if (audioItem.isAsset())
						{
							AssetInfoTask assetTask = new AssetInfoTask(trackListener);
							trackInfoTask = assetTask;
							try
							{
								String uri = audioItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								// A folder "sounds" and uri "a.mp3" give "sounds/a.mp3"; a null or
								// empty folder leaves the uri unchanged.
								String fullPath = ((folder != null) && (!"".equals(folder))) ? folder + "/" + uri : uri;
								// AssetManager.openFd throws IOException when the asset cannot be
								// opened as a descriptor, which lands in the catch below.
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
							}
							catch (IOException exception)
							{
								// On failure the fetch state is cleared and the dialog still opens
								// with the item's own title and description.
								exception.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfo = null;
								if (handler != null)
								{
									handler.post(
										new Runnable()
										{
											@Override
											public void run()
											{
												showTrackInfo(audioItem, ShoutcastInfo.empty());
											}
										});
								}
							}
						}
						else
						{
							// Non-asset local items are read from their uri in the background.
							RemoteInfoTask remoteTask = new RemoteInfoTask(trackListener);
							trackInfoTask = remoteTask;
							remoteTask.execute(new String[]{audioItem.uri});
						}
					}
				}
				else
				{
					// Nothing to fetch. The progress dialog is removed in a posted runnable, which
					// runs after this prepare call returns.
					if (handler != null)
					{
						handler.post(
							new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(DIALOG_MENU_TRACK_INFO_LOAD);
								}
							});
					}
				}
				break;
		}
	}

	/**
	 * SEQUENTIAL redraws the shuffle icon with inactiveColor, while SHUFFLE only retints the
	 * current drawable with accentColor.
	 */
	private void updateShuffleIcon(Playlist.PlaylistShuffleMode mode)
	{
		ImageButton modeButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (modeButton != null)
		{
			// default mirrors SEQUENTIAL for any other mode value.
			switch (mode)
			{
				case SEQUENTIAL:
					modeButton.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					modeButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					modeButton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					modeButton.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					modeButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * OFF shows the repeat icon in inactiveColor, ONE_TRACK the repeat-one icon in accentColor,
	 * and ALL_TRACKS the repeat icon in accentColor.
	 */
	private void updateRepeatIcon(Playlist.PlaylistRepeatMode mode)
	{
		ImageView modeButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (modeButton != null)
		{
			switch (mode)
			{
				case OFF:
					modeButton.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					modeButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					modeButton.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					modeButton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				// The later SRC_IN filter replaces the primary-colour one, so the icon ends up in
				// accentColor.
				case ALL_TRACKS:
					modeButton.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int toolbarColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
					modeButton.setColorFilter(toolbarColor);
					modeButton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					modeButton.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					modeButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to both the local and the service playlist, updates the icon, stores the
	 * mode name, and toasts when given text.
	 */
	private void setShuffleMode(Playlist.PlaylistShuffleMode mode, String toastString)
	{
		if (playlist != null)
		{
// update current playlist
			playlist.shuffleMode = mode;
			// Turning shuffle on reshuffles the local list at once.
			if (mode == Playlist.PlaylistShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist aPlaylist = null;
		if (audioService != null)
		{
			aPlaylist = audioService.getPlaylist();
		}
		// The service's list gets the mode too, even when it belongs to another screen.
		if (aPlaylist != null)
		{
// update playlist in service
			aPlaylist.shuffleMode = mode;
			if (mode == Playlist.PlaylistShuffleMode.SHUFFLE)
			{
				// The service's copy is shuffled separately only when there is no local list or
				// hasSameTracks reports a difference, so a shared track set is not shuffled a
				// second time.
				if ((playlist == null) || (!aPlaylist.hasSameTracks(playlist)))
				{
					aPlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
// remember the mode
		SharedPreferences prefs = getSharedPreferences("com.garvotia.bluejaybirdsoundsmp3.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Menu-driven changes pass null, so only the on-screen toggles produce a toast.
		if ((toastString != null) && (toastString.length() > 0))
		{
			showToast(toastString);
		}
	}

	/**
	 * The service is updated first, then the local list, the icon and the REPEAT_MODE preference.
	 */
	private void setRepeatMode(Playlist.PlaylistRepeatMode mode, String toastString)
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
// remember the mode
		SharedPreferences prefs = getSharedPreferences("com.garvotia.bluejaybirdsoundsmp3.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((toastString != null) && (toastString.length() > 0))
		{
			showToast(toastString);
		}
	}

	/**
	 * Makes index current locally, then asks the service to play it from this activity's playlist.
	 */
	private void playAt(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		// The adapter supplies the item; without one, nothing is sent to the service.
		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
		{
			item = (AudioItem)adapter.getItem(index);
		}
		// Without an item or a service only the local index changes.
		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0; // start from beginning
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Nulling the cached title view makes setupSeekBar rewrite the title from the service.
			trackTitleView = null;
			// If not yet bound, the same play intent binds, and onServiceConnected sets up the
			// bar; otherwise the bar is refreshed now.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				setupSeekBar();
			}
		}
	}

	/**
	 * Rebuilds the seek bar and time labels from the service. The bar is enabled only when the
	 * service is playing this activity's playlist.
	 */
	private void setupSeekBar()
	{
		// Looked up anew on every call, since onStop nulls the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && (isPlayingPlaylist()))
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is written only when the cached view was reset, so text set by
					// broadcasts is not overwritten on every call.
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					// -1 means the position is unknown, and the bar and label show zero; duration
					// uses the same -1 convention below.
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
					// Starts the one-second polling loop; progressRunnable reschedules itself
					// while playback continues.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				// Attached only when the bar is enabled. Only user drags seek, and they seek only
				// while the service still plays this playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Programmatic setProgress calls arrive with fromUser false and are
						// ignored.
						if ((fromUser) && (audioService != null))
						{
							if (isPlayingPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				// Syncs play and pause visibility with the service's current state.
				updatePlayButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Pause is shown and play hidden only when the service is playing this playlist; in every
	 * other case the opposite. Playback of another screen's list therefore leaves play visible
	 * here.
	 */
	private void updatePlayButtons(boolean isPlaying)
	{
		if ((isPlaying) && (isPlayingPlaylist()))
		{
			if (playButton == null)
			{
				playButton = (ImageButton)findViewById(R.id.play);
			}
			if (playButton != null)
			{
				playButton.setVisibility(View.GONE);
			}
			if (pauseButton == null)
			{
				pauseButton = (ImageButton)findViewById(R.id.pause);
			}
			if (pauseButton != null)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (playButton == null)
			{
				playButton = (ImageButton)findViewById(R.id.play);
			}
			if (playButton != null)
			{
				playButton.setVisibility(View.VISIBLE);
			}
			if (pauseButton == null)
			{
				pauseButton = (ImageButton)findViewById(R.id.pause);
			}
			if (pauseButton != null)
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Polls the position once a second and reschedules only while the service is playing, so
	 * pausing ends the loop; the Playing broadcast restarts it through setupSeekBar.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentPosition = audioService.getPosition();
					// A -1 position is written to the bar as is, while the label shows "0:00".
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Resolves accentColor and inactiveColor, then tints the transport controls.
	 */
	private void applyColors(int primaryTextColor)
	{
		// -1 derives the accent from the toolbar theme's text colour. A theme id of 0 means the
		// attribute did not resolve, and accentColor keeps its previous value.
		if (primaryTextColor == -1)
		{
			int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
			}
		}
		else
		{
			accentColor = primaryTextColor;
		}
		// inactiveColor starts equal to accentColor and becomes the theme's secondary text colour
		// when the theme resolves, with accentColor as that call's fallback.
		inactiveColor = accentColor;

		int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), accentColor);
		}

		// Play, pause, title, both time labels, prev and next use accentColor.
		ImageView controlsPlay = (ImageView)findViewById(R.id.play);
		if (controlsPlay != null)
		{
			controlsPlay.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView controlsPause = (ImageView)findViewById(R.id.pause);
		if (controlsPause != null)
		{
			controlsPause.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView titleTrack = (TextView)findViewById(R.id.track_title);
		if (titleTrack != null)
		{
			titleTrack.setTextColor(accentColor);
		}
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(accentColor);
		}
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start in inactiveColor; updateShuffleIcon and updateRepeatIcon retint
		// them by mode.
		ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(accentColor);
		}
	}

	/**
	 * statusText is recorded even when the view is missing, so saved state still carries the text.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Both time setters find their view lazily and do nothing if the layout lacks it.
	 */
	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	/**
	 * Maps a RingtoneManager type to its label for error toasts; setAs passes only the three types
	 * handled here.
	 */
	private String getTypeName(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			// Any other value throws IllegalArgumentException.
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * False without a cache service or with a null or empty uri; otherwise true when the file at
	 * the cache service's path for that uri exists.
	 */
	private boolean cachedFileExists(String uri)
	{
		return (cacheService != null) && (uri != null) && (uri.length() > 0) &&
			(new File(cacheService.getFilePath(uri)).exists());
	}

	/**
	 * Runs a background pass over the playlist that reconciles cache records with files and with
	 * the service's playback state. It returns whether any record changed, and onPostExecute
	 * redraws the list in that case.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Dereferenced without a null check in both callbacks, so it must be set before execute.
		 */
		Audio140783 activity;

		@Override
		protected Object doInBackground(Object[] objects)
		{
			// Set whenever any cache record is changed, so the list is redrawn only when needed.
			boolean playlistUpdated = false;
			if ((activity.playlist != null) && (activity.cacheService != null))
			{
				// keepPlayed is the cache-enabled setting, and it decides whether cached files
				// keep their inCache flag.
				boolean keepPlayed = AudioCacheSettings.isCacheEnabled();
				boolean autoDownload = AudioCacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					// The service's current item counts only when it is playing this list;
					// otherwise a placeholder empty item is compared instead.
					boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = null;
					if (samePlaylist)
					{
						currentItem = activity.audioService.getCurrentItem();
					}
					else
					{
						currentItem = AudioItem.empty();
					}
					int pos = 0;
					int count = activity.playlist.size();
					// Checks isCancelled on each step so onStop's cancel ends the pass early.
					while ((pos < count) && (!isCancelled()))
					{
						AudioItem item = activity.playlist.getItem(pos);
						if (item != null)
						{
							String uri = item.uri;
							boolean itemIsCurrent = item.isSameAs(currentItem);
							// Items without a cache record skip the cleanup but can still get a
							// state below.
							if (activity.cacheService.containsItem(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// inCache is cleared when caching is off or the file is gone. For
								// example, with keepPlayed true and the file present the flag
								// stays; with keepPlayed false it is cleared.
								if ((cacheItem.inCache) && (!(keepPlayed && activity.cachedFileExists(uri))))
								{
									activity.cacheService.setInCache(uri, false);
									playlistUpdated = true;
								}
								CacheItem.CacheItemState status = cacheItem.state;
								// QUEUED items are requeued only when auto download is on and the
								// item is downloadable and not a live stream.
								if ((autoDownload) && (status == CacheItem.CacheItemState.QUEUED))
								{
// re-queue download if allowed
									if ((item.isDownloadable()) && (!item.source.isLiveStream()))
									{
										activity.cacheService.download(item.uri, false, false);
									}
								}
								else if ((status == CacheItem.CacheItemState.PLAYING) || (status == CacheItem.CacheItemState.STREAMING))
								{
// clear a playing status left on an item that is not the current track
									if ((!samePlaylist) || (!itemIsCurrent))
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheItemState.STOPPED);
										playlistUpdated = true;
									}
								}
							}
							// The current track's record follows the service: STREAMING or PLAYING
							// while it plays, PAUSED when paused. A stopped service leaves the
							// record as it is.
							if ((samePlaylist) && (itemIsCurrent))
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheItemState.STREAMING);
										playlistUpdated = true;
									}
									else
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheItemState.PLAYING);
										playlistUpdated = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheItemState.PAUSED);
									playlistUpdated = true;
								}
							}
						}
						pos++;
					}
				}
				else
				{
					// Without a service only the inCache cleanup runs.
					int pos = 0;
					int count = activity.playlist.size();
					while ((pos < count) && (!isCancelled()))
					{
						AudioItem item = activity.playlist.getItem(pos);
						if (item != null)
						{
							String uri = item.uri;
							if ((activity.cacheService.containsItem(uri)) &&
								(activity.cacheService.getItem(uri).inCache) &&
								(!(keepPlayed && activity.cachedFileExists(uri))))
							{
								activity.cacheService.setInCache(uri, false);
								playlistUpdated = true;
							}
						}
						pos++;
					}
				}
			}
			// Boxed so AsyncTask can hand it to onPostExecute.
			return new Boolean(playlistUpdated);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean playlistUpdated = (Boolean)result;
			// Nothing is redrawn after a cancel or when no record changed.
			if ((!isCancelled()) && (playlistUpdated) && (activity.playlistView != null))
			{
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	/**
	 * A tap plays the tapped row; negative positions such as RecyclerView.NO_POSITION (-1) are
	 * ignored.
	 */
	@Override
	public void onItemClick(final int position)
	{
		if (position >= 0)
		{
			playAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Asks the manager to write the playlist to Audio140783_playlist.json; completion arrives as
	 * PLAYLIST_SAVED.
	 */
	private void savePlaylistFile()
	{
		Intent intent = new Intent("com.garvotia.bluejaybirdsoundsmp3.Audio140783.PlaylistManager.action.SAVE", null,
			this, Audio140783_PlaylistManager.class);
		intent.putExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.FILENAME", "Audio140783_playlist.json");
		// The list travels through the manager's static slot, not the intent, so it is set before
		// the service is started.
		Audio140783_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Reads the saved playlist file. maxAgeMillis goes in the intent, and the result comes back as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.garvotia.bluejaybirdsoundsmp3.Audio140783.PlaylistManager.action.LOAD", null,
			this, Audio140783_PlaylistManager.class);
		intent.putExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.FILENAME", "Audio140783_playlist.json");
		intent.putExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Mirrors service broadcasts into the controls, but only while the service is playing this
	 * activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts about another screen's playlist leave this UI unchanged.
			if (isPlayingPlaylist())
			{
				if ("com.garvotia.bluejaybirdsoundsmp3.broadcast.STATE_CHANGED".equals(action))
				{
					String state = intent.getStringExtra("com.garvotia.bluejaybirdsoundsmp3.extra.STATE");
					intent.getIntExtra("com.garvotia.bluejaybirdsoundsmp3.extra.PLAYER_TYPE", 0);
					// valueOf throws for a null or unknown state name.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					switch (playbackState)
					{
						// Resets the bar and time, shows play, stops the blink and forces the
						// label visible in case it was left hidden, then blanks any title other
						// than the no_track placeholder.
						case Stopped:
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
							updatePlayButtons(false);

							// stop the blink
							if ((blinkTimer != null) && (currentTimeView != null))
							{
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// A title equal to no_track is left in place.
							if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
							{
								setTrackTitle("");
							}
							break;
						}
						// Shows the service's now-playing text and the pause button, with the bar
						// at zero until playing starts.
						case Preparing:
							if (audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayButtons(true);

							// stop the blink
							if ((blinkTimer != null) && (currentTimeView != null))
							{
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						// setupSeekBar reads duration and position and restarts the one-second
						// polling loop.
						case Playing:
							setupSeekBar();
							updatePlayButtons(true);
							// stop the blink
							if ((blinkTimer != null) && (currentTimeView != null))
							{
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						// Paused shows play and starts blinking the current-time label.
						case Paused:
							updatePlayButtons(false);

							// blink the text
							if (blinkTimer != null)
							{
								blinkTimer.start();
							}
							break;
					}
					// Each state change redraws the rows so per-row state follows the service.
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.garvotia.bluejaybirdsoundsmp3.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// Updates the bar and the label straight from the broadcast position,
						// defaulting to 0.
						int position = intent.getIntExtra("com.garvotia.bluejaybirdsoundsmp3.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				}
				else if ("com.garvotia.bluejaybirdsoundsmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					// Null or empty text becomes the no_track placeholder.
					String nowPlaying = intent.getStringExtra("com.garvotia.bluejaybirdsoundsmp3.extra.NOW_PLAYING_TEXT");
					if ((nowPlaying == null) || (nowPlaying.length() == 0))
					{
						nowPlaying = getString(R.string.no_track);
					}
					else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
					{
						// While stopped with a real title showing, the incoming text is replaced
						// by an empty string, which blanks the title as the Stopped case does.
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
						{
// keep the status text while stopped
							nowPlaying = "";
						}
					}
					setTrackTitle(nowPlaying);
				}
				else if ("com.garvotia.bluejaybirdsoundsmp3.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.garvotia.bluejaybirdsoundsmp3.broadcast.ERROR".equals(action))
				{
					// An error message replaces the title text.
					String message = intent.getStringExtra("com.garvotia.bluejaybirdsoundsmp3.extra.ERROR_MESSAGE");
					if (message != null)
					{
						setTrackTitle(message);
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

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.garvotia.bluejaybirdsoundsmp3.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.garvotia.bluejaybirdsoundsmp3.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Callable from fetch callbacks: it clears the fetch state at once and does the dialog work in
	 * a runnable posted to the UI-thread handler.
	 */
	void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo loadedData)
	{
		// Clearing these first lets a new fetch start while the posted work is pending.
		trackInfoTask = null;
		gettingTrackInfo = null;
		// The posted work swaps the progress dialog for the info dialog.
		if (handler != null)
		{
			handler.post(
				new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_MENU_TRACK_INFO_LOAD);

						// ShoutcastInfo.empty() is compared by identity, so only that exact instance
						// counts as no data
						if ((loadedData == null) || (loadedData == ShoutcastInfo.empty()))
						{
							trackTitle = audioItem.title;
							trackShoutcast = "";
						}
						else
						{
							String separator = System.getProperty("line.separator");
							// The song line is appended only when non-empty. For example, title
							// "Radio" and song "X" give "Radio", two line separators, then "X".
							if (loadedData.getSongTitle().length() > 0)
							{
								trackTitle = audioItem.title + separator + separator + loadedData.getSongTitle();
							}
							else
							{
								trackTitle = audioItem.title;
							}
							// Five lines joined by the line separator: online or offline status,
							// current and unique listeners, peak, max, and bitrate.
							trackShoutcast = (loadedData.online != 0
								? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline)) + separator +
								getString(
									R.string.metadata_current_listeners,
									loadedData.currentListeners,
									loadedData.uniqueListeners) + separator +
								getString(R.string.metadata_peak_listeners, loadedData.peakListeners) + separator +
								getString(R.string.metadata_max_listeners, loadedData.maxListeners) + separator +
								getString(R.string.metadata_bitrate, loadedData.bitrate);
						}
						// Artist, album and year are blanked, so onPrepareDialog hides those
						// sections for this dialog.
						trackArtist = "";
						trackAlbum = "";
						trackYear = "";
						trackDescription = audioItem.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						// Shows the dialog scrolled to the top; onPrepareDialog then fills it from
						// the fields set here.
						showDialog(DIALOG_MENU_TRACK_INFO);
						isNewStreamUri(audioItem.uri);
					}
				});
		}
	}

	/**
	 * Created in onCreateDialog and read by onPrepareDialog and onSaveInstanceState; null until
	 * the info dialog is first built.
	 */
	private View trackInfoView;

	/**
	 * true for any non-null string that differs from lastBadStreamUri; null always gives false
	 */
	private boolean isNewStreamUri(String uri)
	{
		return ((uri != null) && (!uri.equals(lastBadStreamUri)));
	}

	/**
	 * called by Audio140783_TrackDetailsCallback and Audio140783_TrackInfoFallbackTask: ends the
	 * track info fetch
	 */
	void clearTrackInfo()
	{
		trackInfoTask = null;
		gettingTrackInfo = null;
	}

	/**
	 * called by Audio140783_TrackDetailsCallback and Audio140783_TrackInfoFallbackTask: fills the
	 * open track info dialog from the fields
	 */
	void updateTrackInfoViews()
	{
		onPrepareDialog(DIALOG_MENU_TRACK_INFO, null);
	}

	/**
	 * called by Audio140783_TrackDetailsCallback and Audio140783_TrackInfoFallbackTask: starts the
	 * track info dialog scrolled to the top
	 */
	void resetTrackInfoState()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Builds the two dialogs used by showDialog; other ids go to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result;
		switch (id)
		{
			case DIALOG_MENU_TRACK_INFO:
				// Inflated here and kept in trackInfoView so onPrepareDialog can fill it each time
				// the dialog is shown.
				trackInfoView =
					LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				result = new AlertDialog.Builder(this).setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Both OK and cancel clear the flag, so a later rotation does not
							// reopen the dialog.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			// An indeterminate spinner shown while track details load.
			case DIALOG_MENU_TRACK_INFO_LOAD:
				ProgressDialog progressDialog = new ProgressDialog(this);
				{
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// Back-cancelling stops the fetch. removeDialog discards the dialog,
							// so the next showDialog recreates it through onCreateDialog.
							if (trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								gettingTrackInfo = null;
								removeDialog(DIALOG_MENU_TRACK_INFO_LOAD);
							}
						}
					});
				}
				result = progressDialog;
				break;
			default:
				result = super.onCreateDialog(id);
				break;
		}
		return result;
	}

	private void expandPlaylist()
	{
// start refresh of playlist
		Intent intent = new Intent("com.garvotia.bluejaybirdsoundsmp3.Audio140783.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio140783_PlaylistManager.class);
		// Builds an empty shell playlist with the same id and modes as onCreate; the manager
		// receives it through its static slot.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio140783/playlist_602672_417767_140783";
		expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();
		// Set before the service starts, since the manager reads it from there.
		Audio140783_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio140783_track_files);
		intent.putExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio140783_track_titles);
		intent.putExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio140783_track_descriptions);
		intent.putExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio140783_track_types);
		intent.putExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.FILENAME", "Audio140783_playlist.json");
		// The manager saves the result after expanding and reports PLAYLIST_EXPANDED, or ERROR
		// with status ERROR_EXPANDING.
		intent.putExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
// change status of refresh menu item
		startRefresh();
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise it records the
	 * request for onCreateOptionsMenu to apply.
	 */
	private void startRefresh()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			refreshSpinning = false;
		}
		else
		{
			refreshSpinning = true;
		}
	}

	/**
	 * Collapses the action view if there is one and always clears the pending request.
	 */
	private void stopRefresh()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshSpinning = false;
	}

	// align the newly loaded playlist with the service's current track and hand it to the service
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Both receivers replace playlist with newPlaylist before calling this, so the comparisons
		// against playlist below see the new list.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist aPlaylist = audioService.getPlaylist();
			// A service without a playlist simply gets the new one.
			if (aPlaylist != null)
			{
				Playlist.getComparator();
				// When the service's list already equals playlist, the index search is skipped and
				// only the player state is copied.
				if (!aPlaylist.equalsPlaylist(playlist))
				{
					// A service playing an unrelated list is left untouched.
					if (!aPlaylist.matches(newPlaylist))
					{
						return;
					}
					// Starts from the service list's current index. If that slot is empty or holds
					// a different item than the service's current item, the item is searched in
					// the new list, first by item and then by uri.
					int index = aPlaylist.currentIndex();
					if ((index == -1) || (!AudioItem.areSame(aPlaylist.getItem(index), audioService.getCurrentItem())))
					{
						AudioItem aItem = audioService.getCurrentItem();
						if (aItem != null)
						{
							index = newPlaylist.indexOf(aItem);
							if (index == -1)
							{
								index = newPlaylist.indexOf(aItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// For example, the service at index 3 with its own item there puts newPlaylist
					// at index 3; an invalid index leaves newPlaylist's index as it was.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state so rows show the right status.
				newPlaylist.playerState = audioService.getState();
			}
			// The service gets the new list with its start index reset.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Handles the manager's results: load, expand, save and error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.garvotia.bluejaybirdsoundsmp3.Audio140783.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Evaluated before playlist is replaced. It is false with no service or when the
				// service holds a different list, which also keeps the later setPlaylist call from
				// reaching a null service.
				boolean playlistChanged = true;
				if ((audioService == null) ||
					((audioService.getPlaylist() != null) && (!audioService.getPlaylist().matches(playlist))))
				{
					playlistChanged = false;
				}
// take the playlist loaded by the playlist manager
				Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedList = Audio140783_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null)
				{
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Aligns the new list with the service's current track before the adapter
					// shows it.
					syncServicePlaylist(playlist);
					updateAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The adopted list is written back through the manager.
					savePlaylistFile();
					if (playlistChanged)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					setupSeekBar();
					// A paused service restarts the blinking label.
					if ((audioService != null) &&
						(isPlayingPlaylist()) &&
						(audioService.getState() == AudioService.PlaybackState.Paused))
					{
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.garvotia.bluejaybirdsoundsmp3.Audio140783.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
// start expansion immediately if copy does not exist
				expandPlaylist();
			}
			else if ("com.garvotia.bluejaybirdsoundsmp3.Audio140783.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same adoption as PLAYLIST_LOADED, minus the save step, which the manager already
				// performs after expanding.
				boolean playlistChanged = true;
				if ((audioService == null) ||
					((audioService.getPlaylist() != null) && (!audioService.getPlaylist().matches(playlist))))
				{
					playlistChanged = false;
				}
// take the playlist expanded by the playlist manager
				Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedList = Audio140783_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null)
				{
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (playlistChanged)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner stops even when no list was delivered.
				stopRefresh();
			}
			else if ("com.garvotia.bluejaybirdsoundsmp3.Audio140783.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.garvotia.bluejaybirdsoundsmp3.Audio140783.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusValue = intent.getStringExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.STATUS");
				if (statusValue != null)
				{
					// valueOf throws for an unknown status name; only ERROR_EXPANDING changes
					// anything here, by stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefresh();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Attaches or refreshes the adapter, restores the scroll position and runs a pending play.
	 */
	private void updateAdapter()
	{
		if (playlistView != null)
		{
			// The adapter is created once; later calls only swap its playlist.
			if (playlistView.getAdapter() == null)
			{
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio140783);
				playlistView.setAdapter(adapter);
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			// "listIndex" is written by saveListState into this activity's own preferences file,
			// not the shared modes file.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				int number = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(number);
				}
			}

			// A pending play starts the first track only when the service is stopped, or paused on
			// a different playlist.
			if ((pendingPlay) && (playlist != null) && (audioService != null))
			{
				boolean isSame = playlist.matches(audioService.getPlaylist());
				if ((audioService.isStopped()) ||
					((audioService.isPaused()) && (!isSame)))
				{
					playAt(0);
				}
				pendingPlay = false;
			}
		}
	}

	/**
	 * The stored name is read first, with OFF as the default.
	 */
	private Playlist.PlaylistRepeatMode getRepeatMode()
	{
		Playlist.PlaylistRepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.garvotia.bluejaybirdsoundsmp3.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			String mode = prefs.getString(
				"REPEAT_MODE", Playlist.PlaylistRepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException if the stored name matches no mode.
			repeatMode = Playlist.PlaylistRepeatMode.valueOf(mode);
		}
		// The playlist, then service, then OFF chain applies only when no mode was read from
		// preferences.
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.PlaylistRepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup order as getRepeatMode, with SEQUENTIAL as the default and final fallback.
	 */
	private Playlist.PlaylistShuffleMode getShuffleMode()
	{
		Playlist.PlaylistShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.garvotia.bluejaybirdsoundsmp3.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			String mode = prefs.getString(
				"PLAYLIST_MODE", Playlist.PlaylistShuffleMode.SEQUENTIAL.name());
// valueOf throws on an unknown name
			shuffleMode = Playlist.PlaylistShuffleMode.valueOf(mode);
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the scroll anchor and the playlist's player state and current index.
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
			// NO_POSITION occurs when no row is fully visible, for example with an empty list, and
			// is stored as 0.
			int itemNumber = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (itemNumber == RecyclerView.NO_POSITION)
			{
// not found, store the top position
				itemNumber = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor edits = prefs.edit();
				if (edits != null)
				{
					edits.putInt("listIndex", itemNumber);
					if (playlist != null)
					{
						// The player state is stored by enum name and the current index as an int.
						edits.putString("playerState", playlist.playerState.name());
						edits.putInt("currentTrack", playlist.currentIndex());
					}
					edits.commit();
				}
			}
		}
	}

	/**
	 * The item id carries the row index and the group id the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result = true;
		int index = item.getItemId();
		// -1 marks an item not created by onCreateContextMenu, so the base class handles it.
		if (index == -1)
		{
			result = super.onContextItemSelected(item);
		}
		else
		{
			switch (item.getGroupId())
			{
				// Ringtone, notification and alarm share one path: the write-settings grant is
				// checked first (needed from API 23), then storage permission, each stage carrying
				// its own request code as the pending action.
				case CONTEXT_RINGTONE:
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
						{
							setAsWithPermission(PERMISSIONS_REQUEST_AUDIO_STORAGE, index);
						}
						else
						{
							requestWriteSettings(PERMISSIONS_REQUEST_AUDIO_STORAGE, index);
						}
					}
					break;
				case CONTEXT_NOTIFICATION:
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							setAsWithPermission(PERMISSIONS_REQUEST_AUDIO_PLAYER_STORAGE, index);
						}
						else
						{
							requestWriteSettings(PERMISSIONS_REQUEST_AUDIO_PLAYER_STORAGE, index);
						}
					}
					break;
				case CONTEXT_ALARM:
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							setAsWithPermission(PERMISSIONS_REQUEST_AUDIO_MEDIA_PLAYER_STORAGE, index);
						}
						else
						{
							requestWriteSettings(PERMISSIONS_REQUEST_AUDIO_MEDIA_PLAYER_STORAGE, index);
						}
					}
					break;
				// Builds a share message for the long-pressed row, falling back to the app name
				// when the text is empty.
				case CONTEXT_SHARE:
				{
					if (shareEnabled)
					{
						Intent shareIntent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null)
							{
								String message = getListeningText(audioItem);
								if (message.length() == 0)
								{
									message = getString(R.string.listening_to, AppInfo.getAppName(this, appInfoId));
								}
								shareIntent = new Intent();
								shareIntent.setAction(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, message);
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
						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					break;
				}
				// Showing the progress dialog triggers onPrepareDialog, which is where the fetch
				// for gettingTrackInfo starts.
				case CONTEXT_GET_TRACK_INFO:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							audioItem.source.isLiveStream();
							gettingTrackInfo = audioItem;
							showDialog(DIALOG_MENU_TRACK_INFO_LOAD);
						}
					}
					break;
				}
				// This case and the next differ only in the last download argument and the
				// AUTOPLAY extra: true here, false there. Without a bound cache service the
				// request goes as an intent instead.
				case CONTEXT_PLAYLIST_AUDIO:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if ((audioItem != null) &&
							(audioItem.isDownloadable()) &&
							(!audioItem.source.isLiveStream()))
						{
							if (cacheService != null)
							{
								cacheService.download(audioItem.uri, false, true);
							}
							else
							{
								Intent requestIntent = new Intent("com.garvotia.bluejaybirdsoundsmp3.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								requestIntent.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.FROM_URI", audioItem.uri);
								requestIntent.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.AUTOPLAY", true);
								startService(requestIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				}
				case CONTEXT_PLAYLIST_VIDEO:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if ((audioItem != null) &&
							(audioItem.isDownloadable()) &&
							(!audioItem.source.isLiveStream()))
						{
							if (cacheService != null)
							{
								cacheService.download(audioItem.uri, false, false);
							}
							else
							{
								Intent requestIntent = new Intent("com.garvotia.bluejaybirdsoundsmp3.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								requestIntent.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.FROM_URI", audioItem.uri);
								requestIntent.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.AUTOPLAY", false);
								startService(requestIntent);
							}
						}
					}
					break;
				}
				// Cancelling a download needs the bound cache service; there is no intent
				// fallback.
				case CONTEXT_PLAYLIST_CANCEL:
					if ((playlist != null) && (cacheService != null))
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				// Deleting is done directly when bound, otherwise through a DELETE intent to the
				// cache service.
				case CONTEXT_DELETE_DOWNLOAD:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteItem(audioItem.uri);
							}
							else
							{
								Intent requestIntent = new Intent("com.garvotia.bluejaybirdsoundsmp3.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
								requestIntent.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.FROM_URI", audioItem.uri);
								startService(requestIntent);
							}
						}
					}
					break;
				// This entry and the next both play the row through playAt.
				case CONTEXT_PLAY:
					playAt(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case CONTEXT_SET_PLAYED_TO_CURRENT:
				{
					playAt(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case CONTEXT_SET_PAUSED_TO_CURRENT:
				{
					// pause and stop act only when the service has this playlist and isCurrentTrack
					// accepts the index
					if ((audioService != null) &&
						(playlist != null) &&
						(playlist.matches(audioService.getPlaylist())) &&
						(playlist.isCurrentTrack(index)))
					{
						// Resetting startIndex and turning autoplay off keeps the pause from
						// chaining into another track.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				}
				case CONTEXT_SET_STOPPED_TO_CURRENT:
				{
					if ((audioService != null) &&
						(playlist != null) &&
						(playlist.matches(audioService.getPlaylist())) &&
						(playlist.isCurrentTrack(index)))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				}
				// For the current track of this playlist the service also seeks to 0. Any other
				// row only has its stored progress reset, which needs the cache service.
				case CONTEXT_RESET_PROGRESS:
				{
					if ((audioService != null) && (playlist != null))
					{
						boolean dataChanged = false;
						if ((playlist.matches(audioService.getPlaylist())) &&
							(playlist.isCurrentTrack(index)))
						{
// only set position of current item to zero
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getUri(index), 0);
							}
							dataChanged = true;
						}
						else if (cacheService != null)
						{
							// The list is redrawn only when progress was actually reset.
							cacheService.setProgress(playlist.getUri(index), 0);
							dataChanged = true;
						}
						if (dataChanged)
						{
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				default:
					result = super.onContextItemSelected(item);
					break;
			}
		}

		return result;
	}

	/**
	 * Builds the long-press menu for a valid row. Each entry uses its action as group id and the
	 * row position as item id.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		if ((playlist != null) && (playlist.isValidIndex(position)))
		{
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				// Track info is offered only when the row has an item.
				menu.add(CONTEXT_GET_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a device with a phone radio.
			if ((ringtoneEnabled) && (hasTelephony()))
			{
				menu.add(CONTEXT_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(CONTEXT_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(CONTEXT_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Assumes telephony when no TelephonyManager is available. Otherwise only PHONE_TYPE_NONE, as
	 * on Wi-Fi-only devices, gives false.
	 */
	private boolean hasTelephony()
	{
		boolean result = true;
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony != null)
		{
			int type = telephony.getPhoneType();
			result = type != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
	}

	/**
	 * builds e.g. "Song (Artist, Album, 2000)", "Song (Album)" or "Song"; with no title the uri
	 * alone is used, and isUrlVisible appends the uri after a space; the result is wrapped in the
	 * listening_to string, even for a null item
	 */
	final private String getListeningText(AudioItem audioItem) {
		String message = "";
		String title = "";
		if (audioItem != null) {
			title = audioItem.title;
			if ((title == null) || (title.length() == 0)) {
				if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
					message = audioItem.uri;
				} else {
					message = "";
				}
			} else {
				boolean hasArtistTag = false;
				boolean hasAlbumTag = false;
				String artistTag = audioItem.artist;
				String albumTag = audioItem.album;
				String yearTag = audioItem.year;
				if ((artistTag != null) && (artistTag.length() > 0)) {
					hasArtistTag = true;
				}
				if ((albumTag != null) && (albumTag.length() > 0)) {
					hasAlbumTag = true;
				}
				boolean hasYearTag = false;
				if ((yearTag != null) && (yearTag.length() > 0)) {
					hasYearTag = true;
				}
				if (hasArtistTag || hasAlbumTag || hasYearTag) {
					message = title + " (";
					if (hasArtistTag) {
						message = message + artistTag;
						if (hasAlbumTag) {
							message = message + ", " + albumTag;
						}
						if (hasYearTag) {
							message = message + ", " + yearTag;
						}
					} else if (hasAlbumTag) {
						message = message + albumTag;
						if (hasYearTag) {
							message = message + ", " + yearTag;
						}
					} else if (hasYearTag) {
						message = message + yearTag;
					}
					message = message + ")";
				}
				else {
					message = title;
				}
				// Reached only for titled items; an untitled item already shows its uri as the
				// whole text.
				if (audioItem.isUrlVisible()) {
					if (message.length() > 0) {
						message = message + " ";
					}
					message = message + audioItem.uri;
				}
			}
		}
		message = getString(R.string.listening_to, message);
		return message;
	}

	/**
	 * Below API 23 (M) no runtime grant exists, so writing settings counts as allowed; from M on,
	 * Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings()
	{
		boolean result = false;
 		int sdk = Build.VERSION.SDK_INT;
 		if (sdk < Build.VERSION_CODES.M)
 		{
			result = true;
		}
		else
		{
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Remembers the request, then offers to open the system write-settings screen for this
	 * package.
	 */
	private void requestWriteSettings(final int requestCode, final int index)
	{
		pendingAction = requestCode;
		pendingIndex = index;
		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// The same listener serves OK and Cancel, so the button id decides. Cancel
					// clears the pending request.
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent settingsIntent = new Intent();
							// ACTION_MANAGE_WRITE_SETTINGS opens the per-app toggle; the return
							// arrives in onActivityResult with REQUEST_WRITE_SETTINGS.
							settingsIntent.setAction(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							settingsIntent.setData(
								Uri.parse("package:com.garvotia.bluejaybirdsoundsmp3"));
							startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
							break;
						default:
							pendingAction = -1;
							pendingIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingAction = -1;
					pendingIndex = -1;
				}
			});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_WRITE_SETTINGS:
				boolean canWriteSettings = canWriteSettings();
				if (canWriteSettings)
				{
					// With the grant present, the stored request continues to the
					// storage-permission step.
					if ((pendingAction != -1) && (pendingIndex != -1))
					{
						setAsWithPermission(pendingAction, pendingIndex);
					}
				}
				else
				{
					pendingAction = -1;
					pendingIndex = -1;
				}
				break;
		}
		// The base class still sees every result.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * each request code maps to its sound type, and the pending action is cleared whatever the
	 * outcome
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case PERMISSIONS_REQUEST_AUDIO_STORAGE:
			{
				// A single permission is requested, so only the first result is checked.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAs(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSIONS_REQUEST_AUDIO_PLAYER_STORAGE:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAs(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSIONS_REQUEST_AUDIO_MEDIA_PLAYER_STORAGE:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAs(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingAction = -1;
		pendingIndex = -1;
	}

	/**
	 * Stores the request again because the rationale dialog and onRequestPermissionsResult read it
	 * later, then either asks for storage permission or sets the sound at once.
	 */
	private void setAsWithPermission(int requestCode, int index)
	{
		pendingAction = requestCode;
		pendingIndex = index;
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the platform asks for a rationale, an explanation is shown before the system
			// prompt; otherwise the system prompt opens directly.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio140783.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingAction);
									break;
								default:
									pendingAction = -1;
									pendingIndex = -1;
									break;
							}
						}
					}, new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingAction = -1;
							pendingIndex = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		}
		else
		{
			// Already granted: the request code maps straight to its sound type, and the pending
			// request is cleared.
			switch (requestCode)
			{
				case PERMISSIONS_REQUEST_AUDIO_STORAGE:
					setAs(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSIONS_REQUEST_AUDIO_PLAYER_STORAGE:
					setAs(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSIONS_REQUEST_AUDIO_MEDIA_PLAYER_STORAGE:
					setAs(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingAction = -1;
			pendingIndex = -1;
		}
	}

	private void showPermissionDialog(
		String msg,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		// OK and Cancel share the listener; a back-press goes to cancelListener instead.
		new AlertDialog.Builder(this)
			.setMessage(msg)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Checks external storage, playlist, a valid index, not a live stream, and telephony for
	 * ringtones, then hands the item, folder and type to SetRingtoneService. Each failed check
	 * shows its own toast.
	 */
	private void setAs(int index, int type)
	{
		// Any other storage state than mounted stops the request with a toast naming the sound
		// type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(index))
				{
					item = playlist.getItem(index);
				}
				if (item != null)
				{
					if (item.source.isLiveStream())
					{
						Toast.makeText(this, getString(
							R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE))
					{
						// A ringtone needs a phone radio; notification and alarm sounds skip this
						// check.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// The outcome is broadcast back as RINGTONE_SET or ERROR to
						// SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.garvotia.bluejaybirdsoundsmp3.SetRingtoneService.AUDIO_ITEM", item);
						String audioFolder = playlist.folder;
						intent.putExtra("com.garvotia.bluejaybirdsoundsmp3.SetRingtoneService.AUDIO_FOLDER", audioFolder);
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
			Toast.makeText(this, getString(
				R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String msg)
	{
		if ((msg != null) && (msg.length() > 0))
		{
			// Created once with empty text; later calls only change the text.
			if (toast == null)
			{
// create with no text
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
// update text
				toast.setText(msg);
				// Showing the reused toast replaces its text in place instead of queueing a second
				// toast.
				toast.show();
			}
		}
	}
}
