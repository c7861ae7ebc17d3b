/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent reads the item,
 * folder and type extras. store picks the target directory and MediaStore columns, open supplies
 * the source stream, and copy moves the bytes. setActualDefaultRingtoneUri then points the chosen
 * sound at the new row. The outcome is always sent as a broadcast limited to this app's package.
 */
package com.garvotia.bluejaybirdsoundsmp3;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the ringtone, notification or alarm sound: copies its sound (an asset under the
 * playlist folder, or a remote file) into the matching public collection through MediaStore and
 * sets the new entry as the default sound of that type. Answers RINGTONE_SET on success and
 * ERROR on any failure.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra and action name begins with this prefix: the item arrives in PREFIX +
     * "AUDIO_ITEM", and success goes out as PREFIX + "RINGTONE_SET".
     */
    private static final String PREFIX = "com.garvotia.bluejaybirdsoundsmp3.SetRingtoneService.";
    private static final String TAG = "SetRingtoneService";
    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final int READ_TIMEOUT_MILLIS = 30000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without this extra the track becomes the phone ringtone.
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless both store and setting the default succeed, so any exception leads to
        // the ERROR broadcast.
        String result = "ERROR";
        try {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, store(item, folder, type));
            result = "RINGTONE_SET";
        } catch (IOException | RuntimeException ex) {
            // RuntimeException covers a SecurityException when the app may not write settings.
            Log.w(TAG, "Unable to set the sound", ex);
        }
        final Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // setPackage keeps the broadcast inside this app, and the default category lets receivers
        // whose filters list it match.
        broadcast.setPackage(getPackageName());
        sendBroadcast(broadcast);
    }

    /** Copies the track's sound into the collection of the type; returns its MediaStore uri. */
    private Uri store(final AudioItem item, final String folder, final int type) throws IOException {
        // The file name is the uri's last path segment, so "calls/jay.mp3" gives "jay.mp3".
        final String name = Uri.parse(item.uri).getLastPathSegment();
        // The MIME type is looked up from the extension; when none is known, audio/mpeg is stored
        // instead.
        final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(item.uri));
        // Notification and alarm sounds go to their own public directories, and any other type
        // goes to Ringtones.
        final String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // For each of the three known types exactly one of these flags is true, which records what
        // kind of sound the row is.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        final ContentResolver resolver = getContentResolver();

        // The source is opened before any row exists, so a track that can't be opened leaves
        // nothing behind in MediaStore.
        try (InputStream in = open(item, folder)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // IS_PENDING hides the row from other apps while the bytes are copied; setting it
                // back to 0 below makes the row visible.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                final Uri uri = resolver.insert(
                        MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
                if (uri == null) {
                    throw new IOException("MediaStore did not add " + name);
                }
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    copy(in, out);
                } catch (IOException | RuntimeException ex) {
                    // A failed copy deletes the half-written row before the error goes on to the
                    // ERROR broadcast.
                    resolver.delete(uri, null, null);
                    throw ex;
                }
                // Cleared so the update changes only IS_PENDING and rewrites no other column.
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, values, null, null);
                return uri;
            }

            // Before Android 10 the file is written straight into the public directory and then
            // registered by its DATA path.
            final File dir = Environment.getExternalStoragePublicDirectory(directory);
            final File file = new File(dir, name);
            // If the directory still doesn't exist afterwards, FileOutputStream throws and the
            // request ends in ERROR.
            dir.mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
            }
            final String path = file.getAbsolutePath();
            values.put(MediaStore.MediaColumns.DATA, path);
            // getContentUriForPath chooses the internal or the external audio collection from
            // where the path lies.
            final Uri collection = MediaStore.Audio.Media.getContentUriForPath(path);
            // A sound set before has a row for the same file already.
            resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
            final Uri uri = resolver.insert(collection, values);
            if (uri == null) {
                throw new IOException("MediaStore did not add " + path);
            }
            return uri;
        }
    }

    /** Opens the asset under the playlist folder (or the uri itself without one), or the remote file. */
    private InputStream open(final AudioItem item, final String folder) throws IOException {
        if (item.isAsset()) {
            // An asset's uri is relative to the playlist folder, so folder "A" and uri "b.mp3"
            // open assets/A/b.mp3; with a null or empty folder the uri is used alone.
            return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        }
        // Any other track is fetched from its URL, with connect and read timeouts of 15 and 30
        // seconds.
        final URLConnection connection = new URL(item.uri).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
        connection.setReadTimeout(READ_TIMEOUT_MILLIS);
        return connection.getInputStream();
    }

    /**
     * Copies until the end of the stream; the callers' try-with-resources blocks close both
     * streams.
     */
    private static void copy(final InputStream in, final OutputStream out) throws IOException {
        final byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
