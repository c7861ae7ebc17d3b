/*
 * Drives a screen that lists a playlist of audio tracks in a RecyclerView and controls playback
 * through a bound AudioService, which it starts with intents that carry a track index. Service
 * state reaches the screen through broadcasts handled by AudioServiceReceiver, and only while the
 * screen's playlist matches the service's playlist. A playlist that needs expanding is loaded,
 * expanded and saved by Audio140781_PlaylistManager, which takes and returns the playlist through
 * its static current playlist and reports back through PlaylistManagerReceiver; any other playlist
 * is built from resource arrays in onCreate. Shuffle and repeat modes are stored in shared
 * preferences and copied onto both the local and the service playlists. A per-track context menu
 * saves a track as a ringtone, notification or alarm sound after permission checks, shares it,
 * drives the audio cache, or opens a track info dialog that background tasks fill in.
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

/**
 * Audio file player.
 */
public class Audio140781 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
	
	/**
	 * {@link AudioCacheServiceReceiver} custom broadcast receiver.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(final Context context, final Intent intent) {}
		
	}
	
	/**
	 * {@link AudioServiceReceiver} custom broadcast receiver.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		/**
		 * Dispatches the service broadcasts registered in onStart by action: state changes update
		 * the buttons, the seek bar and the blink timer; position changes move the seek bar; text
		 * changes and errors rewrite the title line.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// Every broadcast is dropped unless the service is playing this screen's playlist, so
			// a service busy with another activity's playlist cannot overwrite this screen's
			// controls or title.
			if (!Audio140781.this.isPlayingPlaylist()) {
				return;
			}
			if ("com.garvotia.bluejaybirdsoundsmp3.broadcast.STATE_CHANGED".equals(action)) {
				final String stateText = intent.getStringExtra("com.garvotia.bluejaybirdsoundsmp3.extra.STATE");
				intent.getIntExtra("com.garvotia.bluejaybirdsoundsmp3.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold the exact name of a PlaybackState constant, because
				// Enum.valueOf throws for any other text.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
				switch (state) {
					// Paused shows the play button and starts the blink timer, which flashes the
					// current time until playback resumes or stops.
					case Paused:
						Audio140781.this.updatePlayPauseButtons(false);
						if (Audio140781.this.blinkTimer != null) {
							Audio140781.this.blinkTimer.start();
						}
						break;
					// Playing calls updateSeekBar to reread the duration and position and to
					// schedule progressRunnable, then stops the blink and forces the time visible,
					// because the blink may have stopped on an invisible tick.
					case Playing:
						Audio140781.this.updateSeekBar();
						Audio140781.this.updatePlayPauseButtons(true);
						if (Audio140781.this.blinkTimer != null && Audio140781.this.currentTimeView != null) {
							Audio140781.this.blinkTimer.stop();
							Audio140781.this.currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Preparing means a new track is loading: the title is taken from the service
					// and the position is reset to 0 and "0:00" before the first position update
					// arrives.
					case Preparing:
						if (Audio140781.this.audioService != null) {
							Audio140781.this.setTrackTitle(Audio140781.this.audioService.getNowPlayingText());
						}
						Audio140781.this.updatePlayPauseButtons(true);
						if (Audio140781.this.blinkTimer != null && Audio140781.this.currentTimeView != null) {
							Audio140781.this.blinkTimer.stop();
							Audio140781.this.currentTimeView.setVisibility(View.VISIBLE);
						}
						if (Audio140781.this.seekBar != null) {
							Audio140781.this.seekBar.setProgress(0);
						}
						Audio140781.this.setCurrentTimeText("0:00");
						break;
					// onStop clears the seekBar field, so it is looked up again here in case a
					// Stopped broadcast arrives before updateSeekBar has run.
					case Stopped:
						if (Audio140781.this.seekBar == null) {
							Audio140781.this.seekBar = (SeekBar) Audio140781.this.findViewById(R.id.seekbar);
						}
						if (Audio140781.this.seekBar != null) {
							Audio140781.this.seekBar.setProgress(0);
						}
						Audio140781.this.setCurrentTimeText("0:00");
						Audio140781.this.updatePlayPauseButtons(false);
						if (Audio140781.this.blinkTimer != null && Audio140781.this.currentTimeView != null) {
							Audio140781.this.blinkTimer.stop();
							Audio140781.this.currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is blanked on stop only when it does not already show the
						// no_track text; a screen showing that text keeps it instead of turning
						// empty.
						if (Audio140781.this.statusText != null) {
							final String noTrackText = Audio140781.this.getString(R.string.no_track);
							if (!Audio140781.this.statusText.equals(noTrackText)) {
								Audio140781.this.setTrackTitle("");
							}
						}
						break;
					default:
						break;
				}
				
				// Every state broadcast redraws all rows, so the playing or paused marker in the
				// list follows the service.
				final RecyclerView.Adapter adapter = Audio140781.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.garvotia.bluejaybirdsoundsmp3.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio140781.this.seekBar != null) {
					// The position extra uses the same units as the seek bar maximum, which
					// updateSeekBar sets from getDuration, and it is also formatted for the
					// current time label.
					final int seekPosition = intent.getIntExtra("com.garvotia.bluejaybirdsoundsmp3.extra.SEEK_POSITION", 0);
					Audio140781.this.seekBar.setProgress(seekPosition);
					Audio140781.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.garvotia.bluejaybirdsoundsmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Null or empty text becomes the no_track string. Non-empty text arriving while
				// the service is Stopped becomes blank, unless the title already shows no_track,
				// so a stopped player shows no stale track name.
				String newText = intent.getStringExtra("com.garvotia.bluejaybirdsoundsmp3.extra.NOW_PLAYING_TEXT");
				if (newText == null || newText.length() == 0) {
					newText = Audio140781.this.getString(R.string.no_track);
				}
				else if (Audio140781.this.audioService != null
						&& Audio140781.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (Audio140781.this.statusText != null
							&& !Audio140781.this.statusText.equals(Audio140781.this.getString(R.string.no_track))) {
						newText = "";
					}
				}
				Audio140781.this.setTrackTitle(newText);
			}
			else if ("com.garvotia.bluejaybirdsoundsmp3.broadcast.TRACK_CHANGED".equals(action)) {
				
			}
			else if ("com.garvotia.bluejaybirdsoundsmp3.broadcast.ERROR".equals(action)) {
				// An error message replaces the title line; a broadcast without a message leaves
				// the title unchanged.
				final String errorMessage = intent.getStringExtra("com.garvotia.bluejaybirdsoundsmp3.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Audio140781.this.setTrackTitle(errorMessage);
				}
			}
		}
		
	}
	
	/**
	 * {@link PlaylistManagerReceiver} custom broadcast receiver.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		/**
		 * Handles the results of the LOAD, EXPAND and SAVE requests that loadPlaylistFile,
		 * expandPlaylist and savePlaylistFile send to Audio140781_PlaylistManager; the playlist
		 * itself is read from the manager's static current playlist, not from the intent.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.garvotia.bluejaybirdsoundsmp3.Audio140781.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before this.playlist is replaced, so it compares the service's playlist
				// with the old local one; it is also true when the service holds no playlist yet,
				// and false when no service is bound.
				final boolean samePlaylist = Audio140781.this.audioService != null
						&& (Audio140781.this.audioService.getPlaylist() == null
						|| Audio140781.this.audioService.getPlaylist().matches(Audio140781.this.playlist));
				// Both modes are read from preferences before the swap and stamped onto the new
				// playlist, so a playlist read from the file cannot override the user's current
				// shuffle and repeat choice.
				final Playlist.PlaylistRepeatMode repeatMode = Audio140781.this.getRepeatMode();
				final Playlist.PlaylistShuffleMode shuffleMode = Audio140781.this.getShuffleMode();
				final Playlist newPlaylist = Audio140781_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					Audio140781.this.playlist = newPlaylist;
					Audio140781.this.playlist.repeatMode = repeatMode;
					Audio140781.this.playlist.shuffleMode = shuffleMode;
					// Hands the new playlist to the service while keeping the service's current
					// track selected in it, then refreshes the list and the mode icons.
					Audio140781.this.syncServicePlaylist(Audio140781.this.playlist);
					Audio140781.this.refreshTrackList();
					Audio140781.this.updateShuffleIcon(Audio140781.this.getShuffleMode());
					Audio140781.this.updateRepeatIcon(Audio140781.this.getRepeatMode());
					// Writing the playlist back right after loading stores it with the modes just
					// applied.
					Audio140781.this.savePlaylistFile();
					if (samePlaylist) {
						Audio140781.this.audioService.setPlaylist(Audio140781.this.playlist);
						Audio140781.this.audioService.startIndex = 0;
					}
					Audio140781.this.updateSeekBar();
					// A paused service playing this playlist needs the blink restarted, because
					// the new adapter and seek bar state start out steady.
					if (Audio140781.this.audioService != null && Audio140781.this.isPlayingPlaylist()
							&& Audio140781.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						if (Audio140781.this.blinkTimer != null) {
							Audio140781.this.blinkTimer.start();
						}
					}
				}
			}
			else if ("com.garvotia.bluejaybirdsoundsmp3.Audio140781.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the manager reports that nothing was loaded, the playlist is built again by
				// expanding it, which sends a new EXPAND request.
				Audio140781.this.expandPlaylist();
			}
			else if ("com.garvotia.bluejaybirdsoundsmp3.Audio140781.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED except the save, because expandPlaylist already
				// asks the manager to save after expanding.
				final boolean samePlaylist = Audio140781.this.audioService != null
						&& (Audio140781.this.audioService.getPlaylist() == null
						|| Audio140781.this.audioService.getPlaylist().matches(Audio140781.this.playlist));
				final Playlist.PlaylistRepeatMode repeatMode = Audio140781.this.getRepeatMode();
				final Playlist.PlaylistShuffleMode shuffleMode = Audio140781.this.getShuffleMode();
				final Playlist newPlaylist = Audio140781_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					Audio140781.this.playlist = newPlaylist;
					Audio140781.this.playlist.repeatMode = repeatMode;
					Audio140781.this.playlist.shuffleMode = shuffleMode;
					Audio140781.this.syncServicePlaylist(Audio140781.this.playlist);
					Audio140781.this.refreshTrackList();
					Audio140781.this.updateShuffleIcon(Audio140781.this.getShuffleMode());
					Audio140781.this.updateRepeatIcon(Audio140781.this.getRepeatMode());
					if (samePlaylist) {
						Audio140781.this.audioService.setPlaylist(Audio140781.this.playlist);
						Audio140781.this.audioService.startIndex = 0;
					}
				}
				// The refresh progress is hidden even when the manager returned no playlist, so
				// the spinner cannot stay on after a failed expand.
				Audio140781.this.hideRefreshButton();
			}
			else if ("com.garvotia.bluejaybirdsoundsmp3.Audio140781.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			}
			else if ("com.garvotia.bluejaybirdsoundsmp3.Audio140781.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra is a PlaylistStatus constant name; only ERROR_EXPANDING changes
				// the screen, by hiding the refresh progress that expandPlaylist showed.
				final String statusCode = intent.getStringExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.STATUS");
				if (statusCode != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
					switch (status) {
						case ERROR_EXPANDING:
							Audio140781.this.hideRefreshButton();
							break;
						default:
							break;
					}
				}
			}
		}
		
	}
	
	/**
	 * {@link SetRingtoneReceiver} custom broadcast receiver.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// Both outcomes from SetRingtoneService are received here but leave the screen
			// unchanged.
			if ("com.garvotia.bluejaybirdsoundsmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
				
			}
			else if ("com.garvotia.bluejaybirdsoundsmp3.SetRingtoneService.ERROR".equals(action)) {
				
			}
		}
		
	}
	
	/**
	 * {@link CacheStatusTask} background task that brings the cache states of
	 * the playlist items up to date.
	 */
	final class CacheStatusTask extends AsyncTask {

		/**
		 * The activity whose playlist and services the task reads and updates; it must be assigned
		 * before execute, because doInBackground dereferences it without a null check.
		 */
		Audio140781 activity;

		@Override
		protected final Object doInBackground(final Object[] params) {
			boolean retval = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				// With caching off, every in-cache flag is cleared; with caching on, a flag is
				// cleared only where the cached file is no longer on disk.
				final boolean keepCachedAudio = AudioCacheSettings.isCacheEnabled();
				final boolean queueForDownload = AudioCacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// When the screen's playlist is not the one the service plays,
					// AudioItem.empty() is used as the current item, so the current-item branches
					// below act only for the service's own playlist.
					final boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					final AudioItem currentItem = samePlaylist
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					final int numItems = activity.playlist.size();
					// The loop checks isCancelled on each item, so the cancel in onStop ends the
					// walk early instead of finishing the whole playlist.
					for (int index = 0; index < numItems && !isCancelled(); index++) {
						final AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							final String audioUrl = item.uri;
							final boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.audioCacheService.containsItem(audioUrl)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(audioUrl);
								// Example: an entry marked in cache keeps its flag when caching is
								// on and its file exists; if the file was deleted or caching is
								// off, setInCache(false) clears it and marks the result as
								// changed.
								if (cacheItem.inCache
										&& !(keepCachedAudio && activity.isCachedFileAvailable(audioUrl))) {
									activity.audioCacheService.setInCache(audioUrl, false);
									retval = true;
								}
								final CacheItem.CacheItemState state = cacheItem.state;
								// QUEUED entries start downloading only when auto download is on
								// and the item is downloadable and not a live stream; the two
								// false arguments match the cache-only call used elsewhere.
								if (queueForDownload && state == CacheItem.CacheItemState.QUEUED) {
									if (item.isDownloadable() && !item.source.isLiveStream()) {
										activity.audioCacheService.download(item.uri, false, false);
									}
								} else if ((state == CacheItem.CacheItemState.PLAYING
										|| state == CacheItem.CacheItemState.STREAMING)
										&& (!samePlaylist || !isCurrentItem)) {
									// A PLAYING or STREAMING state left on an item that is no
									// longer the service's current track is reset to STOPPED, so
									// only one row shows as active.
									activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheItemState.STOPPED);
									retval = true;
								}
							}
							// The current item's state is copied from the service: STREAMING or
							// PLAYING while it plays, PAUSED while paused; a stopped service
							// leaves the state as it is.
							if (samePlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(audioUrl,
												CacheItem.CacheItemState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(audioUrl,
												CacheItem.CacheItemState.PLAYING);
									}
									retval = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheItemState.PAUSED);
									retval = true;
								}
							}
						}
					}
				}
				else {
					// With no audio service connected, no item can be current, so only the
					// in-cache flags are corrected.
					final int numItems = activity.playlist.size();
					for (int index = 0; index < numItems && !isCancelled(); index++) {
						final AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							final String audioUrl = item.uri;
							if (activity.audioCacheService.containsItem(audioUrl)
									&& activity.audioCacheService.getItem(audioUrl).inCache
									&& !(keepCachedAudio && activity.isCachedFileAvailable(audioUrl))) {
								activity.audioCacheService.setInCache(audioUrl, false);
								retval = true;
							}
						}
					}
				}
			}

			// The task is untyped, so the flag is returned as a boxed Boolean and cast back in
			// onPostExecute.
			return new Boolean(retval);
		}
		
		@Override
		protected final void onCancelled() {}
		
		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean results = (Boolean) result;
			if (!isCancelled() && results && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	private static boolean enabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when no title view exists; it is compared with
	 * no_track in the broadcasts and saved as StatusText in the instance state.
	 */
	private String statusText;
	/**
	 * Set in onServiceConnected and cleared in onDestroy; each use checks it for null, since
	 * broadcasts and clicks can arrive before the binding completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheStatusTask cacheStatusTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog; saved only while that dialog shows, and applied by a
	 * posted scroll in prepareDialogContent.
	 */
	int trackInfoScrollY;
	/**
	 * The track info fields hold the dialog 2 text; showTrackInfo and the track info callbacks
	 * fill them, and onSaveInstanceState keeps them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched for the progress dialog (id 3); it is saved as a
	 * parcelable, so a recreated activity opens with the fetch pending.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Stream URL for which hasChangedStreamUri returns false, so prepareDialogContent shows empty
	 * stream data for it without fetching; it is restored in onCreate from the saved state.
	 */
	volatile String lastBadStreamUri;
	/**
	 * True when the resource arrays describe a playlist that must be expanded by the playlist
	 * manager rather than built in place; it decides whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next refreshTrackList or service connection plays track 0; onCreate always
	 * resets it to false.
	 */
	private boolean startPending;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show the refresh progress made before the menu item existed;
	 * onCreateOptionsMenu applies it once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the options menu keeps the refresh item; it is set for expandable playlists
	 * and saved across recreation.
	 */
	private boolean needRefresh;
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheStore cacheStore;
	/**
	 * Cached seek bar; onStop clears it and updateSeekBar looks it up again on each call.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means the app name resource has not been looked up yet; onCreate resolves it once through
	 * AppInfo.
	 */
	int appNameResId = -1;
	/**
	 * Pending sound request: type 1, 2 or 3 for ringtone, notification or alarm, and the track
	 * position, with -1 meaning none. They carry the choice across the permission dialogs and the
	 * settings screen.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestPosition = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int themeColor = ThemeUtils.DEFAULT_COLOR;
	private int tintColor = ThemeUtils.DEFAULT_COLOR;
	/**
	 * serviceStarting is set as soon as bindService is called, so onStart does not bind a second
	 * time before onServiceConnected sets serviceBound; onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Which visibility the next blink tick applies; it flips on each tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so the posts in prepareDialogContent and showTrackInfo run their
	 * dialog work on the thread that created the activity.
	 */
	private final Handler handler = new Handler();
	private int displayRotationValue = -1;

	private ServiceConnection audioServiceConnection =
			new ServiceConnection() {

		// Takes the service from the binder's weak reference, then settles which playlist both
		// sides use and refreshes the controls.
		@Override
		public void onServiceConnected(final ComponentName className,
				final IBinder service) {
			final ServiceBinder serviceBinder =
					(ServiceBinder) service;
			Audio140781.this.audioService = (AudioService)
					serviceBinder.serviceReference.get();
			Audio140781.this.serviceBound = true;
			Audio140781.this.updateSeekBar();
			if (Audio140781.this.audioService.getState() ==
					AudioService.PlaybackState.Paused) {
				if (Audio140781.this.blinkTimer != null) {
					Audio140781.this.blinkTimer.start();
				}
			}
			if (Audio140781.this.playlist != null &&
					Audio140781.this.audioService != null) {
				final Playlist servicePlaylist =
						Audio140781.this.audioService.getPlaylist();
				// A service with no playlist, or an empty one, receives the local playlist without
				// auto play; a service playing a matching playlist has its instance adopted here,
				// so both sides share one object with its current index and state. A service
				// playing some other playlist is left alone.
				if (servicePlaylist == null ||
						servicePlaylist.size() == 0) {
					Audio140781.this.audioService.setPlaylist(
							Audio140781.this.playlist);
					Audio140781.this.audioService.startIndex = 0;
					Audio140781.this.audioService.setAutoPlay(false);
				} else if (Audio140781.this.playlist.matches(
						servicePlaylist)) {
					Audio140781.this.playlist = servicePlaylist;
					Audio140781.this.audioService.startIndex = 0;
					Audio140781.this.audioService.setAutoPlay(false);
					final PlaylistAdapter adapter =
							(PlaylistAdapter) Audio140781.this
									.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A start requested before the service connected is carried out now with the first
				// track, then cleared so it runs once.
				if (Audio140781.this.startPending) {
					Audio140781.this.playTrackAt(0);
					Audio140781.this.startPending = false;
				}
			}
			// The icons are redrawn because the modes may now come from the connected service's
			// playlist.
			Audio140781.this.updateShuffleIcon(Audio140781.this.getShuffleMode());
			Audio140781.this.updateRepeatIcon(Audio140781.this.getRepeatMode());
		}

		// Called only when the connection is lost unexpectedly; audioService keeps its reference
		// and only the bound flag is cleared.
		@Override
		public void onServiceDisconnected(final ComponentName className) {
			Audio140781.this.serviceBound = false;
		}

	};

	private ServiceConnection cacheServiceConnection =
			new ServiceConnection() {

		@Override
		public void onServiceConnected(final ComponentName className,
				final IBinder service) {
			Audio140781.this.audioCacheService = (AudioCacheService)
					((ServiceBinder) service).serviceReference.get();
			Audio140781.this.cacheServiceBound = true;
			// As soon as the cache service connects, it is asked to load the cache state file
			// named for this activity.
			Audio140781.this.audioCacheService.requestLoad("Audio140781_cache.dat");
		}

		@Override
		public void onServiceDisconnected(final ComponentName className) {
			Audio140781.this.cacheServiceBound = false;
			Audio140781.this.cacheStore = null;
		}

	};

	/**
	 * Toggles the current time view while playback is paused.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Each tick applies the current blinkVisible value and then flips it, so the time
		// alternates hidden and shown. Code that stops the timer sets the view VISIBLE itself,
		// because a stop can land on a hidden tick.
		@Override
		public void run() {
			if (Audio140781.this.currentTimeView != null) {
				if (Audio140781.this.blinkVisible) {
					Audio140781.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio140781.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				Audio140781.this.blinkVisible = !Audio140781.this.blinkVisible;
			}
		}
	});

	private Runnable progressRunnable = new Runnable() {
		// Copies the service position to the seek bar and time label, then posts itself again
		// after 1000 ms while the service is playing; once playback stops, the loop ends after its
		// next run.
		@Override
		public void run() {
			if (Audio140781.this.audioService != null) {
				if (Audio140781.this.seekBar != null) {
					final int currentPosition = Audio140781.this.audioService
							.getPosition();
					if (currentPosition != -1) {
						Audio140781.this.seekBar.setProgress(currentPosition);
						Audio140781.this
								.setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						Audio140781.this.seekBar.setProgress(currentPosition);
						Audio140781.this.setCurrentTimeText("0:00");
					}
					if (Audio140781.this.audioService.isPlaying()) {
						Audio140781.this.seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text. A titled item becomes "title (artist, album, year)" with missing
	 * parts left out, e.g. title "A", artist "B", year "C" gives "A (B, C)". An item whose URL is
	 * visible has it appended after a space. An untitled item falls back to its URL.
	 */
	private String describeNowPlaying(final AudioItem item) {
		String retval;
		if (item == null) {
			retval = "";
		}
		else {
			final String title = item.title;
			// An untitled item falls back to its URI alone; an item with neither title nor URI
			// gives an empty description.
			if (title == null || title.length() == 0) {
				final String filename = item.uri;
				if (filename == null || filename.length() == 0) {
					retval = "";
				}
				else {
					retval = item.uri;
				}
			}
			else {
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					retval = title + " (";
					if (hasArtist) {
						retval = retval + artist;
						if (hasAlbum) {
							retval = retval + ", " + album;
						}
						if (hasYear) {
							retval = retval + ", " + year;
						}
					}
					else if (hasAlbum) {
						retval = retval + album;
						if (hasYear) {
							retval = retval + ", " + year;
						}
					}
					else if (hasYear) {
						retval = retval + year;
					}
					retval = retval + ")";
				}
				else {
					retval = title;
				}
				// A visible URL follows the description after one space, e.g. "A (B)" and URL "u"
				// give "A (B) u".
				if (item.isUrlVisible()) {
					if (retval.length() > 0) {
						retval = retval + " ";
					}
					retval = retval + item.uri;
				}
			}
		}
		// The assembled text is passed as the argument of the listening_to format string.
		return this.getString(R.string.listening_to, retval);
	}

	/**
	 * Lowercases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its label for the error toasts; any other type throws
	 * IllegalArgumentException, and saveAsSound passes only the three types handled here.
	 */
	private String getSoundTypeName(final int type) {
		String typeName;
		switch(type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = this.getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = this.getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = this.getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	/**
	 * True only for a non-null URL that differs from lastBadStreamUri, which is kept across recreation
	 * through the saved state.
	 */
	private boolean hasChangedStreamUri(final String url) {
		if (url != null && !url.equals(lastBadStreamUri)) {
			return true;
		}
		return false;
	}

	/**
	 * True only with a connected cache service and a non-empty URL whose file exists at the path
	 * the cache service assigns to it.
	 */
	private boolean isCachedFileAvailable(final String audioUrl) {
		return this.audioCacheService != null && audioUrl != null && audioUrl.length() > 0
				&& new File(this.audioCacheService.getFilePath(audioUrl)).exists();
	}

	/**
	 * Defaults to true when no TelephonyManager is available; it is false only when the phone type
	 * is NONE. It decides whether the ringtone menu item is offered and whether saveAsSound may
	 * set a ringtone.
	 */
	private boolean hasTelephony() {
		final TelephonyManager tm =
				(TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		boolean deviceSupportsTelephony = true;
		if (tm != null) {
			deviceSupportsTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return deviceSupportsTelephony;
	}

	/**
	 * Below API 23, writing system settings needs no runtime grant, so the result is true; from
	 * API 23, Settings.System.canWrite decides.
	 */
	private boolean canWriteSystemSettings() {
		boolean retval = true;
		if (Build.VERSION.SDK_INT >= 23) {
			retval = Settings.System.canWrite(this);
		}
		return retval;
	}

	/**
	 * Publishes a playlist shell with this activity's id, load mode and current modes through the
	 * manager's static current playlist, then asks the manager to expand it from the four resource
	 * arrays and save it to the JSON file. The result arrives as a PLAYLIST_EXPANDED or ERROR
	 * broadcast.
	 */
	private void expandPlaylist() {
		final Intent serviceIntent = new Intent(
				"com.garvotia.bluejaybirdsoundsmp3.Audio140781.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Audio140781_PlaylistManager.class);
		final Playlist.PlaylistExpander builder =
				new Playlist.PlaylistExpander(this);
		// The same id string is used for the playlist that onCreate builds from resources.
		builder.id = "Audio140781/playlist_602672_417767_140781";
		builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.activityClassName = this.getClass().getName();
		Audio140781_PlaylistManager.setCurrentPlaylist(builder.build());
		serviceIntent.putExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio140781_track_files);
		serviceIntent.putExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio140781_track_titles);
		serviceIntent.putExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio140781_track_descriptions);
		serviceIntent.putExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio140781_track_types);
		serviceIntent.putExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.FILENAME",
				"Audio140781_playlist.json");
		serviceIntent.putExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		// The refresh progress is shown until PlaylistManagerReceiver hides it on
		// PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
		this.startService(serviceIntent);
		this.showRefreshButton();
	}

	/**
	 * Reads REPEAT_MODE from a preferences file whose name is not specific to this activity, with
	 * OFF as the default; a stored value that is not a constant name makes valueOf throw. Without
	 * a preference value, the local playlist, then the service, then OFF decide.
	 */
	private Playlist.PlaylistRepeatMode getRepeatMode() {
		Playlist.PlaylistRepeatMode repeatMode = null;
		final SharedPreferences prefs = this.getSharedPreferences(
				"com.garvotia.bluejaybirdsoundsmp3.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = Playlist.PlaylistRepeatMode.valueOf(
					prefs.getString("REPEAT_MODE",
							Playlist.PlaylistRepeatMode.OFF.name()));
		}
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

	/**
	 * Same lookup as getRepeatMode for the PLAYLIST_MODE key, with SEQUENTIAL as the default and
	 * the same playlist, service, then SEQUENTIAL fallback.
	 */
	private Playlist.PlaylistShuffleMode getShuffleMode() {
		Playlist.PlaylistShuffleMode shuffleMode = null;
		final SharedPreferences prefs = this.getSharedPreferences(
				"com.garvotia.bluejaybirdsoundsmp3.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = Playlist.PlaylistShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE",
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

	/**
	 * The gate for most control updates: true only when a service is connected and the local
	 * playlist matches the playlist the service holds.
	 */
	private boolean isPlayingPlaylist() {
		return this.audioService != null && this.playlist != null
				&& this.playlist.matches(this.audioService.getPlaylist());
	}

	/**
	 * Asks the manager to load the saved JSON playlist, passing the maximum file age in
	 * milliseconds; callers use 86,400,000 (one day) or 0. The result arrives as a
	 * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast.
	 */
	private void loadPlaylistFile(final long maxAgeMillis) {
		final Intent serviceIntent = new Intent(
				"com.garvotia.bluejaybirdsoundsmp3.Audio140781.PlaylistManager.action.LOAD", null,
				this, Audio140781_PlaylistManager.class);
		serviceIntent.putExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.FILENAME",
				"Audio140781_playlist.json");
		serviceIntent.putExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(serviceIntent);
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's
	 * current track selected in it.
	 */
	private void syncServicePlaylist(final Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = this.audioService.getPlaylist();
			// A service with no playlist simply receives the new one; only an existing service
			// playlist needs its current track carried over.
			if (servicePlaylist != null) {
				Playlist.getComparator();
				// The index is carried over only when the service's playlist differs from the
				// local one; if it does not even match the new playlist, the method returns
				// without handing anything to the service.
				if (!servicePlaylist.equalsPlaylist(this.playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's own index is kept only while it points at the service's
					// current item; otherwise the current item is looked up in the new playlist,
					// first as an item and then by its URI. Example: the current track sits at
					// index 3 in the service's order and at 5 in the new order, so 5 is selected.
					int index = servicePlaylist.currentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							this.audioService.getCurrentItem())) {
						final AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// A lookup that found nothing (-1) leaves the new playlist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's player state is copied so the list rows show the same state the
				// service is in.
				newPlaylist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startIndex = 0;
		}
	}

	/**
	 * Creates the adapter on the first call and afterwards swaps the playlist into the existing
	 * one, then restores the scroll position saved by savePlaybackState under listIndex.
	 */
	private void refreshTrackList() {
		if (this.recyclerView != null) {
			final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			if (adapter == null) {
				final PlaylistAdapter newAdapter = new PlaylistAdapter(
						this, this, this, this.playlist,
						R.layout.audio_list_row_audio140781);
				this.recyclerView.setAdapter(newAdapter);
			} else {
				final PlaylistAdapter oldAdapter = (PlaylistAdapter) adapter;
				if (oldAdapter != null) {
					oldAdapter.setPlaylist(this.playlist);
				}
			}
			final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final int listIndex = prefs.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(listIndex);
				}
			}
			// A pending start plays track 0 only when the service is stopped, or paused on a
			// different playlist; a paused track of this same playlist is not restarted. The flag
			// is cleared either way.
			if (this.startPending && this.playlist != null
					&& this.audioService != null) {
				final boolean samePlaylist =
						this.playlist.matches(this.audioService.getPlaylist());
				if (this.audioService.isStopped() ||
						(this.audioService.isPaused() && !samePlaylist)) {
					this.playTrackAt(0);
				}
				this.startPending = false;
			}
		}
	}

	/**
	 * Stores the request type and position first, because the permission result and the rationale
	 * dialog arrive later and continue from those fields. The permission request code equals the
	 * type, so onRequestPermissionsResult can map 1, 2 and 3 back to ringtone, notification and
	 * alarm.
	 */
	private void requestStoragePermission(final int requestType,
			final int position) {
		this.pendingRequestType = requestType;
		this.pendingRequestPosition = position;
		final int permissionStatus =
				ContextCompat.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final DialogInterface.OnClickListener listener =
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio140781.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										Audio140781.this.pendingRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Audio140781.this.pendingRequestType = -1;
								Audio140781.this.pendingRequestPosition = -1;
								break;
						}
					}
				};
				final DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Audio140781.this.pendingRequestType = -1;
						Audio140781.this.pendingRequestPosition = -1;
					}
				};
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType);
			}
		}
		else {
			//	Permission already granted.
			switch (requestType) {
				// With the permission already granted, the sound is saved at once; 1, 2 and 3 are
				// the same codes as the context menu groups for ringtone, notification and alarm.
				case 1:
					this.saveAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					this.saveAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					this.saveAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// The pending fields are cleared after the synchronous save so a later result cannot
			// repeat it.
			this.pendingRequestType = -1;
			this.pendingRequestPosition = -1;
		}
	}

	/**
	 * Stores the pending request, then asks the user whether to open the system screen that grants
	 * this package the right to write settings; the screen's result comes back as request code 50
	 * in onActivityResult, which continues with the storage permission.
	 */
	private void requestWriteSettingsPermission(final int requestType,
			final int position) {
		this.pendingRequestType = requestType;
		this.pendingRequestPosition = position;
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
					{
						final Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:com.garvotia.bluejaybirdsoundsmp3"));
						Audio140781.this.startActivityForResult(settingsIntent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						Audio140781.this.pendingRequestType = -1;
						Audio140781.this.pendingRequestPosition = -1;
						break;
				}
			}
		};
		final DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Audio140781.this.pendingRequestType = -1;
						Audio140781.this.pendingRequestPosition = -1;
					}
				};
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument, so positive and
	 * negative handling stay in one switch.
	 */
	private void showConfirmDialog(final String message,
			final DialogInterface.OnClickListener listener,
			final DialogInterface.OnCancelListener cancelListener) {
		final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);
		dialogBuilder.create().show();
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, together with the
	 * playlist's player state name and current index, in this activity's private preferences;
	 * refreshTrackList reads listIndex back. commit writes synchronously.
	 */
	private void savePlaybackState() {
		if (this.layoutManager != null) {
			int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (this.playlist != null) {
						editor.putString("playerState",
								this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.currentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The view is looked up lazily, so a time update that arrives before layout or after onStop
	 * still finds it once it exists.
	 */
	private void setCurrentTimeText(final String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(final String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	/**
	 * statusText is recorded even when no title view is found, so the saved state and the no_track
	 * comparisons still see the latest title.
	 */
	private void setTrackTitle(final String title) {
		statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

	/**
	 * Collapses the refresh item's action view and also clears the deferred flag, so a later
	 * onCreateOptionsMenu does not show progress again.
	 */
	private void hideRefreshButton() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.startProgressWhenReady = false;
	}

	/**
	 * If the menu item does not exist yet, the request is remembered in startProgressWhenReady and
	 * applied in onCreateOptionsMenu.
	 */
	private void showRefreshButton() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.startProgressWhenReady = false;
		}
		else {
			this.startProgressWhenReady = true;
		}
	}

	private void savePlaylistFile() {
		final Intent serviceIntent = new Intent(
				"com.garvotia.bluejaybirdsoundsmp3.Audio140781.PlaylistManager.action.SAVE", null,
				this, Audio140781_PlaylistManager.class);
		serviceIntent.putExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.FILENAME",
				"Audio140781_playlist.json");
		// The manager reads the playlist to save from its static current playlist, so it is
		// published before the SAVE intent is sent.
		Audio140781_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(serviceIntent);
	}

	/**
	 * Selects the position locally, then, when the adapter has an item there and a service is
	 * connected, hands the playlist to the service and starts it with the play action and
	 * TRACK_INDEX. Without a connected service only the local selection changes.
	 */
	private void playTrackAt(final int position) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(position);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(position);
		}
		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoPlay(false);
			final Intent serviceIntent = new Intent(
					this.audioService.getPlayAction(), null,
					this, this.audioService.getClass());
			serviceIntent.putExtra(
					"com.garvotia.bluejaybirdsoundsmp3.extra.TRACK_INDEX", position);
			this.startService(serviceIntent);
			// Clearing the view reference makes the next updateSeekBar call set the title again
			// from the service's now-playing text.
			trackTitleView = null;
			// An unbound activity binds with the same play intent, and serviceStarting stops
			// onStart from binding a second time while the connection is pending.
			if (!this.serviceBound) {
				this.serviceStarting = true;
				this.bindService(serviceIntent,
						this.audioServiceConnection,
						Context.BIND_AUTO_CREATE);
			}
			else {
				this.updateSeekBar();
			}
		}
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the position
	 * holds an item, that it is not a live stream, and that a ringtone is set only on a device
	 * with telephony; each failed check shows a toast. Otherwise SetRingtoneService receives the
	 * item, the playlist folder and the type.
	 */
	private void saveAsSound(final int position, final int type) {
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (this.playlist != null) {
				AudioItem item = null;
				if (this.playlist.isValidIndex(position)) {
					item = this.playlist.getItem(position);
				}
				if (item != null) {
					if (item.source.isLiveStream()) {
						Toast.makeText(this,
								this.getString(R.string.unable_to_set_live_stream,
										this.getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else {
						if (this.hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
							final Intent serviceIntent = new Intent(this,
									SetRingtoneService.class);
							serviceIntent.putExtra("com.garvotia.bluejaybirdsoundsmp3.SetRingtoneService.AUDIO_ITEM", item);
							serviceIntent.putExtra("com.garvotia.bluejaybirdsoundsmp3.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
							serviceIntent.putExtra("com.garvotia.bluejaybirdsoundsmp3.SetRingtoneService.RINGTONE_TYPE", type);
							this.startService(serviceIntent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					this.getString(R.string.unable_to_set_no_external_storage,
							this.getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio140781_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * This method is called once this activity is no longer visible.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved before the activity leaves view, unless the manager is
		// already saving or expanding it.
		if (this.playlistExpandable) {
			if (!Audio140781_PlaylistManager.isSaving(this)) {
				this.savePlaylistFile();
			}
		}
		// The cache task is cancelled so its loop stops and its onPostExecute skips the redraw.
		if (this.cacheStatusTask != null) {
			this.cacheStatusTask.cancel(true);
			this.cacheStatusTask = null;
		}
		// Unbinds when bound or when a bind is still pending, because bindService was already
		// called in either case.
		if (this.serviceBound || this.serviceStarting) {
			this.unbindService(this.audioServiceConnection);
			this.serviceBound = false;
			this.serviceStarting = false;
		}
		// Receivers are unregistered and nulled so onStart registers fresh ones; the views are
		// cleared so they are looked up again when the screen returns.
		if (this.audioServiceReceiver != null) {
			this.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		this.trackTitleView = null;
		this.seekBar = null;
		this.hideRefreshButton();
	}

	/**
	 * Called when this activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A track info fetch still running is cancelled with interruption before the activity goes
		// away.
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackItem = null;
		this.audioService = null;
	}

	/**
	 * Called when the activity is moving to background.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// The scroll row and playback state are saved on every pause; retainingConfig is reset
		// because onRetainCustomNonConfigurationInstance sets it only during a configuration
		// change.
		this.savePlaybackState();
		this.retainingConfig = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Called when this activity is coming back into view.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.refresh();
			// For an expandable playlist, an EXPANDED status triggers a new expand and a SAVED
			// status loads the file with a one-day maximum age (1000 * 60 * 60 * 24 = 86,400,000
			// ms); any other status changes nothing.
			final PlaylistStatus status = Audio140781_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylistFile(1000 * 60 * 60 * 24);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag.
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setToolbarTitle(R.string.Audio140781_activity_title);
		// The music controls are inflated from a ViewStub into the layout before any control
		// lookups, because the buttons found below live in that layout.
		final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own id, so R.id.music_controls still finds it in
			// onToolbarSwatchReady.
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		ImageButton imageButton;
		/*
		 * Set button click listeners.
		 */
		if (this.playButton == null) {
			this.playButton = (ImageButton) this
					.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this
					.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) this
				.findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) this
				.findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		/*
		 * Set up recycler view.
		 */
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		// The rows do not change the RecyclerView's own size, which lets the view skip a full
		// layout when items change.
		this.recyclerView.setHasFixedSize(true);

		// Use a linear layout manager.
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		// The app name resource is resolved only once; it is used for the share text fallback.
		if (this.appNameResId == -1) {
			this.appNameResId = AppInfo.getIdentifier(this);
		}
		int triggerInfo = 0;
		if (savedInstanceState != null) {
			this.showingTrackInfo =
					savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadStreamUri =
					savedInstanceState.getString("LastBad7Html");
			this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(
					"GettingTrackInfo");
			// 1 when the info dialog was showing, 2 when its fetch was still pending, 0 otherwise;
			// any non-zero value makes the playlist load below use a maximum age of 0.
			triggerInfo = this.showingTrackInfo ? 1 :
					this.pendingTrackItem != null ? 2 : 0;
			this.trackInfoTitle = savedInstanceState.getString(
					"TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString(
					"TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString(
					"TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString(
					"TrackInfoYear");
			this.trackInfoShoutcast =
					savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription =
					savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY =
					savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.startProgressWhenReady = savedInstanceState.getBoolean(
					"StartProgressWhenActionReady");
			this.needRefresh =
					savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable =
					savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		this.startPending = false;
		// Unless the manager is loading or expanding, an expandable playlist is loaded from its
		// file asynchronously; any other is built from the resource arrays right away.
		if (!Audio140781_PlaylistManager.isLoading(this)) {
			this.playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio140781_track_types,
							R.array.Audio140781_track_files);
			if (this.playlistExpandable) {
				this.needRefresh = true;
				// Example: after recreation with a pending track info fetch, triggerInfo is 2 and
				// the load asks for age 0; on a plain start it asks for 86,400,000 ms, one day.
				this.loadPlaylistFile(showingTrackInfo || (triggerInfo != 0) ? 0 : 1000 * 60 * 60 * 24);
			} else {
				final Playlist.PlaylistExpander builder =
						new Playlist.PlaylistExpander(this);
				builder.id = "Audio140781/playlist_602672_417767_140781";
				final Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
						R.array.Audio140781_track_files,
						R.array.Audio140781_track_titles,
						R.array.Audio140781_track_descriptions,
						R.array.Audio140781_track_types);
				resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = this.getShuffleMode();
				resourceBuilder.repeatMode = this.getRepeatMode();
				resourceBuilder.activityClassName = this.getClass().getName();
				// A playlist that needs no expanding is built synchronously from the four resource
				// arrays and shown at once.
				this.playlist = resourceBuilder.build();
				this.refreshTrackList();
			}
		}
		else {
			// While the manager is loading or expanding, a fresh start works out expandability
			// again; a recreated activity keeps the restored flag.
			if (savedInstanceState == null) {
				// Both flags take the same computed value, so an expandable playlist also keeps
				// its refresh menu item.
				this.needRefresh = this.playlistExpandable =
						Playlist.isExpandable(this, R.array.Audio140781_track_types,
								R.array.Audio140781_track_files);
			}
			if (Audio140781_PlaylistManager.isExpanding(this)) {
				this.showRefreshButton();
			}
		}
		/*
		 * Volume hard buttons control media streams.
		 */
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showAd(this,
				(LinearLayout) this.findViewById(R.id.contentAdLayout));

		final Display display =
				((WindowManager) this
						.getSystemService(Context.WINDOW_SERVICE))
						.getDefaultDisplay();
		// The display rotation is recorded once at creation.
		if (display != null) {
			this.displayRotationValue = display.getRotation();
		}

		// -1 makes applyThemeColor take the foreground color from the toolbar theme;
		// onToolbarSwatchReady calls it again with the swatch color.
		this.applyThemeColor(-1);
	}

	/**
	 * Applies theme color.
	 * 
	 * @param themeColor
	 *            Theme color, or -1 to take it from the toolbar theme.
	 */
	private void applyThemeColor(int themeColor) {
		// For -1, the color comes from the toolbar theme's text color; a theme attribute that
		// resolves to 0 leaves the previous themeColor in place.
		if (themeColor == -1) {
			int toolbarThemeResId = ThemeUtils.resolveThemeAttr(this,
					R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this,
						toolbarThemeResId));
			}
		} else {
			this.themeColor = themeColor;
		}

		// The tint starts as themeColor and becomes the toolbar theme's secondary text color when
		// that theme resolves; the shuffle and repeat icons use it in their off state.
		this.tintColor = this.themeColor;
		int toolbarThemeResId = ThemeUtils.resolveThemeAttr(this,
				R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			this.tintColor = ThemeUtils
					.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId),
							this.themeColor);
		}

		ImageView imageView;

		imageView = (ImageView) this.findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) this.findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView;

		textView = (TextView) this.findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.themeColor);
		}

		textView = (TextView) this.findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.themeColor);
		}

		imageView = (ImageView) this.findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) this.findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		// The shuffle and repeat indicators take the tint, and updateShuffleIcon and
		// updateRepeatIcon switch to themeColor for their active modes.
		imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) this.findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.themeColor);
		}
	}

	private void updateSeekBar() {
		// The seek bar is looked up again on every call, because onStop clears the cached
		// reference.
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			// The bar is enabled only while the service plays this screen's playlist; otherwise it
			// is disabled and the listener below is not attached.
			if (this.audioService != null && this.isPlayingPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					// The maximum is the track duration, so positions from the service and from
					// the broadcasts map onto the bar directly.
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is set from the service only when the title view reference is
					// null, for example after playTrackAt or onStop cleared it.
					if (this.trackTitleView == null) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}
					final int currentPosition = this.audioService
							.getPosition();
					// A position of -1 means the service has none yet, so the bar shows 0 and the
					// label "0:00"; a duration of -1 likewise gives "0:00".
					if (currentPosition != -1) {
						this.seekBar.setProgress(currentPosition);
						this.setCurrentTimeText(TimeFormatter
								.format(currentPosition));
					} else {
						this.seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}
					final int duration = this.audioService
							.getDuration();
					if (duration != -1) {
						this.setTotalTimeText(TimeFormatter
								.format(duration));
					} else {
						this.setTotalTimeText("0:00");
					}
					// While the service plays, progressRunnable is started after one second and
					// keeps polling the position from then on.
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressRunnable, 1000);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				this.seekBar
						.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

							@Override
							public void onStopTrackingTouch(
									final SeekBar seekBar) {
							}

							@Override
							public void onStartTrackingTouch(
									final SeekBar seekBar) {
							}

							@Override
							public void onProgressChanged(
									final SeekBar seekBar,
									final int progress,
									final boolean fromUser) {
								// Only drags by the user seek, and only while this playlist is the
								// service's; programmatic setProgress calls arrive with fromUser
								// false.
								if (fromUser) {
									if (Audio140781.this.audioService != null) {
										if (Audio140781.this.isPlayingPlaylist()) {
											Audio140781.this.audioService.seekTo(progress);
										}
										Audio140781.this
												.setCurrentTimeText(TimeFormatter.format(progress));
									}
								}
							}
						});
				// The buttons follow the service's playing flag at the moment of the update.
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
			}
		}
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	private void updatePlayPauseButtons(final boolean playing) {
		// Exactly one of play and pause is visible: pause only when playback is running and the
		// service holds this playlist. Example: the service plays another activity's playlist, so
		// playing is true but this screen still shows play.
		final boolean playMode = playing &&
				this.isPlayingPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton) this
					.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (playMode) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this
					.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (playMode) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Handle UI button click events.
	 * 
	 * @param view
	 *            The view that was clicked.
	 */
	@Override
	public void onClick(final View view) {
		if (view != null) {
			// Dispatches on the clicked control's id; each service command is a startService
			// intent with the action the connected service reports, and nothing happens for play,
			// pause or stop before the service connects.
			final int id = view.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					// Play hands the whole local playlist to the service and starts at the
					// playlist's current index, or at 0 when there is no playlist.
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startIndex = 0;

					final Intent serviceIntent = new Intent(
							this.audioService.getPlayAction(), null,
							this, this.audioService.getClass());
					serviceIntent.putExtra(
							"com.garvotia.bluejaybirdsoundsmp3.extra.TRACK_INDEX",
							this.playlist != null ?
									this.playlist.currentIndex() : 0);
					serviceIntent.putExtra(
							"com.garvotia.bluejaybirdsoundsmp3.extra.PLAYER_TYPE", 0);
					this.startService(serviceIntent);
					getAnalyticsEventName();
					this.getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					final Intent serviceIntent = new Intent(
							this.audioService.getPauseAction(), null,
							this, this.audioService.getClass());
					this.startService(serviceIntent);
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					final Intent serviceIntent = new Intent(
							this.audioService.getStopAction(), null,
							this, this.audioService.getClass());
					this.startService(serviceIntent);
				}
			} else if (id == R.id.prev) {
				// When the service plays this playlist, previous and next go to the service;
				// otherwise only the local selection moves and the list is redrawn, so a later
				// play starts there.
				if (this.isPlayingPlaylist()) {
					final Intent serviceIntent = new Intent(
							this.audioService.getPreviousAction(), null,
							this, this.audioService.getClass());
					this.startService(serviceIntent);
				} else {
					if (this.playlist != null) {
						this.playlist.previous();
						final RecyclerView.Adapter adapter = this.recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (this.isPlayingPlaylist()) {
					final Intent serviceIntent = new Intent(
							this.audioService.getNextAction(), null,
							this, this.audioService.getClass());
					this.startService(serviceIntent);
				} else {
					if (this.playlist != null) {
						this.playlist.advance(Playlist.AdvanceType.MANUAL);
						final RecyclerView.Adapter adapter = this.recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
				// state.
				final Playlist.PlaylistShuffleMode shuffleMode = this.getShuffleMode();
				if (shuffleMode == Playlist.PlaylistShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				final Playlist.PlaylistRepeatMode repeatMode =
						this.getRepeatMode();
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast
				// for each step.
				switch (repeatMode) {
					case ALL_TRACKS:
						this.setRepeatMode(Playlist.PlaylistRepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					case OFF:
						this.setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						this.setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					default:
						break;
				}

			}
		}
	}

	/**
	 * Updates shuffle indicator icon and colors.
	 */
	private void updateShuffleIcon(final Playlist.PlaylistShuffleMode shuffleMode) {
		final ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			// SHUFFLE keeps the current drawable and colors it with themeColor to show it as
			// active; SEQUENTIAL and any other mode restore the shuffle drawable in the tint
			// color.
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(
							this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(
							this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Updates repeat indicator icon and colors.
	 */
	private void updateRepeatIcon(final Playlist.PlaylistRepeatMode repeatMode) {
		final ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			// OFF shows the repeat drawable in the tint color, ALL_TRACKS the same drawable in
			// themeColor, and ONE_TRACK the repeat-one drawable in themeColor.
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(
							this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(
							this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(
							this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(
							this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
					break;

			}
		}
	}

	/**
	 * Sets repeat mode.
	 */
	private void setRepeatMode(final Playlist.PlaylistRepeatMode repeatMode, final String message) {
		// Applies the mode to the service and the local playlist, redraws the icon, stores the
		// mode name under REPEAT_MODE, and shows the message only when it is non-empty; the menu
		// callers pass null and get no toast.
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}

		this.updateRepeatIcon(repeatMode);

		/*
		 * Saves repeat mode in preferences.
		 */
		final SharedPreferences prefs = this.getSharedPreferences(
				"com.garvotia.bluejaybirdsoundsmp3.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Sets shuffle mode.
	 */
	private void setShuffleMode(final Playlist.PlaylistShuffleMode shuffleMode, final String message) {
		// The local playlist is reshuffled each time SHUFFLE is chosen; choosing SEQUENTIAL only
		// changes the mode.
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode ==
					Playlist.PlaylistShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		// The service's playlist also gets the mode, since the service may hold a different
		// playlist object than the local one.
		Playlist playbackPlaylist = null;
		if (this.audioService != null) {
			playbackPlaylist = this.audioService.getPlaylist();
		}

		if (playbackPlaylist != null) {
			playbackPlaylist.shuffleMode = shuffleMode;

			if (shuffleMode ==
					Playlist.PlaylistShuffleMode.SHUFFLE) {
				boolean reshuffle = true;
				if (this.playlist != null) {
					// After the local shuffle, a service playlist with the same tracks, such as one
					// adopted from the service on connect, is not shuffled a second time.
					if (playbackPlaylist.hasSameTracks(this.playlist)) {
						reshuffle = false;
					}
				}
				if (reshuffle) {
					playbackPlaylist.shuffle();
				}
			}
		}

		this.updateShuffleIcon(shuffleMode);

		/*
		 * Saves shuffle mode in preferences.
		 */
		final SharedPreferences prefs = this.getSharedPreferences(
				"com.garvotia.bluejaybirdsoundsmp3.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// The keys written here are the ones onCreate reads back; the scroll offset is saved only
		// while the info dialog shows and its view exists.
		super.onSaveInstanceState(outState);
		if (this.pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}
		outState.putString("LastBad7Html", this.lastBadStreamUri);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo) {
			if (this.trackInfoView != null) {
				final View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					this.trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean(
				"StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefresh);
		outState.putBoolean(
				"PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Plays the track that was selected in the list.
	 */
	@Override
	public void onItemClick(final int index) {
		// A negative index from the adapter is ignored.
		if (index >= 0) {
			this.playTrackAt(index);
			getAnalyticsEventName();
			this.getActivityTitleForAnalytics();
		}
	}

	/**
	 * Called when a context menu item has been selected.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		boolean retval;
		// The menu item id carries the track index and the group id the action; the groups match
		// those added in onCreateContextMenu.
		final int index = item.getItemId();
		// A menu item with id -1 carries no track index and is handled by the base class.
		if (index != -1) {
			switch (item.getGroupId()) {
				case 1: //	Ringtone.
					if (this.ringtoneMenuEnabled) {
						// When settings can be written, the flow goes straight to the storage
						// permission; otherwise the write settings screen comes first, and
						// onActivityResult continues with the storage permission once access is
						// granted.
						if (canWriteSystemSettings()) {
							this.requestStoragePermission(1, index);
						}
						else {
							this.requestWriteSettingsPermission(1, index);
						}
					}
					break;
				case 2: //	Notification sound.
					if (this.notificationMenuEnabled) {
						if (canWriteSystemSettings()) {
							this.requestStoragePermission(2, index);
						}
						else {
							this.requestWriteSettingsPermission(2, index);
						}
					}
					break;
				case 3: //	Alarm sound.
					if (this.alarmMenuEnabled) {
						if (canWriteSystemSettings()) {
							this.requestStoragePermission(3, index);
						}
						else {
							this.requestWriteSettingsPermission(3, index);
						}
					}
					break;
				case 4: //	Share.
					if (this.shareMenuEnabled) {
						// Shares a description of the chosen track, falling back to the app name
						// when the description is empty; a missing item or playlist shows a toast
						// and sends nothing.
						Intent shareIntent = null;
						if (this.playlist != null) {
							final AudioItem selectedItem =
									this.playlist.getItem(index);
							if (selectedItem != null) {
								String description =
										this.describeNowPlaying(selectedItem);
								if (description.length() == 0) {
									description = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, description);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							this.startActivity(shareIntent);
						}
					}
					break;
				case 6: //	Track info.
					if (this.playlist != null) {
						final AudioItem selectedItem =
								this.playlist.getItem(index);
						if (selectedItem != null) {
							selectedItem.source.isLiveStream();
							// The item is recorded before showDialog(3), because onPrepareDialog
							// then calls prepareDialogContent(3), which starts the fetch for
							// pendingTrackItem.
							this.pendingTrackItem = selectedItem;
							this.showDialog(3);
						}
					}
					break;
				case 11: //	Stream and cache.
					if (this.playlist != null) {
						final AudioItem selectedItem =
								this.playlist.getItem(index);
						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLiveStream()) {
							// Stream and cache downloads through the connected cache service;
							// without one, a DOWNLOAD intent with AUTOPLAY true starts the cache
							// service directly.
							if (this.audioCacheService != null) {
								this.audioCacheService.download(selectedItem.uri, false, true);
							} else {
								final Intent serviceIntent = new Intent(
										"com.garvotia.bluejaybirdsoundsmp3.AudioCache.action.DOWNLOAD", null,
										this.getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.FROM_URI",
										selectedItem.uri);
								serviceIntent.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.AUTOPLAY",
										true);
								this.startService(serviceIntent);
							}
							getAnalyticsEventName();
							this.getActivityTitleForAnalytics();
						}
					}
					break;
				case 12: //	Cache only.
					if (this.playlist != null) {
						final AudioItem selectedItem =
								this.playlist.getItem(index);
						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLiveStream()) {
							if (this.audioCacheService != null) {
								this.audioCacheService.download(selectedItem.uri, false, false);
								// With a connected cache service, the break ends the case here, so
								// the intent path below runs only when the service is not
								// connected.
								break;
							}
							final Intent serviceIntent = new Intent(
									"com.garvotia.bluejaybirdsoundsmp3.AudioCache.action.DOWNLOAD", null,
									this.getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.FROM_URI",
									selectedItem.uri);
							serviceIntent.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.AUTOPLAY",
									false);
							this.startService(serviceIntent);
						}
					}
					break;
				case 13:
					if (this.playlist != null && this.audioCacheService != null) {
						final AudioItem selectedItem =
								this.playlist.getItem(index);
						if (selectedItem != null) {
							// Cancelling a download needs the connected cache service; without it
							// the item is left as it is.
							this.audioCacheService.cancelDownload(selectedItem.uri);
						}
					}
					break;
				case 14:
				{
					// Groups 14 and 15 both play the chosen track through playTrackAt.
					this.playTrackAt(index);
					getAnalyticsEventName();
					this.getActivityTitleForAnalytics();
					break;
				}
				case 15:
				{
					this.playTrackAt(index);
					getAnalyticsEventName();
					this.getActivityTitleForAnalytics();
					break;
				}
				case 16: //	Pause the current track.
					// Pause and stop act only when the service plays this playlist and the chosen
					// row is its current track, so the menu cannot pause or stop a different
					// track.
					if (this.audioService != null && this.playlist != null
							&& this.playlist.matches(this.audioService.getPlaylist())
							&& this.playlist.isCurrentTrack(index)) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						this.startService(new Intent(this.audioService.getPauseAction(),
								null, this, this.audioService.getClass()));
					}
					break;
				case 17: //	Stop the current track.
					if (this.audioService != null && this.playlist != null
							&& this.playlist.matches(this.audioService.getPlaylist())
							&& this.playlist.isCurrentTrack(index)) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						this.startService(new Intent(this.audioService.getStopAction(),
								null, this, this.audioService.getClass()));
					}
					break;
				case 18: //	Rewind and reset the cached position.
					if (this.audioService != null && this.playlist != null) {
						boolean updateRowView;
						// For the current track of this playlist, the service seeks to 0 and the
						// cached progress is reset; for any other track only the cached progress
						// is reset, which needs the cache service.
						if (this.playlist.matches(this.audioService.getPlaylist())
								&& this.playlist.isCurrentTrack(index)) {
							this.audioService.startIndex = 0;
							this.audioService.setAutoPlay(false);
							this.audioService.seekTo(0);
							if (this.audioCacheService != null) {
								this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
							}
							updateRowView = true;
						} else if (this.audioCacheService != null) {
							this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
							updateRowView = true;
						} else {
							updateRowView = false;
						}
						if (updateRowView) {
							final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19: //	Remove from cache.
					if (this.playlist != null) {
						final AudioItem selectedItem =
								this.playlist.getItem(index);
						if (selectedItem != null) {
							// Deletes through the connected cache service and leaves the case;
							// otherwise a DELETE intent starts the cache service with the item's
							// URI.
							if (this.audioCacheService != null) {
								this.audioCacheService.deleteItem(selectedItem.uri);
								break;
							}
							final Intent serviceIntent = new Intent(
									"com.garvotia.bluejaybirdsoundsmp3.AudioCache.action.DELETE", null,
									this.getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.FROM_URI",
									selectedItem.uri);
							this.startService(serviceIntent);
						}
					}
					break;
				default:
					// Unknown groups are passed to the base class and its result is returned
					// directly.
					return super.onContextItemSelected(item);
			}
			retval = true;
		}
		else {
			retval = super.onContextItemSelected(item);
		}
		return retval;
	}

	@Override
	public void onCreateContextMenu(final ContextMenu contextMenu, final int index) {
		// Items are added only for a valid index; each uses the track index as its id and its
		// action as the group, which onContextItemSelected decodes. The info item is added only
		// when the row has an item, and the ringtone item only on devices with telephony.
		if (this.playlist != null) {
			if (this.playlist.isValidIndex(index)) {
				final AudioItem item = this.playlist.getItem(index);
				if (item != null) {
					contextMenu.setHeaderTitle(item.title);
					contextMenu.add(6, index, 0,
							R.string.audio_context_menu_track_info);
				} else {
					contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (this.ringtoneMenuEnabled && this.hasTelephony()) {
					contextMenu.add(1, index, 0,
							R.string.audio_context_menu_ringtone);
				}
				if (this.notificationMenuEnabled) {
					contextMenu.add(2, index, 0,
							R.string.audio_context_menu_notification_sound);
				}
				if (this.alarmMenuEnabled) {
					contextMenu.add(3, index, 0,
							R.string.audio_context_menu_alarm_sound);
				}
				if (this.shareMenuEnabled) {
					contextMenu.add(4, index, 0,
							R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Binds to the audio service and registers the broadcast receivers.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		// Binds with the START action unless a bind is already active or pending; the service may
		// start before playback is requested.
		if (!this.serviceBound && !this.serviceStarting) {
			this.serviceStarting = true;
			Intent serviceIntent = new Intent(
					"com.garvotia.bluejaybirdsoundsmp3.audio.action.START", null,
					this, AudioService.class);
			serviceIntent.putExtra(
					"com.garvotia.bluejaybirdsoundsmp3.extra.PLAYER_TYPE", 0);
			this.bindService(serviceIntent,
					this.audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null, and onStop unregisters and
		// nulls it, so each stays registered at most once between onStart and onStop.
		if (this.audioServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter(
					"com.garvotia.bluejaybirdsoundsmp3.broadcast.STATE_CHANGED");
			intentFilter
					.addAction("com.garvotia.bluejaybirdsoundsmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter
					.addAction("com.garvotia.bluejaybirdsoundsmp3.broadcast.POSITION_CHANGED");
			intentFilter
					.addAction("com.garvotia.bluejaybirdsoundsmp3.broadcast.TRACK_CHANGED");
			intentFilter
					.addAction("com.garvotia.bluejaybirdsoundsmp3.broadcast.ERROR");
			intentFilter
					.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}
		if (this.ringtoneReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter(
					"com.garvotia.bluejaybirdsoundsmp3.SetRingtoneService.RINGTONE_SET");
			intentFilter
					.addAction("com.garvotia.bluejaybirdsoundsmp3.SetRingtoneService.ERROR");
			intentFilter
					.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.registerReceiver(this.ringtoneReceiver, intentFilter);
			}
		}
		if (this.playlistReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter(
					"com.garvotia.bluejaybirdsoundsmp3.Audio140781.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter
					.addAction("com.garvotia.bluejaybirdsoundsmp3.Audio140781.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter
					.addAction("com.garvotia.bluejaybirdsoundsmp3.Audio140781.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter
					.addAction("com.garvotia.bluejaybirdsoundsmp3.Audio140781.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction(
					"com.garvotia.bluejaybirdsoundsmp3.Audio140781.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.registerReceiver(this.playlistReceiver, intentFilter);
			}
		}
		// The controls are synced last, after the bind request and the receivers are in place.
		this.updateSeekBar();
	}

	/**
	 * Displays a toast message.
	 * 
	 * @param message
	 *            Message string.
	 */
	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			// One toast is created and reused, so fast taps on shuffle or repeat replace its text
			// rather than queueing several toasts.
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * Creates the track information and progress dialogs.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		// Id 2 is the track info dialog and id 3 the progress dialog shown while the info loads;
		// any other id goes to the base class.
		switch (id) {
			case 2:
				// The inflated view is kept in trackInfoView so prepareDialogContent can fill it
				// and onSaveInstanceState can read its scroll offset.
				this.trackInfoView = LayoutInflater.from(this)
						.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									final DialogInterface dialog, final int which) {
								// Both the OK button and cancelling clear showingTrackInfo, so a
								// recreated activity does not reopen the dialog.
								Audio140781.this.showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								Audio140781.this.showingTrackInfo = false;
							}
						}).create();
				break;
			case 3:
			{
				final ProgressDialog progressDialog =
						new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(this
						.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(final DialogInterface dialog) {
						// Cancelling the progress dialog cancels the fetch, forgets the pending
						// item and removes the dialog, so the next showDialog(3) builds it again
						// and starts a new fetch.
						if (Audio140781.this.trackInfoTask != null) {
							Audio140781.this.trackInfoTask.cancel(true);
							Audio140781.this.trackInfoTask = null;
							Audio140781.this.pendingTrackItem = null;
							Audio140781.this.removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Prepares dialogs whenever they are opened. Updates track info dialog with
	 * new track information, or starts loading it.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Runs each time a managed dialog is shown, so the content always reflects the current
		// fields or starts a new fetch.
		this.prepareDialogContent(id);
	}

	/**
	 * Fills the track info dialog (2) from the trackInfo fields, or starts loading them (3).
	 */
	private void prepareDialogContent(final int id) {
		if (id == 2) {
			// The info dialog is filled only while showingTrackInfo is set and its view exists.
			if (this.showingTrackInfo && this.trackInfoView != null) {
				final TextView titleText = (TextView)
						this.trackInfoView.findViewById(
								R.id.title_text);
				if (titleText != null) {
					// An empty title shows the track_has_no_title text; every other section hides
					// its heading, divider and text together when its field is empty.
					if (this.trackInfoTitle != null
							&& this.trackInfoTitle.length() > 0) {
						titleText.setText(this.trackInfoTitle);
					} else {
						titleText.setText(this.getString(R.string.track_has_no_title));
					}
				}
				final View artistHeading = this.trackInfoView
						.findViewById(R.id.artist_heading);
				final View artistLine = this.trackInfoView
						.findViewById(R.id.artist_line);
				final TextView artistText = (TextView)
						this.trackInfoView.findViewById(
								R.id.artist_text);
				if (this.trackInfoArtist != null
						&& this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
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
				final View albumHeading = this.trackInfoView
						.findViewById(R.id.album_heading);
				final View albumLine = this.trackInfoView
						.findViewById(R.id.album_line);
				final TextView albumText = (TextView)
						this.trackInfoView.findViewById(
								R.id.album_text);
				if (this.trackInfoAlbum != null
						&& this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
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
				final View yearHeading = this.trackInfoView
						.findViewById(R.id.year_heading);
				final View yearLine = this.trackInfoView
						.findViewById(R.id.year_line);
				final TextView yearText = (TextView)
						this.trackInfoView.findViewById(
								R.id.year_text);
				if (this.trackInfoYear != null
						&& this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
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
				final View shoutcastHeading = this.trackInfoView
						.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = this.trackInfoView
						.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView)
						this.trackInfoView.findViewById(
								R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null
						&& this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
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
				final View descriptionHeading = this.trackInfoView
						.findViewById(R.id.description_heading);
				final View descriptionLine = this.trackInfoView
						.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView)
						this.trackInfoView.findViewById(
								R.id.description_text);
				if (this.trackInfoDescription != null
						&& this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)
								this.trackInfoView.findViewById(
										R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the description text has been
							// laid out, restoring the offset saved before recreation.
							scrollView.post(new Runnable() {

								@Override
								public void run() {
									scrollView.scrollTo(0, Audio140781.this.trackInfoScrollY);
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
		} else if (id == 3) {
			final AudioItem item = this.pendingTrackItem;
			if (item != null) {
				// Live streams fetch stream metadata through MetadataFetchTask; other items read
				// their details from an asset or from the remote URL through a track details
				// callback.
				if (item.source.isLiveStream()) {
					// Stream metadata is fetched only for a URL that differs from lastBadStreamUri;
					// otherwise the dialog opens with empty data.
					if (this.hasChangedStreamUri(item.uri)) {
						this.pendingTrackItem = item;
						// The callback receives both the activity and the item, so the result can
						// be shown against the item that was asked for.
						final MetadataFetchTask fetchTask = new MetadataFetchTask(
								new Audio140781_TrackInfoLoadCallback(this, item));
						this.trackInfoTask = fetchTask;
						fetchTask.execute(new String[]{item.uri});
					}
					else {
						this.showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					this.pendingTrackItem = item;
					final TrackDetailsListener callback = new Audio140781_TrackDetailsCallback(this, item);
					// Asset items are opened from the APK's assets; any other item is fetched
					// remotely by URI.
					if (item.isAsset()) {
						final AssetInfoTask assetTask = new AssetInfoTask(callback);
						this.trackInfoTask = assetTask;
						try {
							final String filename = item.uri;
							// The asset path joins the playlist folder and the file name, e.g.
							// folder "sounds" and "a.mp3" give "sounds/a.mp3"; a null or empty
							// folder uses the file name alone.
							final String folder = this.playlist != null ? this.playlist.folder : null;
							final String uri = folder != null && !"".equals(folder)
									? folder + "/" + filename
									: filename;
							assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(uri)});
						} catch (IOException e) {
							e.printStackTrace();
							this.trackInfoTask = null;
							this.pendingTrackItem = null;
							// When the asset cannot be opened, the task and item are cleared and
							// the progress dialog is removed in a posted runnable, which runs
							// after onPrepareDialog returns.
							if (this.handler != null) {
								this.handler.post(new Runnable() {
									@Override
									public void run() {
										Audio140781.this.removeDialog(3);
									}
								});
							}
						}
					} else {
						final RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
						this.trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{item.uri});
					}
				}
			}
			else if (this.handler != null) {
				// With no pending item there is nothing to fetch, so the progress dialog is
				// removed right after it opens.
				this.handler.post(new Runnable() {
					@Override
					public void run() {
						Audio140781.this.removeDialog(3);
					}
				});
			}
		}
	}

	private void showTrackInfo(final AudioItem item, final ShoutcastInfo status) {
		// Clears the fetch state at once, then does all the dialog work in a posted runnable on
		// the handler's thread.
		this.trackInfoTask = null;
		this.pendingTrackItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					Audio140781.this.removeDialog(3);
					final String newLine = System.getProperty("line.separator");
					// No status, or the shared empty instance compared by reference, means no
					// stream data: the title is the item's title and the stream section stays
					// empty.
					if (status == null || status == ShoutcastInfo.empty()) {
						Audio140781.this.trackInfoTitle = item.title;
						Audio140781.this.trackInfoShoutcast = "";
					}
					else {
						// A song title reported by the stream is appended below the item title
						// after one blank line, e.g. "Station", a blank line, then "Song".
						if (status.getSongTitle().length() > 0) {
							Audio140781.this.trackInfoTitle =
									item.title
											+ newLine
											+ newLine
											+ status.getSongTitle();
						} else {
							Audio140781.this.trackInfoTitle = item.title;
						}
						// The stream section holds five lines: online or offline, current and
						// unique listeners, peak listeners, maximum listeners, and bitrate, joined
						// with the system line separator.
						Audio140781.this.trackInfoShoutcast =
								(status.online != 0 ?
										Audio140781.this
												.getString(R.string.metadata_status_online) :
										Audio140781.this
												.getString(R.string.metadata_status_offline))
										+ newLine
										+ Audio140781.this.getString(
										R.string.metadata_current_listeners,
										Integer.valueOf(status.currentListeners),
										Integer.valueOf(status.uniqueListeners))
										+ newLine
										+ Audio140781.this.getString(
										R.string.metadata_peak_listeners,
										Integer.valueOf(status.peakListeners))
										+ newLine
										+ Audio140781.this.getString(
										R.string.metadata_max_listeners,
										Integer.valueOf(status.maxListeners))
										+ newLine
										+ Audio140781.this.getString(
										R.string.metadata_bitrate,
										Integer.valueOf(status.bitrate));
					}
					// Artist, album and year are blanked because stream data does not supply them;
					// the description comes from the item itself.
					Audio140781.this.trackInfoArtist = "";
					Audio140781.this.trackInfoAlbum = "";
					Audio140781.this.trackInfoYear = "";
					Audio140781.this.trackInfoDescription =
							item.description;
					Audio140781.this.trackInfoScrollY = 0;
					// The scroll is reset and the flag is set before showDialog(2), because
					// prepareDialogContent(2) fills the dialog only while showingTrackInfo is
					// true.
					Audio140781.this.showingTrackInfo = true;
					Audio140781.this.showDialog(2);
					Audio140781.this.hasChangedStreamUri(item.uri);
				}
			});
		}
	}

	/**
	 * Track info steps for Audio140781_TrackInfoLoadCallback, Audio140781_TrackDetailsCallback and
	 * Audio140781_TrackInfoFallbackTask: show a stream result, end the fetch, fill an open info
	 * dialog from the fields, and reset its scroll position.
	 */
	static void showTrackInfo(final Audio140781 audio, final AudioItem item, final ShoutcastInfo info) {
		audio.showTrackInfo(item, info);
	}

	static void clearTrackInfoTask(final Audio140781 audio) {
		audio.trackInfoTask = null;
		audio.pendingTrackItem = null;
	}

	static void updateTrackInfoViews(final Audio140781 audio) {
		audio.prepareDialogContent(2);
	}

	static void resetTrackInfoScroll(final Audio140781 audio) {
		audio.trackInfoScrollY = 0;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Constructs and initializes the options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// With sharing enabled, the share item is always shown as an action with its icon;
		// otherwise it is removed from the menu.
		if (this.shareActionEnabled) {
			final MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when needRefresh is set, and any progress request deferred
		// before the menu existed is applied now.
		if (this.needRefresh) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				this.showRefreshButton();
			}
		}
		else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The base class finishes the menu with the inflater.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Checks the shuffle and repeat submenu items each time the menu is opened.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem shuffleMenu = menu
				.findItem(R.id.shuffle_mode);
		// Each time the menu opens, the submenu items matching the stored shuffle and repeat modes
		// are checked; an unknown repeat mode checks the off item.
		if (shuffleMenu != null) {
			final SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
			if (shuffleSubmenu != null) {
				final Playlist.PlaylistShuffleMode shuffleMode = this.getShuffleMode();
				final int shuffle_id =
						shuffleMode == Playlist.PlaylistShuffleMode.SEQUENTIAL
								? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on;
				final MenuItem item = shuffleSubmenu.findItem(shuffle_id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		final MenuItem repeatMenu = menu
				.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			final SubMenu repeatSubmenu = repeatMenu.getSubMenu();
			if (repeatSubmenu != null) {
				final Playlist.PlaylistRepeatMode repeatMode = this.getRepeatMode();
				final int repeat_id;
				switch (repeatMode) {
					case ALL_TRACKS:
						repeat_id = R.id.repeat_mode_all;
						break;
					case OFF:
						repeat_id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeat_id = R.id.repeat_mode_single;
						break;
					default:
						repeat_id = R.id.repeat_mode_off;
				}
				final MenuItem item = repeatSubmenu.findItem(repeat_id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Callback for the result from requesting the storage permission.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode,
			final String permissions[], final int[] grantResults) {
		// Codes 1 to 3 come from requestStoragePermission; a grant saves the track at the stored
		// position as ringtone, notification or alarm sound, and a denial only clears the request.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.saveAsSound(this.pendingRequestPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.saveAsSound(this.pendingRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.saveAsSound(this.pendingRequestPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
		}
		// The pending fields are cleared after any result, including codes handled by the base
		// class.
		this.pendingRequestType = -1;
		this.pendingRequestPosition = -1;
	}

	/**
	 * Continues a pending request once the write settings permission screen
	 * returns.
	 */
	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		// Code 50 is the write settings screen opened by requestWriteSettingsPermission; access
		// granted there continues with the storage permission using the stored type and position.
		if (requestCode == 50) {
			if (this.canWriteSystemSettings()) {
				if (this.pendingRequestType != -1 &&
						this.pendingRequestPosition != -1) {
					this.requestStoragePermission(this.pendingRequestType, this.pendingRequestPosition);
				}
			}
			else {
				// Without write access, the pending request is dropped.
				this.pendingRequestType = -1;
				this.pendingRequestPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Called when an item in the options menu is clicked.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean retval;
		switch (item.getItemId()) {
			case R.id.share: {
				final String trackName;
				String description = "";

				// With a track loaded in the service, the share text uses the service's
				// now-playing text unless it is empty or the no_track text, followed by the item's
				// URL when that is visible.
				if (this.audioService != null && this.audioService.hasTrack()) {
					trackName = this.audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0
							&& !trackName.equals(this.getString(R.string.no_track))) {
						description = this.getString(R.string.listening_to, trackName);
					}
					final AudioItem nowPlayingItem = this.audioService.getCurrentItem();
					if (nowPlayingItem != null && nowPlayingItem.isUrlVisible()) {
						if (description.length() > 0) {
							description += " ";
						}
						description += nowPlayingItem.uri;
					}
				} else if (this.playlist != null && this.playlist.currentIndex() != -1) {
					// Without a service track, the local playlist's current item is described the
					// same way as a shared context menu row.
					description = this.describeNowPlaying(this.playlist.currentItem());
				}
				// An empty description falls back to the listening_to text with the app name, so a
				// share always carries some text.
				if (description.length() == 0) {
					description = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
				}
				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, description);
				this.startActivity(shareIntent);
				retval = true;
				break;
			}
			case R.id.stop:
				if (this.audioService != null) {
					final Intent serviceIntent = new Intent(
							this.audioService.getStopAction(), null,
							this, this.audioService.getClass());
					this.startService(serviceIntent);
				}
				retval = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before expanding, so refreshTrackList can restore
				// it once the expanded playlist arrives.
				this.savePlaybackState();
				this.expandPlaylist();
				getAnalyticsEventName();
				this.getActivityTitleForAnalytics();
				retval = true;
				break;
			case R.id.shuffle_mode_on:
				// The shuffle items return false, so the base class also receives them.
				this.setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);
				retval = false;
				break;
			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, null);
				retval = false;
				break;
			case R.id.repeat_mode_off:
				// The repeat items act only when a playlist exists; with none they return false
				// and fall through to the base class.
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.PlaylistRepeatMode.OFF, null);
					retval = true;
				} else {
					retval = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, null);
					retval = true;
				} else {
					retval = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, null);
					retval = true;
				} else {
					retval = false;
				}
				break;
			// Going to the current track only shows the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				retval = true;
				break;
			default:
				retval = false;
		}
		if (!retval) {
			retval = super.onOptionsItemSelected(item);
		}
		return retval;
	}

	@Override
	protected void onToolbarSwatchReady(final int backgroundColor, final int foregroundColor) {
		// A background color of -1 leaves the controls' background unchanged; any other color
		// paints the music controls to match the toolbar.
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
			final LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}
		// A foreground color of -1 makes applyThemeColor fall back to the toolbar theme's text
		// color.
		this.applyThemeColor(foregroundColor);
	}

}
