package com.garvotia.bluejaybirdsoundsmp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Does what the Android system does for the app under Robolectric: binds AudioService for the
 * screens, hands every started command to its service (one instance per class), and decodes every
 * media source as a 1.2 s track, as the bundled tones are.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    Host() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1200, 0));
        final ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        services.put(AudioService.class.getName(), audio);
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, AudioService.class), audio.get().onBind(new Intent()));
    }

    AudioService audioService() {
        return (AudioService) services.get(AudioService.class.getName()).get();
    }

    /** Runs the main looper and the started commands until both are quiet. */
    @SuppressWarnings("unchecked")
    void idle() {
        Intent intent;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                final String name = intent.getComponent().getClassName();
                if (!services.containsKey(name)) {
                    try {
                        services.put(name, Robolectric.buildService(
                            (Class<Service>) Class.forName(name), intent).create());
                    } catch (ClassNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                }
                services.get(name).get().onStartCommand(intent, 0, ++startId);
            }
        } while (intent != null);
    }
}
