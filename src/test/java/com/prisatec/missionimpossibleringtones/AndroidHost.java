package com.prisatec.missionimpossibleringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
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

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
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
    /** The device's media store, under "media" and under "0@media" as RingtoneManager asks for user 0. */
    final FakeMediaProvider mediaProvider = Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);

    /** Stands in for the media provider: keeps inserted rows and reports their MIME type. */
    public static class FakeMediaProvider extends ContentProvider {
        final Map<Uri, ContentValues> rows = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
            rows.put(row, values);
            return row;
        }

        @Override
        public String getType(Uri uri) {
            // RingtoneManager adds the user id ("0@media"); rows are kept without it.
            ContentValues values = rows.get(uri.buildUpon().encodedAuthority(MediaStore.AUTHORITY).build());
            return (values != null) ? values.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    AndroidHost() {
        freshProcess();
        ShadowContentResolver.registerProviderInternal("0@" + MediaStore.AUTHORITY, mediaProvider);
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
        Map<Integer, Dialog> managed = managedDialogs();
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Android's removeDialog dismisses the dialog; Robolectric's only forgets it.
            Map<Integer, Dialog> before = managed;
            managed = managedDialogs();
            before.values().removeAll(managed.values());
            if (dismiss(before.values())) {
                continue;
            }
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

    /**
     * A rotation. Android saves the screen's managed dialogs (showDialog) with it and shows them
     * again in the new activity; Robolectric's ShadowActivity keeps them in a map of its own that
     * recreate() drops, so the host carries the showing ones over.
     */
    void recreate() {
        Map<Integer, Dialog> dialogs = managedDialogs();
        controller.recreate();
        for (Map.Entry<Integer, Dialog> dialog : dialogs.entrySet()) {
            if (dismiss(Collections.singleton(dialog.getValue()))) {
                controller.get().showDialog(dialog.getKey());
            }
        }
        run();
    }

    private Map<Integer, Dialog> managedDialogs() {
        return (controller == null) ? new HashMap<>()
                : new HashMap<>(ReflectionHelpers.<Map<Integer, Dialog>>getField(shadowOf(controller.get()), "dialogForId"));
    }

    /** Dismisses those of the dialogs that are showing; tells whether there were any. */
    private static boolean dismiss(Collection<Dialog> dialogs) {
        boolean any = false;
        for (Dialog dialog : dialogs) {
            if (dialog.isShowing()) {
                dialog.dismiss();
                any = true;
            }
        }
        return any;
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

    /** A port on 127.0.0.1 where no server answers. */
    static int closedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    static String text(Audio444457 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
