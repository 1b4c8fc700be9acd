package com.prisatec.missionimpossibleringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part for the app under Robolectric: it launches the screen from the launcher
 * intent, creates the services that the app binds and starts (one instance a class, as Android
 * keeps them), calls their onStartCommand, runs IntentService workers and AsyncTasks, hands the
 * binders to the connections, and stands for the media decoder and the media provider.
 */
final class AndroidHost {
    /** Length of every track as the decoder reports it. */
    static final int TRACK_MILLIS = 83000;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /** Robolectric lists a bind among the started services; these are the binds, not starts. */
    private final List<Intent> binds = new ArrayList<>();
    private int startId;
    ActivityController<Audio444457> controller;

    AndroidHost() {
        freshProcess();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        bindable(new Intent("com.prisatec.missionimpossibleringtones.audio.action.START", null, app, AudioService.class));
        bindable(new Intent(app, AudioCacheService.class));
    }

    /**
     * Each test runs as a new process of the app: Robolectric resets Android's static state, not
     * the support library's or the app's.
     */
    static void freshProcess() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "sharedCaches", null);
        Audio444457_PlaylistManager.setCurrentPlaylist(null);
    }

    /** A bind with BIND_AUTO_CREATE creates the service and gets its binder. */
    private void bindable(Intent intent) {
        binds.add(intent);
        Service service = service(intent.getComponent());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        return (T) service(new ComponentName(app, cls));
    }

    private Service service(ComponentName component) {
        try {
            Class<? extends Service> cls = Class.forName(component.getClassName()).asSubclass(Service.class);
            if (!services.containsKey(cls)) {
                services.put(cls, Robolectric.buildService(cls).create());
            }
            return services.get(cls).get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    Audio444457 launch() {
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    Audio444457 launch(Intent intent) {
        controller = Robolectric.buildActivity(Audio444457.class, intent).setup();
        run();
        return controller.get();
    }

    /** Runs the main thread's work and every service start until the app is idle. */
    void run() {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            if (!isBind(intent)) {
                deliver(intent);
            }
        }
        throw new IllegalStateException("The app never went idle");
    }

    private boolean isBind(Intent intent) {
        for (Intent bind : binds) {
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    /** Android's part of a startService: the service's onStartCommand, and its worker for an IntentService. */
    void deliver(Intent intent) {
        Service service = service(intent.getComponent());
        service.onStartCommand(intent, 0, ++startId);
        if (service instanceof IntentService) {
            Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
            shadowOf(looper).idle();
            if (shadowOf(service).isStoppedBySelf()) {
                services.remove(service.getClass()).destroy();
            }
        }
    }

    /** The screen as a person sees it: title, track title, times, buttons and the list's rows. */
    String describeScreen() {
        Audio444457 activity = controller.get();
        StringBuilder screen = new StringBuilder();
        screen.append("Title: ").append(activity.getSupportActionBar().getTitle()).append('\n');
        screen.append("Now playing: ").append(text(activity, R.id.track_title)).append("  ")
                .append(text(activity, R.id.time_current)).append(" / ").append(text(activity, R.id.time_total)).append('\n');
        screen.append("Buttons: ").append(activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "Play" : "Pause")
                .append(", Previous, Next, Shuffle, Repeat\n");
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = (TextView) list.getChildAt(i);
            screen.append(row.isSelected() ? " > " : "   ").append(row.getText()).append('\n');
        }
        return screen.toString();
    }

    static String text(Audio444457 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
