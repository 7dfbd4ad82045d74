package com.garnevia.laguadabandoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Plays the system's part for the app under Robolectric: binds the app's bound services to real
 * instances, hands each intent the app starts to its service (one instance per class, as the
 * system keeps it), and runs the main thread, the services' worker threads and the app's
 * AsyncTasks until nothing is left to do.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final List<Intent.FilterComparison> bindings = new ArrayList<>();
    private int startId;

    AppHost() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The cache service first: the player binds it when it is created. Robolectric tells
        // bindings apart by the whole intent, so the intents the app binds with are named; any
        // other binding (the screen binds with its PLAY intent while unbound) gets the player.
        bind(new Intent(app, AudioCacheService.class), service(AudioCacheService.class));
        bind(new Intent("com.garnevia.laguadabandoffline.audio.action.START", null, app, AudioService.class),
                service(AudioService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(null));
    }

    private void bind(Intent intent, Service service) {
        bindings.add(new Intent.FilterComparison(intent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return type.cast(service);
    }

    /**
     * Delivers the started intents and runs what is due, until nothing is left.
     */
    void settle() {
        for (int round = 0; round < 200; round++) {
            idleAll();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            // Robolectric lists bindings among the started services.
            if (bindings.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            try {
                service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                        .onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("the app keeps starting services");
    }

    static void idleAll() {
        for (int round = 0; round < 3; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }
}
