package com.garnevia.laguadabandoffline;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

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
    private final Map<Service, Integer> startIds = new HashMap<>();
    private int startId;

    AppHost() {
        // Each test is a new process: Robolectric keeps static fields across tests, so those the
        // app keeps in static fields start empty again.
        clearStatic(LocalBroadcastManager.class, "mInstance");
        clearStatic(AudioCacheService.class, "cacheRegistry");
        Audio501324_PlaylistManager.setCurrentPlaylist(null);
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

    private static void clearStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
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
     * Delivers the started intents and runs what is due, until nothing is left. A service that
     * stopped itself after its latest start is destroyed, and the next start makes a new one.
     */
    void settle() {
        for (int round = 0; round < 200; round++) {
            idleAll();
            for (Iterator<Service> it = services.values().iterator(); it.hasNext(); ) {
                Service service = it.next();
                ShadowService shadow = shadowOf(service);
                Integer lastStart = startIds.get(service);
                if (shadow.isStoppedBySelf() && ((shadow.getStopSelfId() == -1) || lastStart == null
                        || (shadow.getStopSelfId() == lastStart))) {
                    service.onDestroy();
                    it.remove();
                }
            }
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            // Robolectric lists bindings among the started services.
            if (bindings.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            try {
                Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
                startIds.put(service, ++startId);
                service.onStartCommand(intent, 0, startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("the app keeps starting services");
    }

    /**
     * Writes the screen's playlist file, saved at savedAt, with a track per title (an asset that does not exist), and
     * makes the screen's playlist expandable so that it loads the file.
     */
    static void writePlaylistFile(Context context, long savedAt, String... titles) throws Exception {
        JSONArray items = new JSONArray();
        for (String title : titles) {
            items.put(new JSONObject().put("url", title + ".wav").put("title", title).put("trackType", "AUDIO"));
        }
        writePlaylistFile(context, savedAt, items);
    }

    static void writePlaylistFile(Context context, long savedAt, JSONArray items) throws Exception {
        context.getSharedPreferences("com.garnevia.laguadabandoffline.AudioActivity", Context.MODE_PRIVATE).edit()
                .putBoolean("PLAYLIST_EXPANDABLE", true).commit();
        try (OutputStream out = context.openFileOutput("Audio501324_playlist.json", Context.MODE_PRIVATE)) {
            out.write(new JSONObject().put("savedAt", savedAt).put("playlistId", Audio501324.class.getName())
                    .put("assetFolder", "Audio501324/playlist_939504_636870_501324").put("items", items)
                    .toString().getBytes("UTF-8"));
        }
    }

    /**
     * The entry of the group in the row's context menu, as the screen builds it; null for none.
     */
    static MenuItem contextMenuEntry(Audio501324 screen, int row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateTrackContextMenu(menu, row);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    static void idleAll() {
        for (int round = 0; round < 3; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }

    /**
     * Robolectric keeps showDialog's dialogs apart from the activity's own; this shadow, named in
     * robolectric.properties, lets the platform manage them, so that they are saved and restored
     * with the activity as on a device.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Platform.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Platform.class, realActivity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface Platform {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }
}
