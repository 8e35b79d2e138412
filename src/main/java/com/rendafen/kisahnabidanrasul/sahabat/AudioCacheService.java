/*
 * Keeps an in-memory cache of downloaded audio, an AudioCacheMap tied to one current cache file,
 * and coordinates helper services that download URLs (FileDownloader), read a cache file
 * (AudioCacheLoader), write one (AudioCacheSaver) and record a download in a cache file that is
 * not current (AudioCacheUpdater). Requests come in as AudioCacheApi calls through the binder or
 * as start-command actions. Results come back as local broadcasts, which four inner receivers
 * handle by updating the map and re-broadcasting AudioCache events. Maps are handed between the
 * service and the loader and saver through a static registry keyed by filename. A count of active
 * downloads keeps the service in the foreground, and when that count reaches zero a modified cache
 * is saved and the notification is removed.
 */
package com.rendafen.kisahnabidanrasul.sahabat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Static registry of maps by cache filename, created lazily by registerCache and null until
     * then, so every reader checks for null first. ConcurrentHashMap rejects null keys and values,
     * and registerCache guards against both.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Capacity given to each AudioCacheMap this service creates.
     */
    static int defaultCapacity() {
        return 1024;
    }

    /**
     * Assigned in onCreate. Every broadcast helper and receiver registration goes through it, so
     * none of them can run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Filename of the save in flight, or "" when there is none. startSaver uses it to drop a
     * repeated save of the same file, and the saver receiver uses it to ignore results for any
     * other file.
     */
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Filename of the load in flight, or "" when there is none. loadCache uses it to skip a
     * duplicate load, and the loader receiver's CANCELLED, FILE_NOT_FOUND and ERROR branches act
     * only on this name.
     */
    private String loadingFileName;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Raised once by showForeground for each download started and lowered when a tracked download
     * ends. It is clamped at 0, and reaching 0 triggers a save and stopForeground.
     */
    private int activeDownloads;
    /**
     * Item status changes set this, and so do completed plain loads and merge loads, so a freshly
     * loaded cache counts as modified until a save of it completes.
     */
    private long lastUpdateTime;
    private long lastSavedTime;
    /**
     * URLs whose download is in flight. The set is created on first add and set back to null
     * whenever it empties, so isPending and each remover must allow for null.
     */
    private Set<String> pendingUrls;
    private AudioCacheApi.StatusListener statusListener;
    /**
     * Name of the cache file that cacheMap belongs to, or "" until openCache runs. Receivers
     * compare the AUDIO_CACHE_FILENAME extra against it to tell whether a result is for the
     * current file.
     */
    String currentFileName = "";
    /**
     * When non-empty, the saver receiver starts a load of this file once the in-flight save ends,
     * whether the save succeeded, was cancelled or failed. loadCache clears it when it starts that
     * same load itself.
     */
    private String nextFileName = "";
    /**
     * Turns AudioCacheMap deletion results into a DELETED broadcast or an ERROR broadcast that
     * carries a message. It is passed to each map this service creates and is reattached to maps
     * taken from the registry.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {

        @Override
        public final void onDeleted(String fromUri, String filepath, boolean ok) {
            if (ok) {
                broadcastDeleted(fromUri, filepath);
            } else {
                broadcastErrorFor(fromUri,
                        getString(R.string.unable_to_delete_file, filepath));
            }
        }
    };
    /**
     * The initializer builds a map without a status listener, and onCreate attaches one. openCache
     * and merge loads replace this map, and onDestroy sets it to null, which is why the accessors
     * below check for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCapacity(),
            deleteCallback);
    /**
     * For each item status change, stamps lastUpdateTime (making isModified true), broadcasts
     * STATUS_CHANGE with the status name and URI, and then forwards the change to statusListener
     * if one is set.
     */
    private AudioCacheApi.StatusListener itemStatusListener = new AudioCacheApi.StatusListener() {

        @Override
        public final void onStatusChanged(String fromUri, CacheItem.Status status) {
            lastUpdateTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.rendafen.kisahnabidanrasul.sahabat.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.STATUS", status.name());
            intent.putExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.FILE", fromUri);
            AudioCacheService.this.broadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * Each call counts one more active download. It also reposts the notification under one fixed
     * id, so repeated calls update a single foreground notification instead of adding new ones.
     */
    private void showForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null map removes the entry for the filename. A null or empty filename is ignored, so it
     * can never become a key.
     */
    public static void registerCache(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cacheMaps != null) {
            if (cacheMap != null) {
                cacheMaps.put(filename, cacheMap);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Sets the boolean "notfound_" + filename to true in the private preferences
     * "AudioCacheService". apply() writes asynchronously and does not report failure.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        SharedPreferences preferences = context.getSharedPreferences(
                "AudioCacheService", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Registers the map so the saver can look it up by name, then sends the filename and the start
     * time. Example: a save starts at 1000 and a status change at 1200 sets lastUpdateTime to
     * 1200. SAVED then sets lastSavedTime to 1000, so isModified stays true and the change is not
     * lost.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cache == null) {
            return;
        }

        // A second save of the file already being saved is dropped, not queued. savingFileName is
        // reset on SAVED, CANCELLED or ERROR, and after that a new save can start.
        if (filename.equals(savingFileName)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, cache);
        intent.putExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.FILENAME", filename);
        intent.putExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.TIMESTAMP", System.currentTimeMillis());
        savingFileName = filename;
        // Started as a foreground service so the save can begin while the app is in the
        // background. On API 26 and later the started service must then call startForeground
        // promptly.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Returns null for a null or empty name, when no map has been registered yet, or when the name
     * has no entry.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() <= 0) {
            return null;
        }

        return cacheMaps != null ? cacheMaps.get(filename) : null;
    }

    /**
     * Saves the current file only if an item changed after the last completed save began. It runs
     * when the active-download count reaches zero and in onDestroy.
     */
    private void saveCurrentCache() {
        if (isModified()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.rendafen.kisahnabidanrasul.sahabat.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.FROM_URI", fromUri);
        intent.putExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Any item status change moves lastUpdateTime. lastSavedTime moves only on SAVED for the file
     * being saved, to the time that save started. Both are wall-clock milliseconds.
     */
    private boolean isModified() {
        return lastUpdateTime > lastSavedTime;
    }

    /**
     * Built once and reused. setContentText and setProgress change this shared builder, so each
     * later build carries the last text and progress set. The "audio_cache" channel it names is
     * created in onCreate on API 26 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * ArraySet ignores duplicates, so a URL added both by download() and by a DOWNLOADING
     * broadcast stays a single entry.
     */
    private void addPending(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<String>();
        }
        pendingUrls.add(url);
    }

    /**
     * Unlike saveCurrentCache, this saves the current map under whatever filename is given and
     * does not check isModified. An empty name is still ignored by startSaver.
     */
    final void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * These item setters delegate to the current map and do nothing once onDestroy has cleared it.
     */
    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void updateItem(String key, int progress,
                                 CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.update(key, progress, status);
        }
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.rendafen.kisahnabidanrasul.sahabat.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.FROM_URI", fromUri);
        intent.putExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * If no map is registered for the file, a new empty map becomes current and is registered, and
     * the loader is started. The entries of the previous map are not carried over on that path.
     * The loader's LOADED result then comes back here with mergeCurrent true and merges in the
     * entries gathered while loading. If a map is registered, its listeners are reattached and it
     * becomes current.
     */
    final void openCache(String filename, boolean mergeCurrent) {
        AudioCacheMap map = getCache(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(defaultCapacity(), deleteCallback);
            cacheMap.statusListener = itemStatusListener;
            AudioCacheService.registerCache(filename, cacheMap);
            // loadCache skips the start if this same file is already loading, but the new empty
            // map is already current either way.
            loadCache(filename);
        } else {
            map.deleteListener = deleteCallback;
            map.statusListener = itemStatusListener;
            // With mergeCurrent, the in-memory map's entries are merged into the registered
            // one before it replaces cacheMap. No merge is done when both are the same instance.
            if (mergeCurrent && cacheMap != null) {
                if (map != cacheMap) {
                    map.merge(cacheMap);
                }
            }
            cacheMap = map;
        }
        // Set only after cacheMap has been swapped, so that receivers which match on
        // currentFileName always work on the map for that file.
        currentFileName = filename;
    }

    /**
     * Returns true if the URL is already pending, already cached with its file still on disk, or
     * newly queued. Returns false if there is no map, the URI is null or empty, or
     * StorageCheck.isAvailable() is false. A queued download sets the item to QUEUED, assigns a
     * new path, puts the service in the foreground and marks the URL pending.
     */
    public final boolean download(String fromUri, boolean requestFreshCopy,
                                  boolean autoplay, PendingIntent autoplayIntent) {
        // Checked first so that a repeated request neither starts a second download nor raises
        // activeDownloads a second time.
        if (isPending(fromUri)) {
            return true;
        }

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // A cached entry counts only if its file still exists. If the file is gone, the code
            // falls through to a new download. requestFreshCopy skips this check entirely.
            if (!requestFreshCopy && cacheMap.isCached(fromUri)) {
                String toPath = cacheMap.getPath(fromUri);

                if (new File(toPath).exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }

            if (StorageCheck.isAvailable()) {
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                // mkdirs returns false when the directory already exists, so its result is not
                // used. A real failure shows up later in the downloader.
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();

                // Each download gets a path from newPath, even when the item already had one, and
                // the path is stored before it is read back into the extra.
                String toPath = cacheMap.newPath(fromUri);
                cacheMap.setPath(fromUri, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.FROM_URI", fromUri);
                intent.putExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.TO_PATH", cacheMap.getPath(fromUri));
                intent.putExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.ACCEPT_HEADER",
                        "audio/*");
                intent.putExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.AUTOPLAY", autoplay);
                // Records which cache file the download belongs to. Downloader broadcasts carry
                // the same extra, and FileDownloaderReceiver compares it with currentFileName to
                // handle a download that finishes after the current file has changed.
                intent.putExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.AUDIO_CACHE_FILENAME",
                        currentFileName);
                intent.putExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.TIMESTAMP",
                        System.currentTimeMillis());

                if (autoplayIntent != null) {
                    intent.putExtra(
                            "com.rendafen.kisahnabidanrasul.sahabat.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                // Tells the downloader not to overwrite and lists text/html as a response type it
                // should not accept.
                intent.putExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<String>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra(
                        "com.rendafen.kisahnabidanrasul.sahabat.extra.UNACCEPTABLE_MIME_TYPES",
                        mimeTypes);

                // Only a started download raises the count that its end lowers.
                showForeground(getNotificationBuilder().setContentText("").build());
                // The service has just gone to the foreground, so the downloader is started with a
                // plain startService.
                startService(intent);
                // Marked pending only after the start, so an early return on the paths above
                // leaves the pending set and the counter unchanged.
                addPending(fromUri);
                return true;
            }
        }

        return false;
    }

    /**
     * Returns "" when there is no map.
     */
    public final String getCachePath() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    /**
     * Starts the loader unless this file is already loading. The name is kept in loadingFileName
     * so the receiver's non-merge CANCELLED, FILE_NOT_FOUND and ERROR results are matched to this
     * load. If the file was queued in nextFileName, that entry is cleared so the saver receiver
     * does not load it a second time.
     */
    final void loadCache(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        if (filename.equals(loadingFileName)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.FILENAME", filename);
        loadingFileName = filename;
        startService(intent);
        if (filename.equals(nextFileName)) {
            nextFileName = "";
        }
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.rendafen.kisahnabidanrasul.sahabat.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.FROM_URI", fromUri);
        intent.putExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    public final void setItemFlag(String key, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setCached(key, cached);
        }
    }

    /**
     * A generic error with an empty FILE and no message. broadcastErrorFor carries the URI and a
     * message instead.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.rendafen.kisahnabidanrasul.sahabat.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorFor(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.rendafen.kisahnabidanrasul.sahabat.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * False for a null URL or when nothing is pending.
     */
    final boolean isPending(String url) {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    /**
     * Equivalent to download without a fresh copy, without autoplay and without an autoplay
     * intent.
     */
    public final boolean enqueueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true for any item marked cached while storage is available. This happens before an
     * asynchronous delete finishes and also when the stored path is empty, in which case nothing
     * changes. DELETED or ERROR is broadcast only from the delete callback.
     */
    public final boolean deleteCache(final String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (StorageCheck.isAvailable()) {
                if (cacheMap.isCached(fromUri)) {
                    final String filepath = cacheMap.getPath(fromUri);
                    if (filepath != null && filepath.length() > 0) {
                        if (new File(filepath).exists()) {
                            // On success the callback clears the cached flag and sets READY before
                            // broadcasting DELETED, so listeners that get the broadcast see the
                            // updated item.
                            new FileDeleteTask(
                                    new FileDeleteTask.Callback() {
                                        @Override
                                        public final void onDone(boolean ok) {
                                            if (ok) {
                                                cacheMap.setCached(fromUri, false);
                                                cacheMap.setStatus(fromUri,
                                                        CacheItem.Status.READY);

                                                broadcastDeleted(
                                                        fromUri, filepath);
                                            } else {
                                                broadcastErrorFor(
                                                        fromUri,
                                                        getString(R.string.unable_to_delete_file,
                                                                filepath));
                                            }
                                        }
                                    }).execute(filepath);
                        } else {
                            // The file is already gone, so only the flag and status are reset,
                            // with no delete task and no broadcast.
                            cacheMap.setCached(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns CacheItem.empty() when there is no map.
     */
    public final CacheItem getItem(String key) {
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        // These lookups return false or "" when there is no map.
        return cacheMap != null ? cacheMap.contains(key) : false;
    }

    public final boolean isItemCached(String key) {
        return cacheMap != null ? cacheMap.isCached(key) : false;
    }

    public final String getFilePath(String key) {
        return cacheMap != null ? cacheMap.getPath(key) : "";
    }

    public final String getItemFileName(String key) {
        return cacheMap != null ? cacheMap.getFileName(key) : "";
    }

    /**
     * Sent after a plain load of the current file completes and after a successful merge load.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.rendafen.kisahnabidanrasul.sahabat.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.rendafen.kisahnabidanrasul.sahabat.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder wrapping this service.
        return new LocalBinder<AudioCacheApi>(this);
    }

    /**
     * Gets the broadcast manager first, because every receiver is registered through it. Next
     * comes the notification channel, then the map with its listener, and then each receiver is
     * registered once, guarded by its null check.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only on API 26 and later. This one has low importance, is
        // hidden on the lock screen, and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already built a map, so a new one is made only if that map is
        // null or the EMPTY sentinel.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCapacity(), deleteCallback);
        }

        // The initializer's map has no status listener, and without one status changes would
        // neither broadcast nor mark the cache modified.
        cacheMap.statusListener = itemStatusListener;

        if (downloaderReceiver == null) {
            // Listens for five downloader outcomes: DOWNLOADED, DOWNLOADING, PROGRESS, CANCELLED
            // and ERROR.
            IntentFilter filter = new IntentFilter(
                "com.rendafen.kisahnabidanrasul.sahabat.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("com.rendafen.kisahnabidanrasul.sahabat.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.rendafen.kisahnabidanrasul.sahabat.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.rendafen.kisahnabidanrasul.sahabat.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.rendafen.kisahnabidanrasul.sahabat.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.rendafen.kisahnabidanrasul.sahabat.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.rendafen.kisahnabidanrasul.sahabat.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.rendafen.kisahnabidanrasul.sahabat.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // A new registration starts with no save in flight, so the first startSaver is not
                // blocked.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.rendafen.kisahnabidanrasul.sahabat.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.rendafen.kisahnabidanrasul.sahabat.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.rendafen.kisahnabidanrasul.sahabat.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.rendafen.kisahnabidanrasul.sahabat.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Same as for saves: a new registration starts with no load in flight.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.rendafen.kisahnabidanrasul.sahabat.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.rendafen.kisahnabidanrasul.sahabat.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.rendafen.kisahnabidanrasul.sahabat.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Unregisters all receivers first and clears savingFileName before saveCurrentCache runs. That
     * order keeps an older in-flight save of the same file from blocking the final one. It also
     * means the result of this final save is not received here. The map's listeners are detached
     * afterwards, so the map no longer calls back into this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrentCache();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        // From here on the accessors return their defaults and the item setters do nothing.
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM only cause the service to start or keep
     * running. The other actions map onto saveCache, openCache, download and deleteCache.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.rendafen.kisahnabidanrasul.sahabat.AudioCache.action.START")) {
            // do nothing
        } else if (action.equals("com.rendafen.kisahnabidanrasul.sahabat.AudioCache.action.SAVE_CACHE")) {
            String filename = intent
                    .getStringExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.FILENAME");
            // An empty FILENAME extra falls back to the current file. If both are empty,
            // startSaver ignores the request.
            if ((filename == null || filename.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }

            // With ONLY_IF_CHANGED, the save happens only if an item changed after the last
            // completed save began.
            if (intent.getBooleanExtra(
                    "com.rendafen.kisahnabidanrasul.sahabat.extra.ONLY_IF_CHANGED", false)) {
                if (isModified()) {
                    saveCache(filename);
                }
            } else {
                saveCache(filename);
            }
        } else if (action.equals("com.rendafen.kisahnabidanrasul.sahabat.AudioCache.action.LOAD_CACHE")) {
            String filename = intent
                    .getStringExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }

            // Loading makes the file current: LOADED counts only for currentFileName.
            if (filename != null && filename.length() > 0) {
                openCache(filename, false);
            }
        } else if (action.equals("com.rendafen.kisahnabidanrasul.sahabat.AudioCache.action.SET_ITEM")) {
            // do nothing
        } else if (action.equals("com.rendafen.kisahnabidanrasul.sahabat.AudioCache.action.DOWNLOAD")) {
            // The OVERWRITE extra becomes requestFreshCopy, which bypasses the reuse of an
            // existing cached file.
            download(
                    intent.getStringExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.FROM_URI"),
                    intent.getBooleanExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.rendafen.kisahnabidanrasul.sahabat.AudioCache.action.DELETE")) {
            deleteCache(intent.getStringExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.FROM_URI"));
        }

        // START_NOT_STICKY: if the process is killed, the service is not recreated unless start
        // requests are still pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later binds instead of onBind.
        return true;
    }

    /**
     * Handles downloader broadcasts. An event counts only if it was for the current cache file or
     * its URI is in the current map. DOWNLOADED, CANCELLED and ERROR end a tracked download, and
     * the last one to end saves the cache and leaves the foreground.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent
                    .getStringExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = filename != null
                    && filename.equals(currentFileName);

            // Marks the URI as pending, so that its later DOWNLOADED, CANCELLED or ERROR ends a
            // tracked download. The counter is not raised here.
            if ("com.rendafen.kisahnabidanrasul.sahabat.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent
                        .getStringExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.FROM_URI");

                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                // ignore if not current and not in this cache
                if (!isCurrentFile
                        && !cacheMap.contains(fromUri)) {
                    return;
                }

                final String toPath = intent
                        .getStringExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.TO_PATH");
                cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                addPending(fromUri);
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.rendafen.kisahnabidanrasul.sahabat.AudioCache.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.FROM_URI", fromUri);
                downloadingIntent.putExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.TO_PATH", toPath);
                AudioCacheService.this.broadcastManager.sendBroadcast(downloadingIntent);
            }

            if ("com.rendafen.kisahnabidanrasul.sahabat.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent
                        .getStringExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.FROM_URI");

                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                // For the current file, or for a URI the current map already knows, the flag is
                // set before the status. Listeners notified of DOWNLOADED therefore already see
                // the item as cached.
                if (isCurrentFile || cacheMap.contains(fromUri)) {
                    final String filepath = intent
                            .getStringExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.TO_PATH");
                    cacheMap.setCached(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra(
                            "com.rendafen.kisahnabidanrasul.sahabat.extra.AUTOPLAY", false);

                    // A cancelled PendingIntent is ignored, so a failed autoplay does not stop the
                    // bookkeeping that follows.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent
                                .getParcelableExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Must be read before the URI is removed from pendingUrls, because isPending
                    // would be false afterwards. A download for the current file counts even when
                    // its URI is not in the set.
                    boolean wasPending = isCurrentFile || isPending(fromUri);

                    // An empty set is turned back into null, which is what isPending expects for
                    // "nothing pending".
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    broadcastDownloaded(fromUri, filepath);
                    // Example: two downloads started give activeDownloads 2. The first DOWNLOADED
                    // lowers it to 1 and does nothing else. The second lowers it to 0, saves the
                    // cache if it was modified, and removes the foreground notification.
                    if (wasPending) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }

                // record the download in the cache file it was started for
                if (!isCurrentFile) {
                    // For a download started under another cache file, the AudioCacheUpdater
                    // records it there. If the URI is also in the current map, the block above has
                    // already updated the current map as well.
                    final String path = intent
                            .getStringExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.TO_PATH");
                    if (filename != null && filename.length() > 0
                            && fromUri != null && fromUri.length() > 0
                            && path != null && path.length() > 0) {
                        Intent updateIntent = new Intent(
                                "com.rendafen.kisahnabidanrasul.sahabat.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);

                        if (intent != null) {
                            // Copies every downloader extra, including AUTOPLAY and
                            // AUTOPLAY_INTENT, so the updater's SAVED result can autoplay. KEY,
                            // PATH and the cache filename are then set explicitly.
                            updateIntent.putExtras(intent.getExtras());
                        }

                        updateIntent.putExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.AUDIO_CACHE_FILENAME",
                                filename);
                        updateIntent.putExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.KEY", fromUri);
                        updateIntent.putExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.PATH", path);
                        // Started as a foreground service so the update can begin while the app is
                        // in the background.
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
            } else if ("com.rendafen.kisahnabidanrasul.sahabat.FileDownloader.broadcast.PROGRESS"
                    .equals(action)) {
                // PROGRESS only updates the notification and leaves item status, pending URLs and
                // the counter untouched.
                String fromUri = intent
                        .getStringExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.FROM_URI");

                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                // ignore if not current and not in this cache
                if (!isCurrentFile && !cacheMap.contains(fromUri)) {
                    return;
                }

                long progress = intent.getLongExtra(
                        "com.rendafen.kisahnabidanrasul.sahabat.extra.PROGRESS_BYTES", 0);

                long total = intent.getLongExtra(
                        "com.rendafen.kisahnabidanrasul.sahabat.extra.TOTAL_BYTES", 0);

                String filepath = intent.getStringExtra(
                        "com.rendafen.kisahnabidanrasul.sahabat.extra.TO_PATH");

                // Keeps only the file name, looking first for '/' and then for '\'. Example:
                // "/a/b/c.mp3" becomes "c.mp3". A path with neither separator is shown as it is.
                int slash = filepath != null ? filepath.lastIndexOf('/') : -1;
                if (slash < 0) {
                    slash = filepath != null ? filepath.lastIndexOf('\\') : -1;
                }

                if (slash >= 0) {
                    filepath = filepath.substring(slash + 1);
                }

                // setProgress takes ints, so the byte counts are cast and stay exact only below
                // 2^31 bytes. If both extras are missing, both values are 0, and setProgress(0, 0,
                // false) shows no bar.
                Notification notification = getNotificationBuilder()
                        .setContentText(filepath != null ? filepath : "")
                        .setProgress((int) total, (int) progress, false)
                        .build();

                // Uses the same id as startForeground, so the foreground notification itself is
                // updated.
                notificationManager.notify(R.id.audio_download_notification, notification);
            } else if ("com.rendafen.kisahnabidanrasul.sahabat.FileDownloader.broadcast.CANCELLED"
                    .equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.FROM_URI");

                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                // ignore if not current and not in this cache
                if (!isCurrentFile && !cacheMap.contains(fromUri)) {
                    return;
                }

                // Marks the item CANCELLED. If the download was tracked, it is also removed from
                // pending and the counter drops, saving and leaving the foreground at zero.
                cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                boolean wasPending = isCurrentFile || isPending(fromUri);
                if (wasPending) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    if (wasPending) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.rendafen.kisahnabidanrasul.sahabat.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent
                        .getStringExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.FROM_URI");

                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                // ignore if not current and not in this cache
                if (!isCurrentFile && !cacheMap.contains(fromUri)) {
                    return;
                }

                // Marks the item ERROR, then re-broadcasts the downloader's message with the URI,
                // or sends a generic error if there is no message. The end-of-download bookkeeping
                // is the same as for CANCELLED.
                cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                final String error = intent
                        .getStringExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.ERROR_MESSAGE");

                if (error != null && error.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.rendafen.kisahnabidanrasul.sahabat.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.ERROR_MESSAGE", error);
                    errorIntent.putExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.FILE", fromUri);
                    AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
                } else {
                    broadcastError();
                }

                boolean wasPending = isCurrentFile || isPending(fromUri);
                if (wasPending) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    if (wasPending) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles saver results, but only for the file in savingFileName. Every outcome clears
     * savingFileName and then starts the load queued in nextFileName, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rendafen.kisahnabidanrasul.sahabat.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent
                        .getStringExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.FILENAME");

                if (filename == null || !filename.equals(savingFileName)) {
                    return;
                }

                // A missing TIMESTAMP gives 0, which makes isModified true again after any status
                // change at all.
                lastSavedTime = intent.getLongExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.TIMESTAMP", 0);
                Intent savedIntent = new Intent();
                savedIntent.setAction("com.rendafen.kisahnabidanrasul.sahabat.AudioCache.broadcast.SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.FILENAME", filename);
                AudioCacheService.this.broadcastManager.sendBroadcast(savedIntent);
                // Cleared only after the SAVED broadcast has been sent, so a save requested by a
                // listener of that broadcast for the same file is still dropped by startSaver.
                savingFileName = "";

                if (nextFileName != null && nextFileName.length() > 0) {
                    loadCache(nextFileName);
                    nextFileName = "";
                }
            } else if ("com.rendafen.kisahnabidanrasul.sahabat.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent
                        .getStringExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.FILENAME");

                if (filename == null || !filename.equals(savingFileName)) {
                    return;
                }

                broadcastCancelled(filename);
                savingFileName = "";

                if (nextFileName != null && nextFileName.length() > 0) {
                    loadCache(nextFileName);
                    nextFileName = "";
                }
            } else if ("com.rendafen.kisahnabidanrasul.sahabat.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent
                        .getStringExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.FILENAME");

                if (filename == null || !filename.equals(savingFileName)) {
                    return;
                }

                // A failed save sends the generic error with an empty FILE and no message, and
                // lastSavedTime stays unchanged, so the cache still counts as modified.
                broadcastError();

                savingFileName = "";

                if (nextFileName != null && nextFileName.length() > 0) {
                    loadCache(nextFileName);
                    nextFileName = "";
                }
            }
        }
    }

    /**
     * Handles loader results. A plain load applies only to the current file. A MERGE_AND_DELETE
     * load folds another cache file's map into the current cache and then removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rendafen.kisahnabidanrasul.sahabat.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent
                        .getStringExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.FILENAME");

                if (filename == null || filename.length() <= 0) {
                    return;
                }

                if (intent.getBooleanExtra(
                        "com.rendafen.kisahnabidanrasul.sahabat.extra.MERGE_AND_DELETE", false)) {
                    // The merge runs only for a file other than the current one whose map is
                    // registered. The loaded map takes in the entries of the current map and
                    // replaces it.
                    boolean merge = false;
                    if (filename.length() > 0
                            && !filename.equals(currentFileName)) {
                        AudioCacheMap map = getCache(filename);
                        if (map != null) {
                            merge = true;
                            map.deleteListener = deleteCallback;
                            map.statusListener = itemStatusListener;
                            if (map != cacheMap) {
                                if (cacheMap != null) {
                                    map.merge(cacheMap);
                                }
                            }
                            cacheMap = map;
                            // Registered under currentFileName rather than under the loaded name,
                            // so the merged map now stands for the current file. The loaded name's
                            // registry entry is removed below.
                            AudioCacheService.registerCache(currentFileName, cacheMap);

                            // The source cache file sits in the app's private files directory. It
                            // is deleted asynchronously, and the result is ignored.
                            File file = getFileStreamPath(filename);
                            final String path = file.getAbsolutePath();
                            if (file.exists()) {
                                FileDeleteTask deleter = new FileDeleteTask(
                                        new FileDeleteTask.Callback() {
                                            @Override
                                            public final void onDone(boolean ok) {
                                                // do nothing
                                            }
                                        });
                                deleter.execute(path);
                            }

                            markNotFound(AudioCacheService.this, filename);

                            if (cacheMaps != null) {
                                cacheMaps.remove(filename);
                            }
                        }
                    }

                    if (merge) {
                        // Stamping lastUpdateTime makes isModified true, so the next save writes
                        // the merged map under the current file.
                        lastUpdateTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                    }
                } else {
                    // A plain load result counts only for the current file. openCache with
                    // mergeCurrent picks up the map the loader registered and merges in the
                    // entries gathered while loading.
                    if (filename.equals(currentFileName)) {
                        openCache(filename, true);

                        if (filename.equals(nextFileName)) {
                            nextFileName = "";
                        }

                        lastUpdateTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        // Cleared only when a plain load for the current file completes.
                        loadingFileName = "";
                    }
                }
            } else if ("com.rendafen.kisahnabidanrasul.sahabat.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent
                        .getStringExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.FILENAME");
                // Cancellation applies only to the load in flight. Any other file is ignored.
                if (filename == null || !filename.equals(loadingFileName)) {
                    return;
                }

                broadcastCancelled(filename);
                loadingFileName = "";
            } else if ("com.rendafen.kisahnabidanrasul.sahabat.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
                    .equals(action)) {
                String filename = intent
                        .getStringExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.FILENAME");

                // A missing merge source is only recorded in preferences, with no broadcast. For a
                // plain load, the empty map that openCache made current stays in place, and a
                // generic error is sent.
                if (intent.getBooleanExtra(
                        "com.rendafen.kisahnabidanrasul.sahabat.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename == null || !filename.equals(loadingFileName)) {
                        return;
                    }

                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.rendafen.kisahnabidanrasul.sahabat.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent
                        .getStringExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.FILENAME");

                // Errors from a MERGE_AND_DELETE load are ignored. For a plain load, only the load
                // in flight is reported, with a generic error.
                if (!intent.getBooleanExtra(
                        "com.rendafen.kisahnabidanrasul.sahabat.extra.MERGE_AND_DELETE", false)) {
                    if (filename == null || !filename.equals(loadingFileName)) {
                        return;
                    }

                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles the updater's results for downloads recorded in a cache file that is not current.
     * The current map is left untouched. A download still pending is ended here. That is the case
     * when its URI was not in the current map, because the DOWNLOADED branch above then skipped
     * the pending removal.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rendafen.kisahnabidanrasul.sahabat.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent
                        .getStringExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.KEY");

                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                final String toPath = intent
                        .getStringExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.PATH");

                boolean autoplay = intent.getBooleanExtra(
                        "com.rendafen.kisahnabidanrasul.sahabat.extra.AUTOPLAY", false);

                // Autoplay runs here, using the extras copied from the downloader's DOWNLOADED
                // broadcast, and a cancelled PendingIntent is ignored.
                if (autoplay) {
                    PendingIntent autoplayIntent = intent
                            .getParcelableExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.AUTOPLAY_INTENT");

                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }

                // If the DOWNLOADED branch already removed this URI, only the DOWNLOADED broadcast
                // is sent. Otherwise this is where the pending entry and the counter are released.
                if (isPending(fromUri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    broadcastDownloaded(fromUri, toPath);

                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(fromUri, toPath);
                }
            } else if ("com.rendafen.kisahnabidanrasul.sahabat.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update sends no broadcast. It only releases the URI if it is still
                // pending, saving and leaving the foreground when the count reaches zero.
                final String fromUri = intent
                        .getStringExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.KEY");

                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                if (isPending(fromUri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            } else if ("com.rendafen.kisahnabidanrasul.sahabat.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // A failed update is treated like a cancelled one: no broadcast, only the pending
                // and counter bookkeeping.
                final String fromUri = intent
                        .getStringExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.KEY");

                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                if (isPending(fromUri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
