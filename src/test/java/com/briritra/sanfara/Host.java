/*
 * Stands in for the Android host in tests. At construction it creates one AudioService and hands
 * its binder to every bindService call for it. addMedia registers media for a screen's tracks, and
 * runStartedServices drains the started-service queue. Ordinary services are kept by class and
 * reused, so a later start reaches the same instance, while IntentServices are built, run once and
 * destroyed for each intent.
 */
package com.briritra.sanfara;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The Android host's part in tests and in the start: it runs the services the app starts,
 * answers the screens' binds with the real AudioService, and gives the media player its media.
 */
final class Host {
    static final int TRACK_MILLIS = 1000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services =
            new HashMap<Class<?>, ServiceController<? extends Service>>();
    private int startId;

    Host() throws IOException {
        TestServer.start();
        // Created but not started; start commands reach it later through runStartedServices.
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        services.put(AudioService.class, audio);
        // Every bind to AudioService from the app now gets this binder, so screens and tests share
        // one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(new Intent(app, AudioService.class)));
    }

    /** Gives the media player a one-second track for every asset and URL that the screen names. */
    void addMedia(String screen) throws IOException {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        // The array is looked up by name; getIdentifier returns 0 when it is absent, and
        // getStringArray then throws.
        int files = app.getResources().getIdentifier(screen + "_track_files", "array", app.getPackageName());
        // substring(5) drops the first five characters of the screen name, so Audio593011 gives
        // Audio593011/playlist_1032548_845013_593011.
        String folder = screen + "/playlist_1032548_845013_" + screen.substring(5);
        for (String track : app.getResources().getStringArray(files)) {
            // Entries starting with http are registered as URIs. The rest are asset names under
            // that folder, keyed by offset through the transform set above.
            if (track.startsWith("http")) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track), new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
            } else {
                AssetFileDescriptor asset = app.getAssets().openFd(folder + "/" + track);
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
                        asset.getLength()), new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
                asset.close();
            }
        }
        // track4 and track5 on the test server are registered whether or not the array names them.
        for (String track : new String[] {"track4", "track5"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8000/audio/" + track + ".wav"),
                    new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // Throws NullPointerException when no service of that type has been created yet.
        return (T) services.get(type).get();
    }

    /** Runs every service the app has started, and those they start, until none is left. */
    void runStartedServices() throws Exception {
        // Idles first so that starts queued by pending main-thread work are already in the queue.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent().destroy();
            } else {
                ServiceController<? extends Service> controller = services.get(type);
                if (controller == null) {
                    controller = Robolectric.buildService((Class<? extends Service>) type).create();
                    services.put(type, controller);
                }
                // Start ids count across all services.
                controller.withIntent(intent).startCommand(0, ++startId);
            }
            // Idling after each service lets the broadcasts and starts it caused happen before the
            // queue is checked again.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
