package com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs the app inside Robolectric the way a device would: every service that the app starts or
 * binds is created once and handed its intents, the bound ones give their real binders, and
 * settle() lets the main thread, the services' worker threads and background tasks run until
 * nothing is left to do. The media player stands in for the decoder: every data source is a
 * track of TRACK_MILLIS.
 */
final class Host {

    static final int TRACK_MILLIS = 3000;

    final Application app;
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    Host() {
        app = RuntimeEnvironment.getApplication();
        // One app process per test: the receivers of earlier tests' services must not hear this one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Static state is reset so a playlist or cache left by an earlier test does not leak into
        // this one; both cache file names are cleared.
        Audio455056_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioCacheService.putCache("Audio455056_cache.dat", null);
        // Every data source reports a duration of TRACK_MILLIS and a preparation delay of 0, so
        // prepare completes at once.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0);
            }
        });
        // The services are created and bound here, before any screen exists, so the app's
        // bindService calls get these instances' real binders.
        bind(AudioService.class, "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.audio.action.START");
        bind(AudioCacheService.class, "com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia.AudioCache.action.START");
    }

    /**
     * The app's bindService gets this binder only for an intent matching this one, so action and
     * class must be the ones the app uses.
     */
    private void bind(Class<? extends Service> type, String action) {
        Intent intent = new Intent(action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), service(type).onBind(intent));
    }

    /**
     * One instance per class name, created with onCreate on first use; later binds and starts
     * reuse it.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type.getName());
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
        }
        return (T) service;
    }

    /**
     * Hands each started intent to its service and runs every looper until the app is quiet for
     * a while (work on other threads posts its results back to the main thread).
     */
    void settle() {
        // It stops after 6 rounds in a row with nothing to do, at least 150 ms of 25 ms sleeps, so
        // worker threads can post their results. After 1000 rounds it gives up without failing.
        int quiet = 0;
        for (int round = 0; round < 1000 && quiet < 6; ++round) {
            boolean busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                deliver(intent);
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                busy = true;
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The main looper was handled above; this drains every other looper.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && !shadowOf(looper).isIdle()) {
                    busy = true;
                    shadowOf(looper).idle();
                }
            }
            if (busy) {
                quiet = 0;
            } else {
                ++quiet;
                // Only quiet rounds sleep, giving real threads such as background tasks and socket
                // reads time to finish.
                try {
                    Thread.sleep(25);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Lets the clock run on (tracks play, blinkers blink), then settles.
     */
    void advance(long millis) {
        // Runs the main looper's tasks that fall due within millis; settle then drains whatever
        // they posted.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        settle();
    }

    private void deliver(Intent intent) {
        ComponentName component = intent.getComponent();
        // Intents without a component or for a class outside the app's package are left
        // undelivered.
        if (component == null || !component.getClassName().startsWith(app.getPackageName())) {
            return;
        }
        try {
            Class<?> type = Class.forName(component.getClassName());
            if (Service.class.isAssignableFrom(type)) {
                // Start ids rise by one across all services, starting at 1; flags are always 0.
                service(type.asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
            }
        } catch (ClassNotFoundException e) {
            // A component in the app's package whose class is missing means the test setup is
            // broken.
            throw new IllegalStateException(e);
        }
    }
}
