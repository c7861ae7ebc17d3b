/*
 * Sets up a single host that stands in for the Android system in these tests. The constructor
 * fixes media timing, registers the MediaStore provider and creates and binds AudioService, all
 * before any screen runs. `idle()` then keeps draining the main looper and delivering queued start
 * intents until neither has work left. Every service is looked up by class name in one shared map,
 * so a class gets one instance that serves all its commands. `Id3Tags` and `ManagedDialogs` are
 * Robolectric shadows that take over the retriever's descriptor source and the activity dialog
 * calls.
 */
package com.garvotia.bluejaybirdsoundsmp3;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Does what the Android system does for the app under Robolectric: binds AudioService for the
 * screens, hands every started command to its service (one instance per class), keeps a MediaStore,
 * decodes every media source as a 3 s track, as the bundled tones are, and keeps managed dialogs
 * with Android's own code (Robolectric's shadow prepares one only once and never restores it).
 */
final class Host {
    /**
     * The shared test application; bind registrations and queued start intents are read through
     * its shadow.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by fully qualified class name, the same key `idle()` takes from an intent's component,
     * so AudioService built here and services started later are found the same way.
     */
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The provider instance registered under `MediaStore.AUTHORITY`, kept so tests can read its
     * rows and files directly.
     */
    final Media media;
    /**
     * One counter for all services: the first command delivered gets 1, the next 2, whatever
     * service receives it.
     */
    private int startId;

    Host() {
        // Every source, whatever its path, reports a 3000 ms duration and no preparation delay;
        // this must be in place before any player is given a source, which building Host first
        // ensures.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Registering under MediaStore's authority routes resolver calls on MediaStore uris to
        // `Media`.
        media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        // Created eagerly (`onCreate` runs) so the binder exists before any screen binds.
        final ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        // Stored under its class name so a later `startService` for AudioService reaches this
        // instance instead of building a second one.
        services.put(AudioService.class.getName(), audio);
        // `onBind` is called once with an empty intent, and that one binder is handed to every
        // bind for the AudioService component.
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, AudioService.class), audio.get().onBind(new Intent()));
    }

    /**
     * The constructor puts this entry and nothing here removes it, so the lookup always finds the
     * instance.
     */
    AudioService audioService() {
        return (AudioService) services.get(AudioService.class.getName()).get();
    }

    /** Runs the main looper and the started commands until both are quiet. */
    @SuppressWarnings("unchecked")
    void idle() {
        Intent intent;
        do {
            // Idled first on every pass so that work posted by the previous command, which may
            // itself start a service, runs before the queue is checked.
            shadowOf(Looper.getMainLooper()).idle();
            // Consumes one queued start intent; `null` means nothing is waiting and ends the loop.
            intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                final String name = intent.getComponent().getClassName();
                // Only the first start of a class builds and creates it, with that intent; later
                // starts reuse the instance, so its state carries across commands.
                if (!services.containsKey(name)) {
                    try {
                        services.put(name, Robolectric.buildService(
                            (Class<Service>) Class.forName(name), intent).create());
                    } catch (ClassNotFoundException e) {
                        // A component class that can't be loaded fails the test at once instead of
                        // being skipped.
                        throw new IllegalStateException(e);
                    }
                }
                // Flags are 0; the pre-increment makes each startId one more than the last
                // delivered, e.g. 1, then 2.
                services.get(name).get().onStartCommand(intent, 0, ++startId);
            }
        } while (intent != null);
    }

    /** MediaStore: keeps each inserted row's values and its file in the cache dir. */
    public static class Media extends ContentProvider {
        /**
         * Row values by id; ids start at 1 and a row's bytes live in the matching cache file, not
         * here.
         */
        final Map<Long, ContentValues> rows = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The id is one past the row count: an empty map gives 1, one stored row gives 2.
            final long id = rows.size() + 1;
            // Stores a copy, so later changes to the caller's `ContentValues` don't reach the row.
            rows.put(id, new ContentValues(values));
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Merges the new values into the uri's row, which must already exist; the selection is
            // not used and the count is always 1.
            rows.get(ContentUris.parseId(uri)).putAll(values);
            return 1;
        }

        @Override
        public String getType(Uri uri) {
            // The type comes from the MIME_TYPE the row was inserted or updated with.
            return rows.get(ContentUris.parseId(uri)).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the id's cache file with the parsed mode; a write mode such as `"w"` creates
            // the file, while reading an id that was never written throws `FileNotFoundException`.
            return ParcelFileDescriptor.open(file(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        File file(long id) {
            // For example, id 3 maps to `media3` in the app's cache dir.
            return new File(getContext().getCacheDir(), "media" + id);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Removes only the row; the result is 1 when a row was there and 0 otherwise.
            return rows.remove(ContentUris.parseId(uri)) == null ? 0 : 1;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Returns no cursor for any query; rows are reached through the other calls.
            return null;
        }
    }

    /** The decoder's tag reader for a file descriptor: the ID3v1 tag in a file's last 128 bytes. */
    @Implements(MediaMetadataRetriever.class)
    public static class Id3Tags extends ShadowMediaMetadataRetriever {
        /**
         * Filled by `setDataSource` and read by `extractMetadata`, keyed by
         * `MediaMetadataRetriever` key constants.
         */
        private final Map<Integer, String> tags = new HashMap<>();

        @Implementation
        protected void setDataSource(FileDescriptor fd, long offset, long length) {
            final ByteBuffer tag = ByteBuffer.allocate(128);
            try {
                // A positional read of the last 128 bytes of the given range; it leaves the
                // descriptor's own position alone, and a range shorter than 128 bytes gives a
                // negative position, which `FileChannel.read` rejects.
                new FileInputStream(fd).getChannel().read(tag, offset + length - 128);
            } catch (IOException e) {
                // Read failures surface as `IllegalArgumentException`, the type the real
                // `setDataSource` declares for bad sources.
                throw new IllegalArgumentException(e);
            }
            // ISO-8859-1 maps each byte to one char, so string indexes equal byte offsets, which
            // `field()` relies on.
            final String text = new String(tag.array(), StandardCharsets.ISO_8859_1);
            // Without the `TAG` marker nothing is stored and every key reads back `null`; with it,
            // the ID3v1 layout puts a 30-byte title at 3, artist at 33, album at 63 and a 4-byte
            // year at 93.
            if (text.startsWith("TAG")) {
                tags.put(MediaMetadataRetriever.METADATA_KEY_TITLE, field(text, 3, 30));
                tags.put(MediaMetadataRetriever.METADATA_KEY_ARTIST, field(text, 33, 30));
                tags.put(MediaMetadataRetriever.METADATA_KEY_ALBUM, field(text, 63, 30));
                tags.put(MediaMetadataRetriever.METADATA_KEY_YEAR, field(text, 93, 4));
            }
        }

        private static String field(String text, int start, int length) {
            // Drops the NUL padding and then trims spaces: `"Jay"` followed by 27 NULs gives
            // `"Jay"`, and an all-NUL field gives an empty string.
            return text.substring(start, start + length).replace("\0", "").trim();
        }

        @Implementation
        protected String extractMetadata(int keyCode) {
            return tags.get(keyCode);
        }
    }

    /**
     * Managed dialogs as Android keeps them: Activity's own code shows (preparing each time),
     * dismisses, removes, saves and restores them, where Robolectric's shadow keeps its own list.
     * robolectric.properties registers it for every test class and the start command.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            // `@Direct` runs Activity's own method on `realActivity`; without it the call would
            // land back in this shadow and recurse.
            return reflector(AndroidDialogs.class, realActivity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void dismissDialog(int id) {
            reflector(AndroidDialogs.class, realActivity).dismissDialog(id);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(AndroidDialogs.class, realActivity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface AndroidDialogs {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }
    }
}
