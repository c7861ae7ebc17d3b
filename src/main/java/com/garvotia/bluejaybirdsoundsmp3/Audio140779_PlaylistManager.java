/*
 * Runs playlist loading, expansion and saving as queued background jobs and reports each outcome
 * by broadcast. onHandleIntent dispatches LOAD, EXPAND and SAVE actions to loadPlaylist, the
 * expander and savePlaylist, and each step records its progress through setStatus. That status is
 * kept both in memory and in shared preferences, which is how the static getters report it to
 * other components. A CANCEL intent is handled on arrival in onStartCommand by setting flags that
 * the worker checks once its current step returns. The static currentPlaylist is written by a
 * successful load or expand and read by EXPAND and SAVE, so those two need an earlier load or a
 * call to setCurrentPlaylist.
 */
package com.garvotia.bluejaybirdsoundsmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio140779_PlaylistManager extends IntentService 
{

	// Playlist file used for the current load or save
	private volatile Playlist.PlaylistFile     loader;
	/**
	 * Set only by the EXPAND branch. Volatile because onStartCommand and onDestroy read it on the
	 * main thread while the worker thread may be using it.
	 */
	private volatile Playlist.PlaylistExpander expander; 

	/**
	 * Set to true by a CANCEL intent. Nothing in this class clears it, so every later LOAD or
	 * EXPAND in the same service instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	
    /* ------------------------------------------------------------------------------------------------------ 
	 * 	Private fields
	 * ------------------------------------------------------------------------------------------------------ */

	// status, also stored to shared preferences
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it is shared by every instance of the service and by callers of the static
	 * accessors.
	 */
	private static Playlist currentPlaylist;
	
    /* ------------------------------------------------------------------------------------------------------ 
	 * 	Constructor 
	 * ------------------------------------------------------------------------------------------------------ */
	public Audio140779_PlaylistManager() 
	{
		super("Audio140779_PlaylistManager");
	}
	
    /* ------------------------------------------------------------------------------------------------------ 
	 * Internal use by owner
	 * ------------------------------------------------------------------------------------------------------ */
    static boolean isSavingOrExpanding(ContextWrapper ctx) 
    {
    	// Reads the persisted status rather than the field, so it works when the service is not
    	// running. It may then return the final status of an earlier run.
    	PlaylistStatus s = getStatus (ctx);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) 
    {
    	PlaylistStatus s = getStatus (ctx);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper ctx) 
    {
    	PlaylistStatus s = getStatus (ctx);
		return s == PlaylistStatus.EXPANDING;
    }
    
    static PlaylistStatus getStatus(ContextWrapper ctx)
    {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Returns UNKNOWN when no status was ever stored. setStatus stores s.name(), which valueOf
		// maps back to the same constant.
		SharedPreferences prefs = ctx.getSharedPreferences ("com.garvotia.bluejaybirdsoundsmp3.Audio140779.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains ("STATUS"))
			status = PlaylistStatus.valueOf (prefs.getString ("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
    }
    
    static Playlist getCurrentPlaylist (){ return currentPlaylist; }
    static void setCurrentPlaylist (Playlist playlist){ currentPlaylist = playlist; }
    
    /* ------------------------------------------------------------------------------------------------------ 
	 * Implements service lifecycle 
	 * ------------------------------------------------------------------------------------------------------ */
    @Override
    public void onCreate() 
    {
    	super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
    	// Runs on the main thread as each intent arrives, before it is queued. A CANCEL therefore
    	// takes effect at once instead of waiting behind the job in progress.
    	if (intent != null)
    	{
            final String action = intent.getAction();
            if ("com.garvotia.bluejaybirdsoundsmp3.Audio140779.PlaylistManager.action.CANCEL".equals (action))
            {
            	cancelled = true;
            	if (loader != null)
	            	loader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
            	if (expander != null)
	        		expander.cancel();
            	// Requests shutdown of the service, which leads to onDestroy below.
            	stopSelf(); 
            }
    	}
        // Queues the intent for onHandleIntent, including CANCEL, which that method ignores.
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
	public void onDestroy() 
	{
		// A running save is left to finish; a running load is cancelled.
		if (status != PlaylistStatus.SAVING  
    		&& loader != null && (loader.isPending() || loader.isRunning()))
    	{
    		loader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
    	}
		
		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
			{
	    		expander.cancel();
			}
		}
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent (Intent intent) 
    {
        if (intent != null) 
        {
            final String action = intent.getAction();
            if ("com.garvotia.bluejaybirdsoundsmp3.Audio140779.PlaylistManager.action.LOAD".equals (action)) 
            {
				setStatus (PlaylistStatus.LOADING);
            	
				String filename = intent.getStringExtra ("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.FILENAME");
				// The default maximum age is 24 × 60 × 60 × 1000 ms, one day.
				long maxage = intent.getLongExtra ("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if (filename == null || "".equals (filename))
				{
					setStatus (PlaylistStatus.ERROR_LOADING);
					broadcastError (filename, null);
				}
				else 
				{
					// loadPlaylist handles setting STALE or NOT_FOUND
					Playlist playlist = loadPlaylist (filename, maxage);

					// Cancellation is checked first, so a cancelled run reports CANCELLED_LOADING
					// even if a playlist came back.
					if (cancelled 
						|| ( loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled()))
					{
						setStatus (PlaylistStatus.CANCELLED_LOADING);
						broadcastError (filename, null);
					}
					else if (playlist == null)
					{
						// Status here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING. It stays LOADING if the loader failed without throwing.
						Intent result = new Intent();
						result.setAction ("com.garvotia.bluejaybirdsoundsmp3.Audio140779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						result.addCategory (Intent.CATEGORY_DEFAULT);
						result.putExtra ("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.STATUS", status.name());
						result.putExtra ("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast (result);
					}
					else if (playlist != null)
					{
						Intent result = new Intent();
						result.setAction ("com.garvotia.bluejaybirdsoundsmp3.Audio140779.PlaylistManager.broadcast.PLAYLIST_LOADED");
						result.addCategory (Intent.CATEGORY_DEFAULT);
						// Status is already FRESH, set by loadPlaylist before it returned.
						currentPlaylist = playlist;
						result.putExtra ("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast (result);
					}
				}
            } 
            else if ("com.garvotia.bluejaybirdsoundsmp3.Audio140779.PlaylistManager.action.EXPAND".equals (action)) 
            {				
				setStatus (PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// Copies the static reference to a local, so the steps below work on one playlist
				// even if another thread replaces it.
				Playlist pl = currentPlaylist;
				
				if (pl == null)
            	{
            		setStatus (PlaylistStatus.ERROR_EXPANDING);
            		broadcastError (null, null);
            	}
				else
				{
					String plid = pl.id;
	            	// All four ids must name string-array resources. The default of 0 names no
	            	// resource.
	            	int files_res_id = intent.getIntExtra ("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.FILES_RES_ID", 0);
	            	int titles_res_id = intent.getIntExtra ("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
	            	int descriptions_res_id = intent.getIntExtra ("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	            	int track_types_res_id = intent.getIntExtra ("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	            	String filename = intent.getStringExtra ("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.FILENAME");
	            	// A missing filename gets past the empty-string test, but savePlaylist then
	            	// rejects null and reports ERROR_SAVING.
	            	boolean save = !"".equals (filename)
					    	       && intent.getBooleanExtra ("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled)
					{
		            	setStatus (PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError (null, pl.id);
					}
	            	else 
	            	{
	            		Resources res = getResources();
						if (res != null) 
						{   		
							expander = new Playlist.PlaylistExpander (pl.id, pl.title);
							if (expander != null)
							{
								String[] files        = res.getStringArray (files_res_id);
							    String[] titles       = res.getStringArray (titles_res_id);
							    String[] descriptions = res.getStringArray (descriptions_res_id);		
							    String[] track_types  = res.getStringArray (track_types_res_id);
							    
							    // Copies the identity and timestamps of the current playlist onto
							    // the expanded one.
							    expander.created = pl.created;
							    expander.updated = pl.updated;
							    expander.location = pl.location;
							    
							    // Passes the four arrays in the order files, titles, descriptions,
							    // track types. build() yields a new Playlist rather than changing
							    // pl.
							    playlist = expander.expand (files, titles, descriptions, track_types).build();
							}
						}
	            	}
					
					// A cancel that arrives during expand() is reported as cancelled, not as
					// success.
					if (expander != null && expander.isCancelled())
					{
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, plid);
					}
	            	else if (playlist != null)
	            	{
	    				setStatus (PlaylistStatus.EXPANDED);
		            	Intent result = new Intent ();
		            	result.setAction ("com.garvotia.bluejaybirdsoundsmp3.Audio140779.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		            	result.addCategory(Intent.CATEGORY_DEFAULT);
		            	
		            	// Replaces the shared playlist, so a later SAVE writes the expanded
		            	// version.
		            	currentPlaylist = playlist;
		            	result.putExtra ("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		            	sendBroadcast (result);
		            	
		            	if (save)
		            	{
			            	// Runs after the EXPANDED broadcast, so listeners get
			            	// PLAYLIST_EXPANDED before PLAYLIST_SAVED. Status then moves from
			            	// EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
			            	savePlaylist (playlist, filename);
		            	}
	            	}
	              	else if (status != PlaylistStatus.CANCELLED_EXPANDING)
	            	{
	            		setStatus (PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError (null, plid);
	            	}
				}
            } 
            else if ("com.garvotia.bluejaybirdsoundsmp3.Audio140779.PlaylistManager.action.SAVE".equals (action)) 
            {
				setStatus (PlaylistStatus.SAVING);
            	String filename = intent.getStringExtra ("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.FILENAME");
            	// A null current playlist or filename ends in ERROR_SAVING.
            	savePlaylist (currentPlaylist, filename);
            } 
            else if ("com.garvotia.bluejaybirdsoundsmp3.Audio140779.PlaylistManager.action.CANCEL".equals (action))
            {
            	// handled in onStartCommand
            }
        }
    }

	/* ------------------------------------------------------------------------------------------------------ 
	 * Loading and saving 
	 * ------------------------------------------------------------------------------------------------------
	 */
	// Loads the playlist from a local file. Returns null if the file is missing, older than
	// max_age_millisecs (when positive) or could not be read.
	//	
	private Playlist loadPlaylist (String filename, long max_age_millisecs)
	{
		Playlist playlist = null;
		// Stored in the field rather than a local, so onStartCommand and onDestroy can mark it
		// cancelled while load() runs.
		loader = new Playlist.PlaylistFile();

		if (loader != null)
		{
			try 
			{
				// The time is taken before load(), so age is measured from the start of the
				// request.
				long time = System.currentTimeMillis();
				loader.load (this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = time - loader.lastModified;
					// Example: a maximum of 86400000 and a file modified 90000000 ms earlier gives
					// age > max, so the result is STALE and null. A negative age, meaning a file
					// dated in the future, is also stale. A maximum of zero or less skips the
					// check.
					if (max_age_millisecs > 0 && (age < 0L || age > max_age_millisecs))
						setStatus (PlaylistStatus.STALE);
					else 
					{
					    playlist = loader.createPlaylist (this);
						setStatus (PlaylistStatus.FRESH);
					}
				}
			} 
			catch (FileNotFoundException ex) 
			{
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// before the general one.
				setStatus (PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException ex) 
			{
				ex.printStackTrace();
				setStatus (PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist (Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals (filename))
		{
			setStatus (PlaylistStatus.SAVING);
	    	// Replaces the loader field. onDestroy then sees status SAVING and leaves this save
	    	// running.
	    	loader = new Playlist.PlaylistFile (playlist);
	    	if (loader == null)
	    		return;
	    		
    		try 
	    	{
	    		loader.save (this, filename);
	    		
	    		setStatus (PlaylistStatus.SAVED);
	    		
	    		Intent result = new Intent ();
	    		result.setAction ("com.garvotia.bluejaybirdsoundsmp3.Audio140779.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    		result.addCategory(Intent.CATEGORY_DEFAULT);
	    		result.putExtra ("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.FILENAME", filename);
	    		sendBroadcast (result);
	    		return;
	    	} 
	    	catch (IOException ex) 
	    	{
				ex.printStackTrace();
	    	}  		
		}
		// Reached when the inputs are rejected or save() threw. A successful save returns before
		// this point.
		setStatus (PlaylistStatus.ERROR_SAVING);
		broadcastError (filename, null);
	}
	
	// Keeps the status in memory and in shared preferences
	private void setStatus (PlaylistStatus s)
	{
		// The field feeds broadcasts from this instance, and the preference feeds getStatus in
		// other components.
		status = s;

		SharedPreferences prefs = getSharedPreferences ("com.garvotia.bluejaybirdsoundsmp3.Audio140779.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
		     SharedPreferences.Editor edit = prefs.edit();
	    	 if (edit != null)
	    	 {
			    edit.putString ("STATUS", s.name());
	    		// commit() writes synchronously, so a getStatus call made after this returns sees
	    		// the new value.
	    		edit.commit();
	    	 }
		}
	}
	
	private void broadcastError (String filename, String plid)
	{
		Intent result = new Intent ();
		result.setAction ("com.garvotia.bluejaybirdsoundsmp3.Audio140779.PlaylistManager.broadcast.ERROR");
		result.addCategory (Intent.CATEGORY_DEFAULT);
		// Sends the current status, so callers must call setStatus before broadcastError. Every
		// caller in this class does.
		result.putExtra ("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			result.putExtra ("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.FILENAME", filename);
		if (plid != null)
			result.putExtra ("com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.PLAYLIST_ID", plid);
    	sendBroadcast (result);
	}	
}
