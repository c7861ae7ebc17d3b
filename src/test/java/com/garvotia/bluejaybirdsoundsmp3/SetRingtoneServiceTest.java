/*
 * Starts SetRingtoneService with an asset item and waits for its answer broadcast. A receiver
 * registered for RINGTONE_SET and ERROR strips the prefix P and records the action's last part in
 * heard, which start() polls. The successful run is checked against the Host media row, the copied
 * bytes and the system notification setting. A second run with a missing asset must answer ERROR
 * alone.
 */
package com.garvotia.bluejaybirdsoundsmp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SetRingtoneService started as the screens start it, against a small MediaStore stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefixes both the intent extras and the broadcast actions.
     */
    private static final String P = "com.garvotia.bluejaybirdsoundsmp3.SetRingtoneService.";

    @Test
    public void anAssetBecomesTheNotificationSound() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // The Host is built only for its media, whose rows map ids to the inserted ContentValues.
        final Host.Media media = new Host().media;
        final List<String> heard = new ArrayList<>();
        final IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // A filter matches only intents whose every category it lists, so DEFAULT must be listed
        // here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction().substring(P.length()));
            }
        }, filter);
        start(app, new AudioItem("track2.mp3", "Whistled call", null, AudioItem.Source.ASSET), heard);
        assertEquals(List.of("RINGTONE_SET"), heard);
        final ContentValues row = media.rows.get(1L);
        // The stored setting is the primary external content URI plus "/1", the id of the first
        // inserted row.
        assertEquals(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) + "/1",
                Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
        assertEquals("Whistled call", row.getAsString(MediaStore.MediaColumns.TITLE));
        assertEquals("Notifications", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        // IS_PENDING 0 means the row was finished after the file was written.
        assertEquals(0, (int) row.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        // The asset path is the folder extra plus the file name, "Audio140779/track2.mp3". The
        // copied file must match it byte for byte.
        try (InputStream asset = app.getAssets().open("Audio140779/track2.mp3")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(media.file(1).toPath()));
        }

        // Cleared so that start() waits again for a new answer.
        heard.clear();
        start(app, new AudioItem("missing.mp3", "Missing", null, AudioItem.Source.ASSET), heard);
        assertEquals(List.of("ERROR"), heard);
    }

    /** Starts the service as the screens do, for a notification sound, and waits for its answer. */
    private static void start(Application app, AudioItem item, List<String> heard) throws InterruptedException {
        final Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", "Audio140779");
        // 2 is RingtoneManager.TYPE_NOTIFICATION, which matches the NOTIFICATION_SOUND checks.
        intent.putExtra(P + "RINGTONE_TYPE", 2);
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Returns silently on a timeout and leaves the empty list to fail the assertion.
        for (int i = 0; i < 500 && heard.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
