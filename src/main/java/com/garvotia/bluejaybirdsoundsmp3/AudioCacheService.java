/*
 * Runs an Android service that holds the audio cache in memory as a store keyed by source URI, and
 * forwards every AudioCacheStore call to it, returning a default value once the store is gone.
 * Downloads, saves and loads run in the separate FileDownloader, AudioCacheSaver and
 * AudioCacheLoader services, which are started with intents; three inner receivers turn their
 * result broadcasts into cache updates and AudioCache broadcasts. The fields loadingFile,
 * savingFile and pendingLoadFile let a load of another cache file wait until the current one has
 * been saved. onCreate registers the receivers and installs the status listener, and onDestroy
 * unregisters them, saves the loaded file and drops the store.
 */
package com.garvotia.bluejaybirdsoundsmp3;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Each AudioCacheStore method below checks the cache field for null, because onDestroy sets it to
 * null and a failed load can leave it null; in that case readers return an empty item, an empty
 * string, NONE or false, and writers do nothing.
 */
public class AudioCacheService extends Service implements AudioCacheStore {

    /**
     * Handles broadcasts from FileDownloader and ignores any URI that is empty or not already a
     * key in the current cache, so a download that finishes after a different cache file was
     * loaded has no effect. DOWNLOADING and DOWNLOADED are passed on under AudioCache actions with
     * the same URI and path extras; CANCELLED and ERROR only change the item's status, apart from
     * the error broadcast.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.garvotia.bluejaybirdsoundsmp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String from = intent.getStringExtra("com.garvotia.bluejaybirdsoundsmp3.extra.FROM_URI");
                if (from != null && from.length() > 0 && AudioCacheService.this.cache.containsItem(from)) {
                    final String to = intent.getStringExtra("com.garvotia.bluejaybirdsoundsmp3.extra.TO_PATH");
                    // With the listener installed in onCreate or after a load, this status change
                    // also sends a STATUS_CHANGE broadcast and notifies the external listener, in
                    // addition to the DOWNLOADING broadcast sent below.
                    AudioCacheService.this.cache.setStatus(from, CacheItem.CacheItemState.DOWNLOADING);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.garvotia.bluejaybirdsoundsmp3.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.FROM_URI", from);
                    broadcast.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.TO_PATH", to);
                    AudioCacheService.this.sendBroadcast(broadcast);
                }
            }

            if ("com.garvotia.bluejaybirdsoundsmp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String from = intent.getStringExtra("com.garvotia.bluejaybirdsoundsmp3.extra.FROM_URI");
                if (from != null && from.length() > 0 && AudioCacheService.this.cache.containsItem(from)) {
                    final String to = intent.getStringExtra("com.garvotia.bluejaybirdsoundsmp3.extra.TO_PATH");
                    // The item is marked as present in the cache before its status becomes
                    // DOWNLOADED, so code that reacts to the status change already sees it as
                    // cached.
                    AudioCacheService.this.cache.setInCache(from, true);
                    AudioCacheService.this.cache.setStatus(from, CacheItem.CacheItemState.DOWNLOADED);
                    // The autoplay flag travels from download() through FileDownloader and back,
                    // so receivers of the DOWNLOADED broadcast can decide whether to start
                    // playback.
                    final boolean autoplay = intent.getBooleanExtra("com.garvotia.bluejaybirdsoundsmp3.extra.AUTOPLAY", false);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.garvotia.bluejaybirdsoundsmp3.AudioCache.broadcast.DOWNLOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.FROM_URI", from);
                    broadcast.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.TO_PATH", to);
                    broadcast.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.AUTOPLAY", autoplay);
                    AudioCacheService.this.sendBroadcast(broadcast);
                }
            } else if ("com.garvotia.bluejaybirdsoundsmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String from = intent.getStringExtra("com.garvotia.bluejaybirdsoundsmp3.extra.FROM_URI");
                if (from != null && from.length() > 0 && AudioCacheService.this.cache.containsItem(from)) {
                    AudioCacheService.this.cache.setStatus(from, CacheItem.CacheItemState.CANCELLED);
                }
            } else if ("com.garvotia.bluejaybirdsoundsmp3.FileDownloader.broadcast.ERROR".equals(action)) {
                final String from = intent.getStringExtra("com.garvotia.bluejaybirdsoundsmp3.extra.FROM_URI");
                if (from != null && from.length() > 0 && AudioCacheService.this.cache.containsItem(from)) {
                    AudioCacheService.this.cache.setStatus(from, CacheItem.CacheItemState.ERROR);

                    // A non-empty downloader message is sent in the FILE extra; when the message
                    // is missing or empty, broadcastError sends the same action with an empty FILE
                    // value.
                    final String msg = intent.getStringExtra("com.garvotia.bluejaybirdsoundsmp3.extra.ERROR_MESSAGE");
                    if (msg != null && msg.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.garvotia.bluejaybirdsoundsmp3.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.FILE", msg);
                        AudioCacheService.this.sendBroadcast(broadcast);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results only for the file named in savingFile. Each outcome (saved,
     * cancelled or error) sends its own broadcast, clears the saving state and then starts any
     * load that requestLoad deferred, so a queued load runs whether or not the save succeeded.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.garvotia.bluejaybirdsoundsmp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.garvotia.bluejaybirdsoundsmp3.extra.FILENAME");
                // A broadcast for any other filename is ignored and leaves savingFile set, so a
                // later startSave for that same file is skipped until it is cleared.
                if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.garvotia.bluejaybirdsoundsmp3.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.FILENAME", filename);
                    AudioCacheService.this.sendBroadcast(broadcast);
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFile = "";

                    // pendingLoadFile is only set by requestLoad when another file is already
                    // loaded. startLoad clears it too, and clearing it here as well means a later
                    // save result cannot trigger the same load twice.
                    if (AudioCacheService.this.pendingLoadFile != null && AudioCacheService.this.pendingLoadFile.length() > 0) {
                        AudioCacheService.this.startLoad(AudioCacheService.this.pendingLoadFile);
                        AudioCacheService.this.pendingLoadFile = "";
                    }
                }
            } else if ("com.garvotia.bluejaybirdsoundsmp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.garvotia.bluejaybirdsoundsmp3.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFile = "";

                    if (AudioCacheService.this.pendingLoadFile != null && AudioCacheService.this.pendingLoadFile.length() > 0) {
                        AudioCacheService.this.startLoad(AudioCacheService.this.pendingLoadFile);
                        AudioCacheService.this.pendingLoadFile = "";
                    }
                }
            } else if ("com.garvotia.bluejaybirdsoundsmp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.garvotia.bluejaybirdsoundsmp3.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFile = "";

                    if (AudioCacheService.this.pendingLoadFile != null && AudioCacheService.this.pendingLoadFile.length() > 0) {
                        AudioCacheService.this.startLoad(AudioCacheService.this.pendingLoadFile);
                        AudioCacheService.this.pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results only for the file named in loadingFile. On LOADED the store
     * parcelled in the broadcast replaces the whole in-memory cache; on CANCELLED or ERROR the
     * previous cache and loadedFile stay as they were.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.garvotia.bluejaybirdsoundsmp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.garvotia.bluejaybirdsoundsmp3.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                    // Recording the loaded name means a later requestLoad for a different file
                    // saves this one first, and onDestroy saves it back under the same name.
                    AudioCacheService.this.loadedFile = filename;
                    // getParcelableExtra returns null when the extra is absent, which leaves the
                    // service with no store; items held only in the previous map can no longer be
                    // reached through this service.
                    AudioCacheService.this.cache = (AudioCacheMap) intent.getParcelableExtra("com.garvotia.bluejaybirdsoundsmp3.extra.AUDIO_CACHE");

                    if (filename.equals(AudioCacheService.this.pendingLoadFile)) {
                        AudioCacheService.this.pendingLoadFile = "";
                    }

                    // The new map carries no listener, so the same relay as in onCreate is
                    // installed: first a STATUS_CHANGE broadcast, then the external listener if
                    // one is set.
                    AudioCacheService.this.cache.setListener(new StatusListener() {
                        @Override
                        public final void onStatusChanged(String key, CacheItem.CacheItemState state) {
                            AudioCacheService.this.broadcastStatus(key, state);
                            if (AudioCacheService.this.listener != null) {
                                AudioCacheService.this.listener.onStatusChanged(key, state);
                            }
                        }
                    });

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.garvotia.bluejaybirdsoundsmp3.AudioCache.broadcast.LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.FILENAME", filename);
                    AudioCacheService.this.sendBroadcast(broadcast);
                    // The loading state is cleared only after the LOADED broadcast, so a startLoad
                    // for the same file made during that broadcast is still skipped.
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.garvotia.bluejaybirdsoundsmp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.garvotia.bluejaybirdsoundsmp3.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.garvotia.bluejaybirdsoundsmp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.garvotia.bluejaybirdsoundsmp3.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFile = "";
                }
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * An empty value means no cache file has been loaded yet; requestLoad then loads at once
     * without saving first.
     */
    private String loadedFile = "";
    /**
     * Name of the load in progress; startLoad skips a request for this same name, and the loader
     * receiver ignores results for any other name. It is null until onCreate sets it to empty.
     */
    private String loadingFile;
    private boolean loading;
    /**
     * Name of the save in progress, matched the same way by startSave and the saver receiver.
     */
    private String savingFile;
    private boolean saving;
    /**
     * File that requestLoad wants loaded after the current save finishes; empty when nothing is
     * waiting.
     */
    private String pendingLoadFile = "";
    /**
     * External listener set through setListener; it is called after each STATUS_CHANGE broadcast.
     */
    private StatusListener listener;
    private final Handler handler = new Handler();

    /**
     * Starts as an empty map, is replaced with the parcelled map on each successful load and is
     * set to null in onDestroy.
     */
    private AudioCacheStore cache = new AudioCacheMap();

    @Override
    public final CacheItem getItem(String key) {
        return this.cache != null ? this.cache.getItem(key) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory() {
        return this.cache != null ? this.cache.getCacheDirectory() : "";
    }

    @Override
    public final void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setProgress(String key, int percent) {
        if (this.cache != null)
            this.cache.setProgress(key, percent);
    }

    @Override
    public final void setProgressAndStatus(String key, int percent, CacheItem.CacheItemState state) {
        //NOTE: We expect the listener to handle broadcasting these updates.
        if (this.cache != null)
            this.cache.setProgressAndStatus(key, percent, state);
    }

    @Override
    public final void setStatus(String key, CacheItem.CacheItemState state) {
        //NOTE: We expect the listener to handle broadcasting these updates.
        if (this.cache != null)
            this.cache.setStatus(key, state);
    }

    @Override
    public final void setFilePath(String key, String path) {
        if (this.cache != null)
            this.cache.setFilePath(key, path);
    }

    @Override
    public final void setInCache(String key, boolean inCache) {
        if (this.cache != null)
            this.cache.setInCache(key, inCache);
    }

    /**
     * Returns true when the file is already cached and present, or when a download has been
     * started. It returns false for a null or empty URI, a missing store or unavailable storage.
     * If overwrite is true, the cache check is skipped and a new download always starts. If the
     * item is marked cached but its file is gone, the code falls through and downloads it again.
     */
    public final boolean download(String from, boolean overwrite, boolean shouldAutoPlay) {
        if (this.cache != null && from != null && from.length() > 0) {
            if (!overwrite && this.cache.isCached(from)) {
                String file = this.cache.getFilePath(from);
                if (new File(file).exists()) {
                    // An existing file only sets the status to READY and sends ALREADY_IN_CACHE
                    // with the stored path, so callers can play the file without downloading.
                    this.cache.setStatus(from, CacheItem.CacheItemState.READY);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.garvotia.bluejaybirdsoundsmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.FROM_URI", from);
                    broadcast.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.TO_PATH", file);
                    broadcast.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.AUTOPLAY", shouldAutoPlay);
                    this.sendBroadcast(broadcast);
                    return true;
                }
            }

            if (StorageUtils.isStorageAvailable()) {
                // QUEUED is set before the downloader service starts; cancelDownload returns early
                // for items in this state.
                this.cache.setStatus(from, CacheItem.CacheItemState.QUEUED);
                // The cache directory is created before the path is generated, so the downloader
                // has a parent directory to write into.
                new File(this.cache.getCacheDirectory()).mkdirs();
               // The generated path is stored on the item, so the later DOWNLOADED handling,
               // isCached checks and deleteItem all use the same location.
               String to = this.cache.generateFilePath(from);
               this.cache.setFilePath(from, to);
                Intent command = new Intent(this, FileDownloader.class);
                command.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.FROM_URI", from);
                command.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.TO_PATH", this.cache.getFilePath(from));
                // The downloader asks for audio content and gets text/html in its list of
                // unacceptable types. It is always told not to overwrite, because the overwrite
                // argument here only decides whether the cache check above is skipped.
                command.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.ACCEPT_HEADER", "audio/*");
                command.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.AUTOPLAY", shouldAutoPlay);
                command.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.OVERWRITE", false);
                ArrayList<String> forbiddenMimeTypes = new ArrayList<>();
                forbiddenMimeTypes.add("text/html");
                command.putStringArrayListExtra("com.garvotia.bluejaybirdsoundsmp3.extra.UNACCEPTABLE_MIME_TYPES", forbiddenMimeTypes);
                this.startService(command);
                return true;
            }
        }

        return false;
    }

    /**
     * Sends a generic cache error whose FILE extra is empty, for failures that come with no
     * message.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.garvotia.bluejaybirdsoundsmp3.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.FILE", "");
        this.sendBroadcast(broadcast);
    }

    /**
     * The state is sent as its enum name string, and the URI key goes in the FILE extra, not in
     * FROM_URI.
     */
    final void broadcastStatus(String key, CacheItem.CacheItemState state) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.garvotia.bluejaybirdsoundsmp3.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.STATUS", state.name());
        broadcast.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.FILE", key);
        this.sendBroadcast(broadcast);
    }

    @Override
    public final boolean containsItem(String key) {
        return this.cache != null && this.cache.containsItem(key);
    }


    @Override
    public final boolean isCached(String from) {
        return this.cache != null && this.cache.isCached(from);
    }

    @Override
    public final CacheItem.CacheItemState getStatus(String from) {
        return this.cache != null ? this.cache.getStatus(from) : CacheItem.CacheItemState.NONE;
    }

    @Override
    public final String getFilePath(String from) {
        return this.cache != null ? this.cache.getFilePath(from) : "";
    }

    @Override
    public final String getFileNameFor(String from) {
        return this.cache != null ? this.cache.getFileNameFor(from) : "";
    }

    @Override
    public final String generateFilePath(String from) {
        return this.cache != null ? this.cache.generateFilePath(from) : "";
    }

    /**
     * Sends the whole store, cast to AudioCacheMap, as a parcel to AudioCacheSaver, together with
     * the target file name. It does nothing for an empty name, a missing store or a save already
     * running for that name. savingFile is set before the service starts, so the saver receiver
     * can match the result.
     */
    private void startSave(final String file) {
        if (file != null && file.length() > 0 && this.cache != null && !file.equals(this.savingFile)) {
            Intent command = new Intent(this, AudioCacheSaver.class);
            command.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.AUDIO_CACHE", (AudioCacheMap) this.cache);
            command.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.FILENAME", file);
            this.saving = true;
            this.savingFile = file;
            this.startService(command);
        }
    }

    /**
     * Starts AudioCacheLoader for the file unless that name is empty, already loading or there is
     * no store. It also clears pendingLoadFile when this call is the deferred load, so the saver
     * receiver does not start it again.
     */
    final void startLoad(final String file) {
        if (file != null && file.length() > 0 && this.cache != null && !file.equals(this.loadingFile)) {
            Intent command = new Intent(this, AudioCacheLoader.class);
            command.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.FILENAME", file);
            this.loading = true;
            this.loadingFile = file;
            this.startService(command);

            if (file.equals(this.pendingLoadFile)) {
                this.pendingLoadFile = "";
            }
        }
    }

    /**
     * Picks one of three paths: with nothing loaded it loads at once; for a different file it
     * saves the current one first; for the same file it only cancels any waiting load. For
     * example, with loadedFile "a.dat", a request for "b.dat" stores "b.dat" as pending and saves
     * "a.dat". The SAVED, CANCELLED or ERROR result for "a.dat" then calls startLoad("b.dat"). An
     * empty name does nothing.
     */
    public final void requestLoad(final String file) {
        if (file.length() > 0) {
            if (this.loadedFile == null || this.loadedFile.length() == 0) {
                this.startLoad(file);
            } else if (!file.equals(this.loadedFile)) {
                // Save the current cache first; the load starts once saving has finished.
                this.pendingLoadFile = file;
                this.startSave(this.loadedFile);
            } else {
                this.pendingLoadFile = "";
            }
        }
    }

    /**
     * Only an item in DOWNLOADING gets a CANCEL command sent to FileDownloader. QUEUED items and
     * all other states are left alone, and the CANCELLED status arrives later through the
     * downloader receiver.
     */
    public final void cancelDownload(String from) {
        if (this.cache != null && from != null && from.length() > 0) {
            CacheItem.CacheItemState status = this.cache.getStatus(from);
            if (status == CacheItem.CacheItemState.QUEUED)
                return;

            if (status == CacheItem.CacheItemState.DOWNLOADING) {
                Intent intent = new Intent("com.garvotia.bluejaybirdsoundsmp3.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.FROM_URI", from);
                this.startService(intent);
            }
        }
    }

    /**
     * Returns true once the checks pass, even though the file is deleted in the background and may
     * still fail; the real outcome arrives as a DELETED or ERROR broadcast. It also returns true,
     * with nothing changed, when the stored path is empty. If the file is already missing, the
     * flags are reset right away with no broadcast.
     */
    public final boolean deleteItem(final String from) {
        if (this.cache != null && from != null && from.length() > 0 &&
                StorageUtils.isStorageAvailable() && this.cache.isCached(from)) {
            final String fromPath = this.cache.getFilePath(from);
            if (fromPath != null && fromPath.length() > 0) {
                if (new File(fromPath).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onResult(boolean deleted) {
                            if (deleted) {
                                AudioCacheService.this.setInCache(from, false);
                                // The status becomes READY, not NONE, so the item stays known to
                                // the cache and can be downloaded again.
                                AudioCacheService.this.setStatus(from, CacheItem.CacheItemState.READY);
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.garvotia.bluejaybirdsoundsmp3.AudioCache.broadcast.DELETED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcast.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.FROM_URI", from);
                                broadcast.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.TO_PATH", fromPath);
                                AudioCacheService.this.sendBroadcast(broadcast);
                            } else {
                                // Unlike the downloader error relay, this error puts the formatted
                                // message in ERROR_MESSAGE and the source URI in FILE.
                                final String msg = AudioCacheService.this.getString(R.string.unable_to_delete_file, fromPath);
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.garvotia.bluejaybirdsoundsmp3.AudioCache.broadcast.ERROR");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcast.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.ERROR_MESSAGE", msg);
                                broadcast.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.FILE", from);
                                AudioCacheService.this.sendBroadcast(broadcast);
                            }
                        }
                    }).execute(fromPath);
                } else {
                    this.cache.setInCache(from, false);
                    this.cache.setStatus(from, CacheItem.CacheItemState.READY);
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Used for both saver and loader cancellations, so receivers tell them apart only by the file
     * name.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.garvotia.bluejaybirdsoundsmp3.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garvotia.bluejaybirdsoundsmp3.extra.FILENAME", filename);
        this.sendBroadcast(broadcast);

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a binder that holds this service, so they can call its public methods
        // directly instead of sending intents.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when clients bind again after all of them
        // have unbound.
        return true;
    }

    /**
     * From API 33, receivers are registered as not exported, so broadcasts from other apps are not
     * delivered to them. Older versions have no such flag and use the two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Replaces a missing or EMPTY store with a fresh map before installing the listener. Each
     * receiver is registered only if its field is still null, and the saving and loading fields
     * are reset to empty, so the equals checks in startSave, startLoad and the receivers work from
     * a known state.
     */
    @Override
    public void onCreate() {
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap();
        }

        // Every status change on the map is turned into a STATUS_CHANGE broadcast and then passed
        // to the external listener; this is the broadcasting that the NOTE comments on the setters
        // depend on.
        this.cache.setListener(new StatusListener() {
            @Override
            public final void onStatusChanged(String key, CacheItem.CacheItemState state) {
                AudioCacheService.this.broadcastStatus(key, state);
                if (AudioCacheService.this.listener != null) {
                    AudioCacheService.this.listener.onStatusChanged(key, state);
                }
            }
        });


        if (AudioCacheService.this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvotia.bluejaybirdsoundsmp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.garvotia.bluejaybirdsoundsmp3.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.garvotia.bluejaybirdsoundsmp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.garvotia.bluejaybirdsoundsmp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            AudioCacheService.this.downloaderReceiver = new FileDownloaderReceiver();

            if (AudioCacheService.this.downloaderReceiver != null) {
                registerAppReceiver(AudioCacheService.this.downloaderReceiver, filter);
            }
        }

        if (AudioCacheService.this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvotia.bluejaybirdsoundsmp3.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.garvotia.bluejaybirdsoundsmp3.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.garvotia.bluejaybirdsoundsmp3.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            AudioCacheService.this.saverReceiver = new AudioCacheSaverReceiver();

            if (AudioCacheService.this.saverReceiver != null) {
                registerAppReceiver(AudioCacheService.this.saverReceiver, filter);
                AudioCacheService.this.saving = false;
                AudioCacheService.this.savingFile = "";
            }
        }

        if (AudioCacheService.this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvotia.bluejaybirdsoundsmp3.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.garvotia.bluejaybirdsoundsmp3.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.garvotia.bluejaybirdsoundsmp3.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            AudioCacheService.this.loaderReceiver = new AudioCacheLoaderReceiver();

            if (AudioCacheService.this.loaderReceiver != null) {
                AudioCacheService.this.registerAppReceiver(AudioCacheService.this.loaderReceiver, filter);
                AudioCacheService.this.loading = false;
                AudioCacheService.this.loadingFile = "";
            }
        }
    }

    /**
     * The receivers are unregistered first, so the result of the final save below is never
     * received here. Because savingFile is reset to empty just before, startSave is not skipped,
     * as long as a file has been loaded.
     */
    @Override
    public void onDestroy() {
        if (AudioCacheService.this.downloaderReceiver != null) {
            unregisterReceiver(AudioCacheService.this.downloaderReceiver);
            AudioCacheService.this.downloaderReceiver = null;
        }

        if (AudioCacheService.this.saverReceiver != null) {
            unregisterReceiver(AudioCacheService.this.saverReceiver);
            AudioCacheService.this.saverReceiver = null;
            AudioCacheService.this.saving = false;
            AudioCacheService.this.savingFile = "";
        }

        if (AudioCacheService.this.loaderReceiver != null) {
            unregisterReceiver(AudioCacheService.this.loaderReceiver);
            AudioCacheService.this.loaderReceiver = null;
            AudioCacheService.this.loading = false;
            AudioCacheService.this.loadingFile = "";
        }

        // The save must run before the store is set to null, because startSave needs the store to
        // parcel it. When nothing was loaded, loadedFile is empty and no save happens.
        this.startSave(this.loadedFile);

        // The listener is detached so later changes to the map no longer send broadcasts from, or
        // call the external listener of, the destroyed service.
        if (this.cache != null)
            this.cache.setListener(null);

        this.cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is read without a null check, so every start command is expected to carry an
        // action.
        final String action = intent.getAction();

        if (action.equals("com.garvotia.bluejaybirdsoundsmp3.AudioCache.action.START")) {
            //NOTE: No action needed here.
        } else if (action.equals("com.garvotia.bluejaybirdsoundsmp3.AudioCache.action.SAVE_CACHE")) {
            final String filename = intent.getStringExtra("com.garvotia.bluejaybirdsoundsmp3.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the default cache file name, and the
            // load branch below does the same, so save and load use the same file by default.
            startSave(filename == null || filename.length() == 0 ? "com.garvotia.bluejaybirdsoundsmp3_cache.dat" : filename);
        } else if (action.equals("com.garvotia.bluejaybirdsoundsmp3.AudioCache.action.LOAD_CACHE")) {
            final String filename = intent.getStringExtra("com.garvotia.bluejaybirdsoundsmp3.extra.FILENAME");
            startLoad(filename == null || filename.length() == 0 ? "com.garvotia.bluejaybirdsoundsmp3_cache.dat" : filename);
        } else if (action.equals("com.garvotia.bluejaybirdsoundsmp3.AudioCache.action.SET_ITEM")) {
            //NOTE: Nothing is done for this action.
        } else if (action.equals("com.garvotia.bluejaybirdsoundsmp3.AudioCache.action.DOWNLOAD")) {
            final String from = intent.getStringExtra("com.garvotia.bluejaybirdsoundsmp3.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.garvotia.bluejaybirdsoundsmp3.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.garvotia.bluejaybirdsoundsmp3.extra.AUTOPLAY", false);

            // The return value of download is not used here; failures show up only as the absence
            // of any broadcast.
            this.download(from, overwrite, autoplay);
        } else if (action.equals("com.garvotia.bluejaybirdsoundsmp3.AudioCache.action.DELETE")) {
            final String from = intent.getStringExtra("com.garvotia.bluejaybirdsoundsmp3.extra.FROM_URI");

            this.deleteItem(from);
        }

        // START_NOT_STICKY means Android does not recreate the service after killing it unless a
        // new start command arrives.
        return START_NOT_STICKY;
    }

}
