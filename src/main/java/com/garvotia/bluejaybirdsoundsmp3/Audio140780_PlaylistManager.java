/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each result by broadcast. A LOAD puts a playlist into the static loadedPlaylist;
 * EXPAND and SAVE act on whatever is there, so they need an earlier LOAD or a call to
 * setLoadedPlaylist. Every status change is also committed to private shared preferences, so other
 * components can poll progress through readStatus, isLoading, isExpanding and isSaving. A CANCEL
 * is caught in onStartCommand on the main thread, which sets a flag and cancels the current loader
 * or expander while the worker may still be busy.
 */
package com.garvotia.bluejaybirdsoundsmp3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio140780_PlaylistManager extends IntentService {
	/**
	 * Last value passed to setStatus; volatile because onDestroy reads it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status;

	/**
	 * Latest expander and loader, kept so onStartCommand and onDestroy can cancel them from the
	 * main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;

	private volatile Playlist.PlaylistFile loader;

	/**
	 * Only ever set to true, in onStartCommand, so once set it marks every later request handled
	 * by this instance as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it is shared with callers and outlives this service instance; replaced only by a
	 * successful LOAD or EXPAND, or by setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;

	public Audio140780_PlaylistManager() {
		super("Audio140780_PlaylistManager");

		// Only the in-memory value; preferences keep their old status until setStatus runs.
		status = PlaylistStatus.UNKNOWN;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Returns a playlist only if the load was neither cancelled nor failed and the file is fresh;
	 * otherwise returns null with status left at LOADING, or set to STALE, NOT_FOUND or
	 * ERROR_LOADING. The clock is read before loading, so load time does not count towards the
	 * age. A maxAge of zero or less turns the age check off. Example: maxAge 86400000 and a file
	 * last modified 25 hours before, so diff is 90000000, which is over maxAge and gives STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		long readTime;
		long now;
		long diff;

		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();

		if (loader != null) {
			try {
				now = System.currentTimeMillis();
				loader.load(this, filename);
				readTime = loader.lastModified;

				if (!loader.isCancelled() && !loader.hasFailed()) {
					diff = now - readTime;

					// A negative diff means a modification time later than now, which is also
					// treated as stale.
					if (maxAge > 0 && (diff < 0 || diff > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException notFound) {
				// FileNotFoundException is an IOException, so it has to be caught first to get
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioError) {
				ioError.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored. The stored string must be a PlaylistStatus
	 * name, as setStatus writes, or valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status;
		SharedPreferences prefs;

		status = PlaylistStatus.UNKNOWN;
		prefs = cw.getSharedPreferences("com.garvotia.bluejaybirdsoundsmp3.Audio140780.PlaylistManager", ContextWrapper.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename. On success it broadcasts PLAYLIST_SAVED
	 * and returns early, so the error tail runs only for bad arguments or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);

			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.garvotia.bluejaybirdsoundsmp3.Audio140780.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);

				return;
			} catch (IOException error) {
				error.printStackTrace();
			}
		}

		// The error broadcast carries the filename, which may be null here.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a readStatus from another component sees the new value as
	 * soon as this returns; blocking is acceptable on the worker thread.
	 */
	private void setStatus(PlaylistStatus sts) {
		status = sts;

		SharedPreferences prefs = getSharedPreferences("com.garvotia.bluejaybirdsoundsmp3.Audio140780.PlaylistManager", ContextWrapper.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();

			if (prefsEdit != null) {
				prefsEdit.putString("STATUS", sts.name());
				prefsEdit.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers set the error status before calling; null
	 * filename or ID extras are left out.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.garvotia.bluejaybirdsoundsmp3.Audio140780.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
			broadcastIntent.putExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistID != null) {
			broadcastIntent.putExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}

		sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns true if the stored status is EXPANDING.
	 *
	 * @param cw context setting for 'this' caller.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if the stored status is LOADING or EXPANDING.
	 *
	 * @param cw context setting for 'this' caller.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);

		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);

		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A running save is not marked cancelled, so it can finish writing its file; loads and
		// expansions are stopped.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Intent broadcastIntent;
		Playlist playlist;
		String action;
		boolean saveAfterExpand;

		if (intent != null) {
			action = intent.getAction();

			if ("com.garvotia.bluejaybirdsoundsmp3.Audio140780.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms, that is 24 hours.
				long maxAge = intent.getLongExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				playlist = null;

				if ((filename != null) && (!"".equals(filename))) {
					playlist = loadPlaylist(filename, maxAge);

					// Checked after the load returns: the cancel flag, or either task reporting
					// cancelled, overrides the status loadPlaylist set with CANCELLED_LOADING. The
					// expander here may be one left from an earlier EXPAND in this instance.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								broadcastIntent = new Intent();
								broadcastIntent.setAction("com.garvotia.bluejaybirdsoundsmp3.Audio140780.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								loadedPlaylist = playlist;
								broadcastIntent.putExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							// Sent when the load finished without a playlist; the status extra,
							// such as STALE or NOT_FOUND, tells the receiver why.
							broadcastIntent = new Intent();
							broadcastIntent.setAction("com.garvotia.bluejaybirdsoundsmp3.Audio140780.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// Reached when the filename extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.garvotia.bluejaybirdsoundsmp3.Audio140780.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String newPlaylistID;
				Resources res;
				String[] filesMap;
				String[] titlesMap;
				String[] descriptionsMap;
				String[] trackTypesMap;
				playlist = loadedPlaylist;

				if (playlist != null) {
					// Captured before expansion so the later error broadcasts can name the
					// playlist even after playlist becomes null.
					newPlaylistID = playlist.id;
					// All four array IDs must be supplied; a missing extra gives 0, which
					// getStringArray cannot resolve.
					int filesMapResID = intent.getIntExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesMapResID = intent.getIntExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsMapResID = intent.getIntExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesMapResID = intent.getIntExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off; a null one passes this check, but
					// savePlaylist then rejects it with ERROR_SAVING.
					saveAfterExpand = (!"".equals(filename)) && intent.getBooleanExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
					} else if (playlist != null) {
						res = getResources();

						if (res != null) {
							// The constructor takes only id and title, so the other metadata is
							// copied onto the expander below.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

							if (expander != null) {
								filesMap = res.getStringArray(filesMapResID);
								titlesMap = res.getStringArray(titlesMapResID);
								descriptionsMap = res.getStringArray(descriptionsMapResID);
								trackTypesMap = res.getStringArray(trackTypesMapResID);
								expander.title = playlist.title;
								expander.annotation = playlist.annotation;
								expander.creator = playlist.creator;
								expander.created = playlist.created;
								// The expanded playlist is a new object built from the four
								// resource arrays, and replaces the local reference.
								playlist = expander.expand(filesMap, titlesMap, descriptionsMap, trackTypesMap).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}

					// Checked first, so a cancel that arrives during expansion reports
					// CANCELLED_EXPANDING even if a playlist was built, and loadedPlaylist stays
					// unchanged.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, newPlaylistID);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction("com.garvotia.bluejaybirdsoundsmp3.Audio140780.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							broadcastIntent.putExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcastIntent);
						}

						// The save runs right away on the same worker thread, moving the status
						// from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpand) {
							savePlaylist(playlist, filename);
						}
					} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, newPlaylistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.garvotia.bluejaybirdsoundsmp3.Audio140780.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is shared at this moment; if none is loaded,
				// savePlaylist reports ERROR_SAVING.
				playlist = loadedPlaylist;
				String filename = intent.getStringExtra("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.garvotia.bluejaybirdsoundsmp3.Audio140780.PlaylistManager.action.CANCEL".equals(action)) {
				// Nothing to do on the worker thread; onStartCommand already acted on the cancel
				// when the intent arrived.
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			if ("com.garvotia.bluejaybirdsoundsmp3.Audio140780.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// Asks the service to stop, which leads to onDestroy cancelling any task that is
				// still pending or running.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
