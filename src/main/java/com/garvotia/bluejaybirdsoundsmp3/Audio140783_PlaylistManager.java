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
 * Manages playlists.
 * <p>
 * Call {@link android.content.Context#startService} to pass in an {@link Intent} with {@code Action} to start a
 * background task. While the task is executing, query {@link Audio140783_PlaylistManager#readStatus(ContextWrapper)} to
 * determine the progress. Broadcasted {@code Intent}s indicate the result of each operation. This class is designed to
 * avoid using any locks or synchronization.
 */
public class Audio140783_PlaylistManager extends IntentService {
    
    /**
     * Operation to expand a playlist.
     */
    static final private String E_ACTION_EXPAND = "com.garvotia.bluejaybirdsoundsmp3.Audio140783.PlaylistManager.action.EXPAND";
    
    /**
     * Operation to save a currentPlaylist to a file.
     */
    static final private String E_ACTION_SAVE = "com.garvotia.bluejaybirdsoundsmp3.Audio140783.PlaylistManager.action.SAVE";
    
    /**
     * Operation to cancel expanding and loading the playlist.
     */
    static final private String E_ACTION_CANCEL = "com.garvotia.bluejaybirdsoundsmp3.Audio140783.PlaylistManager.action.CANCEL";
    
    /**
     * Operation to load a playlist from a file.
     */
    static final private String E_ACTION_LOAD = "com.garvotia.bluejaybirdsoundsmp3.Audio140783.PlaylistManager.action.LOAD";
    
    /**
     * Filename to load the playlist from or save it to. Stored as a string.
     */
    static final public String EXTRA_FILENAME = "com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.FILENAME";
    
    /**
     * Id of the playlist concerned by the operation.
     */
    static final public String EXTRA_PLAYLIST_ID = "com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Id of the string array resource listing the files to be expanded into a currentPlaylist of tracks.
     * Must not be set to 0.
     */
    static final public String EXTRA_FILES_RES_ID = "com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.FILES_RES_ID";
    
    /**
     * Id of the string array resource listing the titles of the files to be expanded into a currentPlaylist of tracks.
     */
    static final public String EXTRA_TITLES_RES_ID = "com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.TITLES_RES_ID";
    
    /**
     * Id of the string array resource listing the descriptions of the files to be expanded into a currentPlaylist of
     * tracks.
     */
    static final public String EXTRA_DESCRIPTIONS_RES_ID = "com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    /**
     * Id of the string array resource defining the types of each track.
     */
    static final public String EXTRA_TRACK_TYPES_RES_ID = "com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * Set to true to save the {@link Playlist} to a file, <code>false</code> to expand it but not save it.
     */
    static final public String EXTRA_SAVE_AFTER_EXPANDING = "com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Max age in milliseconds of a playlist file. The file will be considered stale if it was saved more than this many
     * milliseconds ago. Specify 0 to accept any age.
     */
    static final public String EXTRA_MAX_AGE_MILLISECS = "com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /**
     * Status of the operation.
     */
    static final public String EXTRA_STATUS = "com.garvotia.bluejaybirdsoundsmp3.PlaylistManager.extra.STATUS";
    
    /**
     * Broadcast action: playlist loaded.
     */
    static final public String BROADCAST_PLAYLIST_LOADED = "com.garvotia.bluejaybirdsoundsmp3.Audio140783.PlaylistManager.broadcast.PLAYLIST_LOADED";
    
    /**
     * Broadcast action: playlist not loaded.
     */
    static final public String BROADCAST_PLAYLIST_NOT_LOADED = "com.garvotia.bluejaybirdsoundsmp3.Audio140783.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
    /**
     * Broadcast action: playlist expanded successfully.
     */
    static final public String BROADCAST_PLAYLIST_EXPANDED = "com.garvotia.bluejaybirdsoundsmp3.Audio140783.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    /**
     * Broadcast action: playlist saved to file.
     */
    static final public String BROADCAST_PLAYLIST_SAVED = "com.garvotia.bluejaybirdsoundsmp3.Audio140783.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    /**
     * Broadcast action: error during loading, saving, or expanding a {@link Playlist}.
     */
    static final public String BROADCAST_ERROR = "com.garvotia.bluejaybirdsoundsmp3.Audio140783.PlaylistManager.broadcast.ERROR";
    
    /**
     * Playlist instance associated with the service. It is up to clients to use this only if it was loaded or
     * expanded for the purpose of the client.
     */
    static private Playlist currentPlaylist;
    
    /**
     * Status of the operation.
     */
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Reference to the object for saving and loading the {@link Playlist}.
     */
    volatile private Playlist.PlaylistFile currentPlaylistFile;
    
    /**
     * Set by the {@code onStartCommand} method if an Intent with cancel action has been received to halt the
     * currently executing operation.
     */
    volatile private boolean cancelRequested;
    
    /**
     * Reference to the object that creates the {@link Playlist} from the resource arrays.
     */
    volatile private Playlist.PlaylistExpander currentPlaylistExpander;
    
    /**
     * Returns the {@link Playlist} in memory. This is set when the playlist is loaded or expanded.
     */
    static Playlist getCurrentPlaylist() {
        // The playlist is static, so it is shared by every instance of this service and outlives
        // the service for as long as the process lives. No synchronization guards it.
        return currentPlaylist;
    }
    
    /**
     * Sets the currentPlaylist instance to the literal parameter.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }
    
    /**
     * Reads file status and returns it.
     *
     * @param context context to load the file status from
     *
     * @return playlist status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences preferences;
        PlaylistStatus fileStatus = PlaylistStatus.UNKNOWN;
        // The status lives in SharedPreferences rather than in the service, so any component can
        // poll it without a reference to the running instance. The last value written stays there
        // after the service stops, until the next setStatus.
        preferences = context.getSharedPreferences("com.garvotia.bluejaybirdsoundsmp3.Audio140783.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
                // constant, so renaming a constant breaks reading a status already stored under
                // the old name.
                fileStatus = PlaylistStatus.valueOf(
                        preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return fileStatus;
    }
    
    /**
     * Returns true if a {@code PlaylistManager} is running expanding the {@link Playlist}.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus fileStatus = readStatus(context);
        // Based only on the stored status, so this reports what was last written, not whether a
        // service is actually running.
        if ((fileStatus == PlaylistStatus.EXPANDING)) {
            result = true;
        }
        return result;
    }
    
    /**
     * Returns true if a {@code PlaylistManager} is running loading or expanding the {@link Playlist}.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus fileStatus = readStatus(context);
        if ((fileStatus == PlaylistStatus.LOADING) ||
                (fileStatus == PlaylistStatus.EXPANDING)) {
            result = true;
        }
        return result;
    }
    
    /**
     * Returns true if a {@code PlaylistManager} is running saving or expanding the {@link Playlist}.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus fileStatus = readStatus(context);
        if ((fileStatus == PlaylistStatus.SAVING) ||
                (fileStatus == PlaylistStatus.EXPANDING)) {
            result = true;
        }
        return result;
    }
    
    /**
     * Writes the playlist status as a {@code String} to the {@code SharedPreferences}.
     *
     * @param newStatus play list status to write
     */
    private void setStatus(PlaylistStatus newStatus) {
        SharedPreferences.Editor editor;
        SharedPreferences preferences;
        status = newStatus;
        preferences = getSharedPreferences("com.garvotia.bluejaybirdsoundsmp3.Audio140783.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows it in the caller.
                editor.commit();
            }
        }
    }
    
    /**
     * Broadcast an error.
     *
     * @param filename     optional filename which caused the error - for reference by receiving components
     * @param playlistId   optional playlist id which caused the error - for reference by receiving components
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read at send time, so callers must call setStatus before broadcastError
        // for receivers to get the right status.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(localIntent);
    }
    
    /**
     * Loads the currentPlaylist from the file named parameter. Encode any error status in the {@code status} field.
     * Note: method not synchronized.
     *
     * @param filename   name of the file containing the currentPlaylist to be read
     * @param fileMaxAge max age of the file in milliseconds; file is not accepted if older than this; 0 means max age
     *                   is not checked
     *
     * @return currentPlaylist loaded from file; <code>null</code> if no currentPlaylist was loaded
     */
    private Playlist loadPlaylist(String filename, long fileMaxAge) {
        Playlist playlist = null;
        long modifiedAge;
        long now;
        // Kept in a field so a cancel from the main thread can reach the read in progress.
        currentPlaylistFile = new Playlist.PlaylistFile();
        if (currentPlaylistFile != null) {
            try {
                // The time is taken before the file is read, so the time spent reading does not
                // count toward the file's age.
                now = System.currentTimeMillis();
                currentPlaylistFile.load(this, filename);
                // Calculate file age, do not load if stale.
                if (!(currentPlaylistFile.isCancelled() || currentPlaylistFile.hasFailed())) {
                    // Example: with the default maximum of 86400000 ms (24 hours), a file saved
                    // 90000000 ms ago is STALE and one saved 3600000 ms ago is FRESH. A negative
                    // age, meaning a save time later than now, is rejected unless fileMaxAge is 0
                    // or less.
                    modifiedAge = now - currentPlaylistFile.lastModified;
                    if ((fileMaxAge <= 0) ||
                            ((modifiedAge >= 0) && (modifiedAge <= fileMaxAge))) {
                        playlist = currentPlaylistFile.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return (playlist);
    }
    
    /**
     * Expands the given playlist with the tracks listed in the string array resources.
     *
     * @param sourcePlaylist    playlist to expand
     * @param filesResId        id of the string array resource of files
     * @param titlesResId       id of the string array resource of titles
     * @param descriptionsResId id of the string array resource of descriptions
     * @param trackTypesResId   id of the string array resource of track types
     *
     * @return expanded playlist; <code>null</code> if cancelled or not expanded
     */
    private Playlist expandPlaylist(Playlist sourcePlaylist, int filesResId, int titlesResId,
                                    int descriptionsResId, int trackTypesResId) {
        Playlist playlist = null;
        Resources resources;
        String[] filesArray;
        String[] titlesArray;
        String[] descriptionsArray;
        String[] trackTypes;
        if (cancelRequested) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
        }
        else if (sourcePlaylist != null) {
            resources = getResources();
            if (resources != null) {
                // Kept in a field so onStartCommand and onDestroy, on the main thread, can cancel
                // the expansion while it runs.
                currentPlaylistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                        sourcePlaylist.title);
                if (currentPlaylistExpander != null) {
                    filesArray = resources.getStringArray(filesResId);
                    titlesArray = resources.getStringArray(titlesResId);
                    descriptionsArray = resources.getStringArray(descriptionsResId);
                    trackTypes = resources.getStringArray(trackTypesResId);
                    Playlist.PlaylistExpander expander = currentPlaylistExpander;
                    expander.creator = sourcePlaylist.creator;
                    expander.annotation = sourcePlaylist.annotation;
                    expander.info = sourcePlaylist.info;
                    expander.image = sourcePlaylist.image;
                    
                    // The arrays are passed as read. Matching their lengths and order is left to
                    // the expander.
                    playlist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypes).build();
                }
            }
        }
        return (playlist);
    }
    
    /**
     * Saves the currentPlaylist as a file. This cannot be cancelled.
     * Note: this method lacks synchronization.
     *
     * @param playlist playlist to save
     * @param filename filename to which the expanded currentPlaylist should be saved
     */
    private void savePlaylist(Playlist playlist, String filename) {
        Intent localIntent;
        // A null playlist, a null filename or an empty filename all end in ERROR_SAVING and an
        // error broadcast. The filename in that broadcast may be null.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            currentPlaylistFile = new Playlist.PlaylistFile(playlist);
            if (currentPlaylistFile == null) {
                return;
            }
            try {
                currentPlaylistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(localIntent);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached both for rejected arguments and for a failed write. A successful write returns
        // before this line.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Creates an IntentService.
     */
    public Audio140783_PlaylistManager() {
        // IntentService uses this name for its worker thread. All intents run one at a time on
        // that thread, in arrival order.
        super("Audio140783_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // Cancel loading and expanding early if possible.
        if ((status != PlaylistStatus.SAVING) && (currentPlaylistFile != null)
                && (currentPlaylistFile.isPending() || currentPlaylistFile.isRunning())) {
            // A save in progress is left to finish, because savePlaylist documents that saving
            // cannot be cancelled.
            currentPlaylistFile.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
        }
        if ((currentPlaylistExpander != null)
                && (currentPlaylistExpander.isPending() || currentPlaylistExpander.isRunning())) {
            currentPlaylistExpander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        Intent localIntent;
        String action;
        String filename;
        long fileMaxAge;
        Playlist playlist;
        Playlist sourcePlaylist;
        String playlistId;
        int filesResId;
        int titlesResId;
        int descriptionsResId;
        int trackTypesResId;
        boolean saveAfterExpanding;
        action = null;
        if (intent != null) {
            action = intent.getAction();
        }
        if (E_ACTION_LOAD.equals(action)) {
            // Launch the load currentPlaylist operation.
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // 86400000 ms is one day. A value of 0 or less disables the age check.
            fileMaxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            playlist = loadPlaylist(filename, fileMaxAge);
            // Cancellation is checked before the result is used, so a playlist read while a cancel
            // arrived is discarded and FRESH is replaced by CANCELLED_LOADING.
            if (cancelRequested
                    || ((currentPlaylistFile != null)
                    && currentPlaylistFile.isCancelled())
                    || ((currentPlaylistExpander != null)
                    && currentPlaylistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            else if (playlist != null) {
                if (playlist != null) {
                    // Broadcast the currentPlaylist to the receiver.
                    localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The broadcast does not carry the playlist. Receivers fetch it with
                    // getCurrentPlaylist, so it must be stored before sendBroadcast.
                    setCurrentPlaylist(playlist);
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(localIntent);
                }
            }
            else {
                localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(EXTRA_STATUS, status.name());
                localIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(localIntent);
            }
        }
        else if (E_ACTION_EXPAND.equals(action)) {
            // Launch the expand currentPlaylist operation.
            setStatus(PlaylistStatus.EXPANDING);
            playlistId = null;
            playlist = null;
            // Expanding works on the playlist already in memory, so it needs a prior load or
            // setCurrentPlaylist. Without one, an error is broadcast with a null playlist id.
            sourcePlaylist = currentPlaylist;
            if (sourcePlaylist != null) {
                playlistId = sourcePlaylist.id;
                // A missing resource id extra becomes 0. Resources.getStringArray throws
                // Resources.NotFoundException for an id that does not exist, which is why the
                // files id must not be 0.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // Only an empty filename turns saving off. A missing filename with saving
                // requested reaches savePlaylist, which reports ERROR_SAVING.
                if ("".equals(filename)) {
                    saveAfterExpanding = false;
                }
                playlist = expandPlaylist(sourcePlaylist, filesResId, titlesResId, descriptionsResId,
                        trackTypesResId);
                if ((currentPlaylistExpander != null)
                        && currentPlaylistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (playlist != null) {
                        // Broadcast the currentPlaylist to the receiver.
                        localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting for the same reason as after a load.
                        // Receivers get only the id.
                        setCurrentPlaylist(playlist);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        sendBroadcast(localIntent);
                    }
                    // Saving runs after the EXPANDED broadcast, so the status then moves on to
                    // SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                }
                else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (E_ACTION_SAVE.equals(action)) {
            // Launch the save currentPlaylist operation.
            setStatus(PlaylistStatus.SAVING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever playlist is currently in memory. If none has been loaded or expanded,
            // this reports ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        }
        else if (E_ACTION_CANCEL.equals(action)) {
            // Nothing needs to be done here. Cancelling is handled in onStartCommand.
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent may still be busy on the
        // worker thread with an earlier intent. A cancel therefore has to act here: queued behind
        // the running work, it would only be seen after that work had finished.
        if ((intent != null) && E_ACTION_CANCEL.equals(intent.getAction())) {
            // Once set, this stays true for the life of this service instance, so every intent
            // handled afterwards by the same instance also sees a cancel.
            cancelRequested = true;
            if (currentPlaylistFile != null) {
                currentPlaylistFile.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
            }
            if (currentPlaylistExpander != null) {
                currentPlaylistExpander.cancel();
            }
            // The cancel intent is still passed to super below and queued, and onHandleIntent
            // ignores it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
