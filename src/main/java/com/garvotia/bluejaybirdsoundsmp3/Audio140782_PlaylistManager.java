/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread one intent at a
 * time, and reports each outcome with a broadcast intent. Each step's PlaylistStatus name is also
 * written to private SharedPreferences, so other components can poll it through readStatus and the
 * is… helpers. The loaded or expanded playlist lives in a static field that the whole process
 * shares. ACTION_CANCEL is handled in onStartCommand on the main thread, so it can flag a loader
 * or expander that onHandleIntent is still running. Expand works on whatever playlist an earlier
 * load or setCurrentPlaylist left in place, and can chain a save.
 */
package com.garvotia.bluejaybirdsoundsmp3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio140782_PlaylistManager extends IntentService
{
	//////  STATIC FIELDS  ////////////////////////////////////////////////////////////////////////////////////////////////////////////


	private static final String MANAGER_PREFIX					= "com.garvotia.bluejaybirdsoundsmp3.Audio140782.PlaylistManager";

	/**
	 * Intent extra keys use this prefix, which lacks the Audio140782 segment, while actions and
	 * broadcasts use MANAGER_PREFIX; senders and receivers must use these constants and not
	 * rebuild the strings.
	 */
	private static final String EXTRA_PREFIX					= "com.garvotia.bluejaybirdsoundsmp3.PlaylistManager";

	/**
	 * The preferences file shares its name with MANAGER_PREFIX and holds a single "STATUS" entry.
	 */
	private static final String STATUS_PREF_NAME				= MANAGER_PREFIX;

	public static final String  ACTION_LOAD					= MANAGER_PREFIX + ".action.LOAD";
	public static final String  ACTION_SAVE					= MANAGER_PREFIX + ".action.SAVE";
	public static final String  ACTION_EXPAND				= MANAGER_PREFIX + ".action.EXPAND";
	public static final String  ACTION_CANCEL				= MANAGER_PREFIX + ".action.CANCEL";


	public static final String  EXTRA_FILENAME				= EXTRA_PREFIX + ".extra.FILENAME";
	public static final String  EXTRA_PLAYLIST_ID			= EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	public static final String  EXTRA_STATUS 				= EXTRA_PREFIX + ".extra.STATUS";
	public static final String  EXTRA_FILES_RES_ID			= EXTRA_PREFIX + ".extra.FILES_RES_ID";
	public static final String  EXTRA_TITLES_RES_ID			= EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	public static final String  EXTRA_DESCRIPTIONS_RES_ID	= EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	public static final String  EXTRA_TRACK_TYPES_RES_ID	= EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	public static final String  EXTRA_MAX_AGE_MILLISECS		= EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	public static final String  EXTRA_SAVE_AFTER_EXPANDING	= EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

	public static final String	BROADCAST_PLAYLIST_LOADED		= MANAGER_PREFIX + ".broadcast.PLAYLIST_LOADED";
	public static final String	BROADCAST_PLAYLIST_NOT_LOADED	= MANAGER_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String	BROADCAST_PLAYLIST_SAVED		= MANAGER_PREFIX + ".broadcast.PLAYLIST_SAVED";
	public static final String	BROADCAST_PLAYLIST_EXPANDED		= MANAGER_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	public static final String	BROADCAST_ERROR					= MANAGER_PREFIX + ".broadcast.ERROR";


	//////  STATIC METHODS  ///////////////////////////////////////////////////////////////////////////////////////////////////////////

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist( Playlist playlist )
	{
		currentPlaylist = playlist;
	}

	static 	PlaylistStatus readStatus( ContextWrapper contextWrapper )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences( STATUS_PREF_NAME, MODE_PRIVATE );
		if( prefs != null )
		{
			if( prefs.contains( "STATUS" ) )
			{
				// The stored string must be the name of a PlaylistStatus constant, or valueOf
				// throws IllegalArgumentException; only setStatus writes it, and it always writes
				// name().
				status = PlaylistStatus.valueOf( prefs.getString( "STATUS" , PlaylistStatus.UNKNOWN.name() ) );
			}
		}
		return status;
	}

	static boolean isExpanding( ContextWrapper contextWrapper )
	{
		return readStatus( contextWrapper ) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding( ContextWrapper contextWrapper )
	{
		PlaylistStatus status = readStatus( contextWrapper );
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding( ContextWrapper contextWrapper )
	{
		PlaylistStatus status = readStatus( contextWrapper );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	//////  STATIC FIELDS  ////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private static Playlist	currentPlaylist;

	//////  INSTANCE FIELDS  //////////////////////////////////////////////////////////////////////////////////////////////////////////

	private volatile Playlist.PlaylistFile		loader;
	/**
	 * These are volatile because the worker thread writes them while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile Playlist.PlaylistExpander	expander;
	private volatile boolean					cancelled;
	private volatile PlaylistStatus				status = PlaylistStatus.UNKNOWN;


	//////  INSTANCE METHODS  /////////////////////////////////////////////////////////////////////////////////////////////////////////


	public Audio140782_PlaylistManager()
	{
		super( "Audio140782_PlaylistManager" );
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
	}


	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		if ( intent != null )
		{
			final String action = intent.getAction();
			if ( ACTION_CANCEL.equals( action ) )
			{
				// This runs on the main thread while onHandleIntent may still be busy, so it flags
				// the live loader and expander directly instead of queueing behind the current
				// job.
				cancelled = true;
				if ( loader != null )
				{
					loader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
				}
				if ( expander != null )
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand( intent, flags, startId );
	}


	@Override
	public void onDestroy()
	{
		// A loader is skipped while saving, because during a save the loader field holds the
		// PlaylistFile doing the write, and flagging it would mark the save as cancelled.
		if ( status != PlaylistStatus.SAVING && loader != null )
		{
			if ( loader.isRunning() || loader.isPending() )
			{
				loader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
			}
		}
		if ( expander != null )
		{
			if ( expander.isRunning() || expander.isPending() )
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		if ( intent != null )
		{
			final String action = intent.getAction();
			if ( ACTION_LOAD.equals( action ) )
			{
				setStatus( PlaylistStatus.LOADING );
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				// The default age limit is 86400000 ms, which is one day; a value of 0 or less
				// disables the staleness check in loadPlaylist.
				final long maxAgeInMilliSecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 86400000L );
				if ( filename != null && ! "".equals( filename ) )
				{
					Playlist playlist = loadPlaylist( filename, maxAgeInMilliSecs );
					// Any of the three cancel signals counts, because the cancel may land on the
					// flag, the loader or a leftover expander. The broadcast then carries
					// CANCELLED_LOADING and the filename.
					if ( cancelled || (loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) )
					{
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					}
					else if ( playlist != null )
					{
						if ( playlist != null )
						{
							Intent broadcast = new Intent();
							broadcast.setAction( BROADCAST_PLAYLIST_LOADED );
							broadcast.addCategory( Intent.CATEGORY_DEFAULT );
							// The static playlist is set before the broadcast, so a receiver can
							// read it through getCurrentPlaylist at once. Status stays FRESH, as
							// set by loadPlaylist.
							currentPlaylist = playlist;
							broadcast.putExtra( EXTRA_FILENAME, filename );
							sendBroadcast( broadcast );
						}
					}
					else
					{
						Intent broadcast = new Intent();
						broadcast.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
						broadcast.addCategory( Intent.CATEGORY_DEFAULT );
						// The status names the reason: STALE, NOT_FOUND or ERROR_LOADING. If the
						// loader failed without throwing, it is still LOADING.
						broadcast.putExtra( EXTRA_STATUS, status.name() );
						broadcast.putExtra( EXTRA_FILENAME, filename );
						sendBroadcast( broadcast );
					}
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
			}
			else if ( ACTION_EXPAND.equals( action ) )
			{
				setStatus( PlaylistStatus.EXPANDING );
				Playlist playlist = null;
				// A local snapshot is taken, so a setCurrentPlaylist call from another thread
				// can't swap the playlist partway through expansion.
				final Playlist current = currentPlaylist;
				if ( current != null )
				{
					final String id = current.id;
					// Missing extras default to 0, and getStringArray throws
					// Resources.NotFoundException for an id it can't find, so callers must pass
					// all four array ids.
					final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					final int typesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
					final String filename = intent.getStringExtra( EXTRA_FILENAME );
					// A null filename passes the "".equals test, so this can be true with no
					// filename; savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = ! "".equals( filename ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
					if ( cancelled )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, current.id );
					}
					else if ( current != null )
					{
						Resources resources = getResources();
						if ( resources != null )
						{
							// The expander is stored in the field, not a local, so a cancel
							// arriving in onStartCommand or onDestroy can reach it while expand
							// runs.
							expander = new Playlist.PlaylistExpander( current.id, current.title );
							if ( expander != null )
							{
								String[] files = resources.getStringArray( filesResId );
								String[] titles = resources.getStringArray( titlesResId );
								String[] descriptions = resources.getStringArray( descriptionsResId );
								String[] types = resources.getStringArray( typesResId );
								Playlist.PlaylistExpander playlistExpander = expander;
								// Metadata that expansion doesn't derive from the resource arrays
								// is copied from the current playlist, so the expanded playlist
								// keeps it.
								playlistExpander.created = current.created;
								playlistExpander.folder = current.folder;
								playlistExpander.iconPath = current.iconPath;
								playlistExpander.category = current.category;
								playlist = playlistExpander.expand( files, titles, descriptions, types ).build();
							}
						}
					}
					// Cancellation is checked after expand returns, because expander.cancel() may
					// stop it partway and still let build() produce a playlist.
					if ( expander != null && expander.isCancelled() )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, id );
					}
					else if ( playlist != null )
					{
						setStatus( PlaylistStatus.EXPANDED );
						if ( playlist != null )
						{
							Intent broadcast = new Intent();
							broadcast.setAction( BROADCAST_PLAYLIST_EXPANDED );
							broadcast.addCategory( Intent.CATEGORY_DEFAULT );
							currentPlaylist = playlist;
							broadcast.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
							sendBroadcast( broadcast );
						}
						if ( saveAfterExpanding )
						{
							// The save runs after the expanded broadcast, so status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist( playlist, filename );
						}
					}
					else if ( status != PlaylistStatus.CANCELLED_EXPANDING )
					{
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, id );
					}
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			}
			else if ( ACTION_SAVE.equals( action ) )
			{
				setStatus( PlaylistStatus.SAVING );
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				// The save uses whatever playlist is current; if none was loaded or set,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist( currentPlaylist, filename );
			}
			else if ( ACTION_CANCEL.equals( action ) )
			{
			}
		}
	}

	private Playlist loadPlaylist ( String filename, long maxAgeInMilliSecs )
	{
		Playlist result = null;
		// The loader is kept in the field so a cancel can set its cancelReason during load.
		loader = new Playlist.PlaylistFile();
		if ( loader != null )
		{
			try
			{
				// The time is taken before loading, so age runs from the request. For example,
				// with the one-day limit and a file last modified 25 hours earlier, age is
				// 90000000 > 86400000, so the result is STALE and null. A negative age, meaning a
				// timestamp after the current time, is also treated as stale.
				long currentTime = System.currentTimeMillis();
				loader.load( this, filename );
				if ( loader.isCancelled() || loader.hasFailed() )
				{
				}
				else
				{
					long age = currentTime - loader.lastModified;
					if ( maxAgeInMilliSecs > 0 && ( age < 0 || age > maxAgeInMilliSecs ) )
					{
						setStatus( PlaylistStatus.STALE );
					}
					else
					{
						result = loader.createPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
					}
				}
			}
			catch ( FileNotFoundException e )
			{
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( IOException e )
			{
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return result;
	}

	private void savePlaylist( Playlist playlist, String filename )
	{
		if ( playlist == null || filename == null || "".equals( filename ) )
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
		}
		else
		{
			setStatus( PlaylistStatus.SAVING );
			// The loader field is reused to wrap the playlist for writing, which is why onDestroy
			// checks for SAVING before flagging it.
			loader = new Playlist.PlaylistFile( playlist );
			if ( loader != null )
			{
				try
				{
					loader.save( this, filename );
					// SAVED is written before the broadcast, so a receiver calling readStatus sees
					// the final state.
					setStatus( PlaylistStatus.SAVED );
					Intent broadcast = new Intent();
					broadcast.setAction( BROADCAST_PLAYLIST_SAVED );
					broadcast.addCategory( Intent.CATEGORY_DEFAULT );
					broadcast.putExtra( EXTRA_FILENAME, filename );
					sendBroadcast( broadcast );
				}
				catch ( IOException e )
				{
					e.printStackTrace();
					setStatus( PlaylistStatus.ERROR_SAVING );
					broadcastError( filename, null );
				}
			}
		}
	}

	private void setStatus( PlaylistStatus playlistStatus )
	{
		// The field is set first because broadcastError and the not-loaded broadcast read it.
		// commit() writes synchronously, so readStatus on another thread sees the new value as
		// soon as this returns.
		status = playlistStatus;
		SharedPreferences prefs = getSharedPreferences( STATUS_PREF_NAME, MODE_PRIVATE );
		if( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null )
			{
				editor.putString( "STATUS", playlistStatus.name() );
				editor.commit();
			}
		}
	}

	private void broadcastError( String filename, String playlistId )
	{
		Intent broadcast = new Intent();
		broadcast.setAction( BROADCAST_ERROR );
		broadcast.addCategory( Intent.CATEGORY_DEFAULT );
		// The broadcast carries the current status name so a receiver can tell which step failed
		// or was cancelled. Filename and playlist id are added only when the caller has them.
		broadcast.putExtra( EXTRA_STATUS, status.name() );
		if ( filename != null )
		{
			broadcast.putExtra( EXTRA_FILENAME, filename );
		}
		if ( playlistId != null )
		{
			broadcast.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		}
		sendBroadcast( broadcast );
	}
}
