/*
 * Plays the Android runtime for Robolectric runs of AudioCacheService. AsyncTasks go to a paused
 * executor, so background work runs only when settle asks for it, and a caller can send several
 * starts before any of them runs. settle repeats passes until one finds nothing to do. Each pass
 * runs queued work, idles the main looper so results arrive, destroys services that stopped
 * themselves, and delivers newly started intents. Build one host per simulated process and close
 * it before building the next.
 */
package com.rendafen.kisahnabidanrasul.sahabat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Android's part, which Robolectric only records: external storage mounted, AudioCacheService
 * created and bound, each service start delivered to its service (the running instance where
 * there is one), background work run and the main looper idled until nothing is left, and a
 * service that stopped itself destroyed. Records AudioCacheService's local broadcasts and what the
 * app's PendingIntents send.
 */
class AndroidHost {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every recorded broadcast in arrival order, both local AudioCache answers and AUTOPLAY sends.
     */
    final List<Intent> broadcasts = new ArrayList<Intent>();
    final AudioCacheService service;
    final AudioCacheApi api;
    /**
     * Paused: submitted tasks wait until runAll, so nothing runs while a step is still sending
     * starts.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    /**
     * Keyed by class name, so a second start of a running service reaches the same instance.
     */
    private final Map<String, ServiceController<? extends Service>> running =
            new LinkedHashMap<String, ServiceController<? extends Service>>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Increases across all deliveries, giving every startCommand a distinct id.
     */
    private int startId;

    @SuppressWarnings("unchecked")
    AndroidHost() {
        // With storage set to mounted, StorageCheck.isAvailable answers true.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Routes every AsyncTask, from the services and from FileDeleteTask, to background.
        ShadowPausedAsyncTask.overrideExecutor(background);
        IntentFilter filter = new IntentFilter();
        // Only AudioCache actions are recorded. Answers from FileDownloader, AudioCacheSaver and
        // the other BackgroundServices carry their own class names and do not match.
        for (String name : "STATUS_CHANGE ALREADY_IN_CACHE DOWNLOADING DOWNLOADED DELETED ERROR LOADED SAVED CANCELLED".split(" ")) {
            filter.addAction("com.rendafen.kisahnabidanrasul.sahabat.AudioCache.broadcast." + name);
        }
        // Answers carry CATEGORY_DEFAULT, and a filter matches an intent only if it lists every
        // category the intent has.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // A global receiver, because PendingIntent.getBroadcast sends through the system rather
        // than the local manager.
        app.registerReceiver(recorder, new IntentFilter("AUTOPLAY"));
        // Created but not started. Putting it in running makes later starts reuse this instance.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        running.put(AudioCacheService.class.getName(), controller);
        service = controller.get();
        // Calls onBind directly instead of bindService, and takes the API from the binder's
        // getService.
        api = ((LocalBinder<AudioCacheApi>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    /**
     * An intent that starts AudioCacheService with the AudioCache action, and extra when value is
     * given, as the app sends it. settle delivers it.
     */
    Intent intent(String action, String extra, String value) {
        Intent intent = new Intent("com.rendafen.kisahnabidanrasul.sahabat.AudioCache.action." + action)
                .setClass(app, AudioCacheService.class);
        if (value != null) {
            intent.putExtra("com.rendafen.kisahnabidanrasul.sahabat.extra." + extra, value);
        }
        return intent;
    }

    /**
     * A job whose answer makes AudioCacheService start another service needs one more pass to
     * deliver that start, and the loop keeps going until then.
     */
    void settle() {
        for (boolean busy = true; busy; ) {
            // busy is true if any queued background task ran in this pass.
            busy = background.runAll() > 0;
            // Runs onPostExecute, onCancelled and the posted local broadcasts, so answers reach
            // the recorder.
            shadowOf(Looper.getMainLooper()).idle();
            for (Iterator<ServiceController<? extends Service>> i = running.values().iterator(); i.hasNext(); ) {
                ServiceController<? extends Service> controller = i.next();
                // A service that called stopSelf is destroyed here, and its next start builds a
                // fresh instance.
                if (shadowOf(controller.get()).isStoppedBySelf()) {
                    controller.destroy();
                    i.remove();
                }
            }
            // Each delivery can queue more work, so busy is set again.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
                deliver(intent);
            }
        }
    }

    private void deliver(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        // The first start of a service class builds and creates it with that intent before
        // onStartCommand runs.
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            running.put(name, controller);
        }
        // Runs onStartCommand on this thread. The job it queues waits in background until the next
        // runAll.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * Destroys the services still running, as Android does when the app's process ends.
     */
    void close() {
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        running.clear();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // shutdownNow drops tasks still waiting in the paused executor, so the next host starts
        // with none.
        background.shutdownNow();
    }
}
