package com.garvotia.bluejaybirdsoundsmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves the Playlist
 * on a single background thread.
 * Intent actions supported: ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE and ACTION_CANCEL.
 * 
 * Broadcasts sent: BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
 * BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED and BROADCAST_ERROR.
 */
public class Audio140781_PlaylistManager extends IntentService {
	
	/**
	 * Action types that can be performed (intent values).
	 */
	
	//  used to cancel an existing operation
	private static final String ACTION_CANCEL = "com.garvotia.bluejaybirdsoundsmp3.Audio140781.PlaylistManager.action.CANCEL";
	
	//  loads playlist from device storage
	private static final String ACTION_LOAD = "com.garvotia.bluejaybirdsoundsmp3.Audio140781.PlaylistManager.action.LOAD";
	
	// expands a Playlist from resources
	private static final String ACTION_EXPAND = "com.garvotia.bluejaybirdsoundsmp3.Audio140781.PlaylistManager.action.EXPAND";
	
	// Saves a Playlist to device storage
	private static final String ACTION_SAVE = "com.garvotia.bluejaybirdsoundsmp3.Audio140781.PlaylistManager.action.SAVE";
	
	/**
	 * Parameters of ACTION_LOAD intents (the file name is also used by ACTION_EXPAND and ACTION_SAVE).
	 */
  	
  	// The name of the file to use to save or load the Playlist.
  	private static final String EXTRA_FILENAME = "com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.FILENAME";

  	// The maximum age in milliseconds of a file to be still considered 'fresh'.
  	private static final String EXTRA_MAX_AGE_MILLISECS = "com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
  	
  	/** 
  	 *  Parameters set only in ACTION_EXPAND intents.
  	 */
  	
  	// Parameters to expand upon the playlist from resource arrays.
  	
  	// resource ID of the list of tracks as Strings of the URIs of the tracks.
  	private static final String EXTRA_FILES_RES_ID = "com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.FILES_RES_ID";
  	
  	// resource ID of the list of user-friendly titles
  	private static final String EXTRA_TITLES_RES_ID = "com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.TITLES_RES_ID";
  	
  	// resource ID of the list longer, more detailed descriptions of the tracks
  	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  	
  	// resource ID of the list of user-friendly track types
  	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  	
  	// Boolean indicating whether the expanded Playlist should immediately be saved after expansion
  	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  	
  	/**
  	 *  Parameters set only in broadcast messages.
  	 */
  	
  	// Status, takes the names of the PlaylistStatus values.
  	private static final String EXTRA_STATUS = "com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.STATUS";
  	
  	// Playlist ID of the Playlist being expanded
  	private static final String EXTRA_PLAYLIST_ID = "com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.PLAYLIST_ID";
  	
  	/**
	 * Broadcast intent actions sent by this Service.
	 */
  	
  	// broadcast sent in reply to ACTION_LOAD, if the Playlist could be successfully restored from device storage.
  	private static final String BROADCAST_PLAYLIST_LOADED = "com.garvotia.bluejaybirdsoundsmp3.Audio140781.PlaylistManager.broadcast.PLAYLIST_LOADED";
  	
  	// broadcast send in reply to ACTION_LOAD, if no Playlist (fresh or stale) could be loaded.
  	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.garvotia.bluejaybirdsoundsmp3.Audio140781.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  	
  	// broadcast sent in reply to ACTION_EXPAND
  	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.garvotia.bluejaybirdsoundsmp3.Audio140781.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  
  	// broadcast sent in reply to ACTION_SAVE
  	private static final String BROADCAST_PLAYLIST_SAVED = "com.garvotia.bluejaybirdsoundsmp3.Audio140781.PlaylistManager.broadcast.PLAYLIST_SAVED";

  	// broadcast sent on errors and cancellations, with EXTRA_STATUS attached.
  	private static final String BROADCAST_ERROR = "com.garvotia.bluejaybirdsoundsmp3.Audio140781.PlaylistManager.broadcast.ERROR";

  	/**
  	 * Keys used in the SharedPreferences file of this Service.
  	 */
  	
  	// String - status of most recent playlist operation.
  	private static final String PREF_STATUS = "STATUS";
  	
  	// Reference to the current Playlist
  	private static Playlist currentPlaylist = null;
  
  	//  Indicates whether this Service was cancelled at any point.
  	private volatile boolean cancelled;
  	
  	//  Playlist.PlaylistFile instance that persists to device storage.
	private volatile Playlist.PlaylistFile playlistStore;
  	
  	//  Playlist.PlaylistExpander instance that expands Playlists from resources.
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	// Status of the most recent operation.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  	/**
  	 * IntentService runs each queued intent in turn on one worker thread, and this name labels
  	 * that thread. The volatile fields are written from onStartCommand on the main thread and read
  	 * on the worker.
  	 */
  	public Audio140781_PlaylistManager() 
  		{
  			super("Audio140781_PlaylistManager");
  		}
  	
  	/**
   	 * Takes the current state of the playlist (whether we're loading, saving, expanding or not doing anything at the moment) and makes it a persistent value, using SharedPrefs, that we can retrieve at any point in time.
   	 * @param newStatus instance of PlaylistStatus
   	 */
   	private void setStatus(PlaylistStatus newStatus) {
   		// The field feeds this instance's broadcasts and onDestroy. The preference copy lets the
   		// static getStatus read the status without a service instance. commit() writes
   		// synchronously, so a read after this call sees the new value.
   		status = newStatus; // also save it in an instance field.
   		// This file name must match the one in getStatus, or readers only ever get UNKNOWN.
   		SharedPreferences prefs = getSharedPreferences("com.garvotia.bluejaybirdsoundsmp3.Audio140781.PlaylistManager", Context.MODE_PRIVATE);
   		if (prefs != null) {
	   		SharedPreferences.Editor ed = prefs.edit();
	   		if (ed != null) {
	   			ed.putString(PREF_STATUS, newStatus.name()); // save the String equivalent of newStatus.
	   			ed.commit(); // save the changes immediately.
	   		}
   		}
   	}
   	
   	/**
   	 * Retrieves the current persistent state of the Playlist.
   	 * @param context ContextWrapper instance
   	 * @return PlaylistStatus
   	 */
   	static PlaylistStatus getStatus(ContextWrapper context) {
   		// UNKNOWN is returned until some status has been written.
   		PlaylistStatus status = PlaylistStatus.UNKNOWN;
   		// Same preferences file as setStatus.
   		SharedPreferences prefs = context.getSharedPreferences("com.garvotia.bluejaybirdsoundsmp3.Audio140781.PlaylistManager", Context.MODE_PRIVATE);
   		if (prefs != null) {
   	   		// valueOf throws IllegalArgumentException if the stored name is no longer a
   	   		// PlaylistStatus value, for example after one is renamed.
   	   		if (prefs.contains(PREF_STATUS))
   	   			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
   		}
   		return status;
   	}
   	
   	/**
   	 * Convenience method to see quickly if the Playlist is currently being expanded from resources.
   	 * @param context ContextWrapper instance
   	 * @return boolean true if we're currently expanding the Playlist, false otherwise.
   	 */	
   	static boolean isExpanding(ContextWrapper context)
   		{	
   			PlaylistStatus status = getStatus(context);
   			return (status == PlaylistStatus.EXPANDING);
   		}
   	
   	/**
   	 * Convenience method to see quickly if the Playlist is currently being loaded from device storage.
   	 * @param context ContextWrapper instance
   	 * @return boolean true if we're currently loading a Playlist, false otherwise.
   	 */	
   	static boolean isLoading(ContextWrapper context)
   		{	
   			// EXPANDING also counts as loading here.
   			PlaylistStatus status = getStatus(context);
   			return (
   					(status == PlaylistStatus.LOADING) || // playlist is still loading
   					(status == PlaylistStatus.EXPANDING) // playlist is expanding.
   					);
   		}
   	
   	/**
   	 * Convenience method to see quickly if the Playlist is currently being saved to device storage.
   	 * @param context ContextWrapper instance
   	 * @return boolean true if we're currently saving the Playlist, false otherwise.
   	 */	
   	static boolean isSaving(ContextWrapper context)
   		{	
   			// EXPANDING also counts as saving here, since an expansion may end with a save.
   			PlaylistStatus status = getStatus(context);
   			return (
   					(status == PlaylistStatus.SAVING) ||
   					(status == PlaylistStatus.EXPANDING) // playlist is expanding.
   					);
   		}
   	
  	/**
   	 * @return the current Playlist, or null if there is none
   	 */
  	static Playlist getCurrentPlaylist() {
  		// This is a static field shared by every caller in the process. It is not persisted, so it
  		// is null in a new process until a load, an expansion or setCurrentPlaylist sets it.
  		return currentPlaylist;
  	}
  	
  	/**
   	 * Sets the current Playlist, the one that ACTION_EXPAND and ACTION_SAVE work on.
   	 * @param existingPlaylist the new current Playlist
   	 */
   	static void setCurrentPlaylist(Playlist existingPlaylist) {
   		currentPlaylist = existingPlaylist;
   	}
  	
  	@Override
	public void onCreate() {
		super.onCreate();
	}
  	
  	/**
   	 * Cancels any file transfer in progress (unless the Playlist is being saved) and any running expansion, then stops the Service.
   	 */
   	@Override
 	public void onDestroy() {
   		// While status is SAVING the store's transfer is left running. Cancelling is signalled by
   		// setting cancelReason, not by a call.
   		if (
   				(status != PlaylistStatus.SAVING) && // if we're not saving the Playlist at the moment, we can cancel any of the other operations safely.
   				(playlistStore != null) &&
   				(playlistStore.isPending() || playlistStore.isRunning())
   			)
   			playlistStore.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED; // if there is any stream transferring in progress, cancel it.
   		
   		// Both a running and a pending expansion are cancelled.
   		if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel(); // if there was an expansion in progress, cancel the Playlist expansion.
   		
 		// stop the service.
 		super.onDestroy();
 	}
  
	@Override
	protected void onHandleIntent(Intent intent) {
		
		// Set to 1 only by ACTION_EXPAND, and only when EXTRA_SAVE_AFTER_EXPANDING is true.
		int saveAfterExpand = 0;
		
		// A null intent does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				
				// LOADING is written first, so getStatus reports it for the whole request.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 1000 * 60 * 60 * 24 = 86,400,000 ms. loadPlaylist treats 0 or
				// less as no age limit.
				long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // files older than 1 day are stale.
				
				// A null filename is not attached to the error broadcast, but an empty one is.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					
					return;
				}

				// loadPlaylist leaves the status at FRESH, STALE, NOT_FOUND or ERROR_LOADING. It
				// stays LOADING when the store reports cancelled or failed.
				Playlist newlist = loadPlaylist(filename, maxage);
				
				// This is checked after the load, so a cancel that arrives during the load
				// overrides a successful result. playlistExpander still holds whatever an earlier
				// ACTION_EXPAND left in it.
				if (cancelled || // this instance of the Service was cancelled
					(playlistStore != null && playlistStore.isCancelled()) || // loading playlistStore was cancelled.
					(playlistExpander != null && playlistExpander.isCancelled()) // loading playlistExpander was cancelled.
				   )
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (newlist == null) {
					Intent bintent = new Intent();
					bintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					bintent.addCategory(Intent.CATEGORY_DEFAULT);

					bintent.putExtra(EXTRA_STATUS, status.name());
					bintent.putExtra(EXTRA_FILENAME, filename);
					// send broadcast.
					sendBroadcast(bintent);
				} else if (newlist != null) { // apply the newly loaded playlist
					// This broadcast carries no status. currentPlaylist is replaced before
					// sending, so receivers calling getCurrentPlaylist already see the loaded
					// list.
					Intent bintent = new Intent();
					bintent.setAction(BROADCAST_PLAYLIST_LOADED);
					bintent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// make the loaded playlist the current one
					currentPlaylist = newlist;
					bintent.putExtra(EXTRA_FILENAME, filename);
					
					// send broadcast.
					sendBroadcast(bintent);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Expansion builds on the current playlist: its id, title and metadata carry over
				// to the new one.
				final Playlist oldplaylist = getCurrentPlaylist();
				if (oldplaylist == null) {
					// nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String oldid = oldplaylist.id;
				
				//  Get playlist resource IDs.
				final int urls_res = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				// A missing resource-ID extra gives 0. getStringArray throws
				// Resources.NotFoundException for an ID that does not exist.
				final int titles_res = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descs_res = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int types_res = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename also passes this test. The later save then reports ERROR_SAVING.
				if (!"".equals(filename) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)))
					saveAfterExpand = 1;
				      
				Playlist newplaylist = null;
	
				if (cancelled) {
					// cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldid);
				} else if (oldplaylist != null) { // expand the current playlist from the resource arrays
			  	    Resources res = getResources();
			  	    if (res != null) {
			  	    	// A new expander replaces the field on each request, so ACTION_CANCEL and
			  	    	// onDestroy reach the running one.
			  	    	playlistExpander = new Playlist.PlaylistExpander(oldplaylist.id, oldplaylist.title);
			  	    	if (playlistExpander != null) {
			  	    		String[] urls = res.getStringArray(urls_res);
			  	    		String[] titles = res.getStringArray(titles_res);
			  	    		String[] descs = res.getStringArray(descs_res);
			  	    		String[] types = res.getStringArray(types_res);

			  	    		// copy the properties of the current playlist to the expander.
			  	    		playlistExpander.description = oldplaylist.description;
			  	    		playlistExpander.creator = oldplaylist.creator;
			  	    		playlistExpander.category = oldplaylist.category;
			  	    		playlistExpander.version = oldplaylist.version;
			  	        
			  	    		newplaylist = playlistExpander.expand(urls, titles, descs, types).build();
			  	    	}
			  	    }
				}
				
		  	    // This is checked after build(), so a cancel during expansion wins even if a
		  	    // playlist was built.
		  	    if ((playlistExpander != null && playlistExpander.isCancelled())) { // playlist was cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldid);
				} else if (newplaylist != null) {
					// currentPlaylist is replaced and announced before the optional save. A failed
					// save does not undo the expansion.
					setStatus(PlaylistStatus.EXPANDED);
		  	    	Intent bintent = new Intent();
					bintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					bintent.addCategory(Intent.CATEGORY_DEFAULT);
					// apply playlist update to the application immediately.
					currentPlaylist = newplaylist;
					bintent.putExtra(EXTRA_PLAYLIST_ID, newplaylist.id);
					// send broadcast.
					sendBroadcast(bintent);
					// save the playlist to a file.
					if (saveAfterExpand == 1)
						savePlaylist(newplaylist, filename);
		  	    } else if (status != PlaylistStatus.CANCELLED_EXPANDING) { // expansion failed.
		  	    	// This is reached when resources are unavailable or build() returned null.
		  	    	setStatus(PlaylistStatus.ERROR_EXPANDING);
		  	    	broadcastError(null, oldid);
		  	    }
				
			} else if (ACTION_SAVE.equals(action)) {
				
				// savePlaylist sets SAVING again. A null current playlist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlisttosave = getCurrentPlaylist(); // get a reference to the playlist we're about to save.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlisttosave, filename);
			
			} else if (ACTION_CANCEL.equals(action)) {
				// do nothing, cancelling is handled in onStartCommand
			}	
		}
	}
	
	/**
	 * Loads a Playlist from the device storage.
	 * @param filename filename of the Playlist stored on device storage.
	 * @param maxage maximum age in milliseconds of the file to be still considered "fresh" (0 or less: no limit).
	 * @return The loaded Playlist or null if the loading failed.
	 */
	private Playlist loadPlaylist(final String filename, final long maxage) {
		// A new store replaces the field on each load, so a cancel reaches the transfer now
		// running.
		Playlist newlist = null;
		
		playlistStore = new Playlist.PlaylistFile();
  	    
  	    if (playlistStore != null) {
  	    	// try to load the playlist
  	    	try {
  	    		// The age is measured from this moment, before the file is read.
  	    		long now = System.currentTimeMillis();
  	    		playlistStore.load(this, filename);
  	    		// A cancelled or failed load returns null and leaves the status as the caller set
  	    		// it.
  	    		if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
  	    			// loading was cancelled or failed here.
  	    		} else {
  		    		// This is the file's age in ms. With the default limit, a file written 2 h ago
  		    		// gives 7,200,000 ≤ 86,400,000, so it is fresh. A timestamp in the future
  		    		// gives a negative age and counts as stale.
  		    		long age = now - playlistStore.lastModified;
  		    		if (maxage > 0 && (age < 0 || age > maxage)) {
  		    			// cache file is stale!
   						setStatus(PlaylistStatus.STALE);
  		    		} else {
  		    			// the cache file is fresh, take the playlist from it.
  		    			newlist = playlistStore.createPlaylist(this);
  		    			// set status explicitly.
  						setStatus(PlaylistStatus.FRESH);
  		    		}
  	    		}
			} catch (FileNotFoundException e) {
				// just return null.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// just return null.
				e.printStackTrace();
				// Other IOExceptions end up here. FileNotFoundException is a subclass, so it has
				// to be caught first to give NOT_FOUND.
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
  	    }
  	    
  	    return newlist;
	}
	
	/**
	 * Attempts to save a Playlist to device storage. (Faults if the Playlist or the file name is missing)
	 * @param saveplaylist Reference to the playlist being saved.
	 * @param filename The file name to store the Playlist in.
	 */
	private void savePlaylist(final Playlist saveplaylist, final String filename) {
		// A null playlist or a null or empty filename goes straight to ERROR_SAVING.
		if (saveplaylist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// save the data to a cache file (rewrites the file).
			playlistStore = new Playlist.PlaylistFile(saveplaylist);
			
			if (playlistStore == null)
				return;
			else {
				try {
					// SAVED and the broadcast follow only if save() returns without throwing.
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// send broadcast that the playlist has been saved
	  				Intent bintent = new Intent();
	  				bintent.setAction(BROADCAST_PLAYLIST_SAVED);
	  				bintent.addCategory(Intent.CATEGORY_DEFAULT);
	  				// attach the file name to the Intent instance
	  				bintent.putExtra(EXTRA_FILENAME, filename);
	  				// send broadcast.
	  				sendBroadcast(bintent);
	  				// Returning skips the error reporting below.
	  				return;
				} catch (IOException e) {
					// do nothing but set ERROR_SAVING
					e.printStackTrace();
				}
			}
		}
		// Reached for missing input or an IOException during save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null); // display save error.
	}
	
	/**
	 * Broadcasts errors that occur in Playlist operations.
	 * @param filename the name of the file being saved or loaded when the error occurred. (set null if irrelevant)
	 * @param puid the ID of the playlist being expanded when the error occurred. (set null if irrelevant)
	 */
	private void broadcastError(final String filename, final String puid) {
    	// EXTRA_STATUS is read from the field, so callers must call setStatus before this.
    	Intent bintent = new Intent();
		bintent.setAction(BROADCAST_ERROR);
		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		// attach the latest status code
		bintent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			bintent.putExtra(EXTRA_FILENAME, filename);
		if (puid != null)
			bintent.putExtra(EXTRA_PLAYLIST_ID, puid);
		// send broadcast.
		sendBroadcast(bintent);
	}
	
	/**
	 * Handles ACTION_CANCEL as soon as it is delivered, before the queued intents are processed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
		{
			if (intent != null) {
				String action = intent.getAction();
				// onStartCommand runs on the main thread when the intent arrives, so a cancel
				// takes effect while the worker is still busy with an earlier intent.
				if (ACTION_CANCEL.equals(action)) {
					// cancel this instance here.
					cancelled = true;
					// cancel the file transfer.
					if (playlistStore != null)
						playlistStore.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
					// cancel the expansion operation.
					if (playlistExpander != null)
						playlistExpander.cancel();
					// we're done!
					stopSelf();
				}
			}
			
			// super queues every intent, including ACTION_CANCEL, which onHandleIntent then
			// ignores.
			return super.onStartCommand(intent, flags, startId);
		}
}
