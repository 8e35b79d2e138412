/*
 * Keeps one CacheItem per audio URL in an access-ordered LinkedHashMap capped at capacity, and
 * stores the entries as a JSON array in an app-private file. Every setter creates a missing entry
 * through item, which goes through put, so any write can evict the least recently used entry and
 * start an asynchronous FileDeleteTask for its file. Status changes notify statusListener once the
 * lock is released; deletions reach deleteListener on the main thread when the task ends. load
 * builds a fresh map, and registering it is the caller's job. newPath and getDirectory choose file
 * locations without touching the entries.
 */
package com.rendafen.kisahnabidanrasul.sahabat;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries keyed by URL. The main thread and the saver, loader and updater services use
 * the same map, so every access is synchronized. An unknown key reads as "" or false, never null.
 * The map holds at most capacity entries: one added past it drops the least recently used entry,
 * and the map deletes that entry's file itself, reporting it to deleteListener.
 */
public class AudioCacheMap {

    /**
     * Receives the key, the deleted path and File.delete's result, on the main thread.
     */
    public interface DeleteListener {
        void onDeleted(String fromUri, String filepath, boolean ok);
    }

    /**
     * Stands for no map. It holds nothing.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * May be null. Reads and writes happen without the lock.
     */
    public volatile DeleteListener deleteListener;
    /**
     * Starts null, and nothing in this class assigns it.
     */
    public volatile AudioCacheApi.StatusListener statusListener;
    /**
     * With zero, as in EMPTY, each new entry is evicted the moment it is added, so writes land on
     * a detached item and the map stays empty.
     */
    private final int capacity;
    // In access order, so the first entry is the least recently used.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(
            16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * The entry of key, added when absent.
     */
    private CacheItem item(String key) {
        // get rather than containsKey, so finding an existing key also moves it to the most
        // recently used end.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // Going through put makes the capacity check run for every new key.
            put(key, item);
        }
        return item;
    }

    /**
     * The caller must hold this map's lock. The synchronized setters, merge and load all do.
     */
    private void put(String key, CacheItem item) {
        items.put(key, item);
        // Example: with capacity 2 and keys a and b present, putting c makes the size 3, so the
        // first entry in access order is removed and its file deleted.
        while (items.size() > capacity) {
            Map.Entry<String, CacheItem> eldest = items.entrySet().iterator().next();
            items.remove(eldest.getKey());
            // The file is deleted even if the entry's cached flag is false, as long as its path
            // names an existing file.
            deleteFile(eldest.getKey(), eldest.getValue().path);
        }
    }

    /**
     * Runs under the caller's lock but only checks that the file exists. The delete happens later
     * on the executor, so by the time the listener hears of it the map may have changed.
     */
    private void deleteFile(final String key, final String path) {
        // A path that was never set, or a file that is already gone, starts no task and calls no
        // listener.
        if (path.length() > 0 && new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.Callback() {
                @Override
                public void onDone(boolean ok) {
                    // The volatile field is copied into a local so that another thread clearing it
                    // between the null check and the call cannot cause a NullPointerException.
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleted(key, path, ok);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * Always called outside the synchronized block, so a slow listener does not hold up other
     * threads using the map.
     */
    private void statusChanged(String key, CacheItem.Status status) {
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Only setStatus and update notify statusListener. setProgress, setCached and setPath notify
     * no one.
     */
    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            item(key).status = status;
        }
        statusChanged(key, status);
    }

    /**
     * Both fields are set in one locked step, so a reader never sees the new progress paired with
     * the old status.
     */
    public void update(String key, int progress, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = item(key);
            item.progress = progress;
            item.status = status;
        }
        statusChanged(key, status);
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    /**
     * The lookup uses get, so it counts as a use and protects the entry from eviction. An unknown
     * key adds no entry.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /**
     * Like isCached, this read refreshes the entry's recency.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    /**
     * The last segment of the entry's path: "a.mp3" for "/sdcard/audio/a.mp3".
     */
    public String getFileName(String key) {
        return new File(getPath(key)).getName();
    }

    /**
     * containsKey leaves the access order unchanged, so checking a key never protects it from
     * eviction.
     */
    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * Returns a copy, so callers can read it outside the lock, and changes they make to it never
     * reach the map.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    /**
     * The folder on external storage that the audio files go to.
     */
    public String getDirectory() {
        // The folder is under external storage. StorageCheck.isAvailable tells whether that
        // storage is mounted.
        return new File(Environment.getExternalStorageDirectory(), "audio").getPath();
    }

    /**
     * A path in getDirectory named after the URL's last segment that no file holds yet: "a.mp3",
     * else "a-1.mp3", "a-2.mp3" and so on.
     */
    public String newPath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        // Falls back to the name audio when the URL has no path segment.
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        // Requiring dot > 0 keeps a name that starts with a dot, such as ".mp3", whole as the base
        // with no extension.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        // Only checks whether files exist and creates none, so the chosen path stays free only
        // until something writes to it. With a.mp3 and a-1.mp3 present, the loop returns a-2.mp3.
        for (int i = 1; file.exists(); i++) {
            file = new File(getDirectory(), base + "-" + i + extension);
        }
        return file.getPath();
    }

    /**
     * Puts other's entries into this map, replacing those of the same key.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        // other's entries are copied under other's lock before this map is locked, so the two
        // locks are never held at the same time.
        synchronized (other) {
            entries = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                // Copies are put in other's access order, so merged entries become the most
                // recently used here. They can evict this map's older entries and delete those
                // entries' files.
                put(entry.getKey(), entry.getValue().copy());
            }
        }
    }

    /**
     * Writes the entries, least recently used first, to the app's private file filename as a
     * JSON array. This is the one format of a cache file.
     */
    public void save(Context context, String filename) throws IOException, JSONException {
        // The JSON is built under the lock and written outside it, so slow storage never blocks
        // the map.
        JSONArray array = new JSONArray();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("path", item.path)
                        .put("cached", item.cached)
                        .put("status", item.status.name())
                        .put("progress", item.progress));
            }
        }
        // MODE_PRIVATE replaces any existing file of that name instead of appending to it.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }

    /**
     * Reads the app's private file filename, as save wrote it, into a new map; null when there is
     * no such file.
     */
    public static AudioCacheMap load(Context context, String filename)
            throws IOException, JSONException {
        // getFileStreamPath resolves the name in the same private directory that openFileOutput
        // writes to.
        File file = context.getFileStreamPath(filename);
        if (!file.exists()) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        // The whole file is parsed at once. A missing field throws JSONException, and an unknown
        // status name makes valueOf throw IllegalArgumentException.
        JSONArray array = new JSONArray(bytes.toString("UTF-8"));
        // The new map has no deleteListener, so evictions during loading are reported to no one.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        // put requires the lock, even though no other thread can see this map yet.
        synchronized (map) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.path = entry.getString("path");
                item.cached = entry.getBoolean("cached");
                item.status = CacheItem.Status.valueOf(entry.getString("status"));
                item.progress = entry.getInt("progress");
                // Entries go in in file order, which save wrote least recently used first, so the
                // rebuilt map keeps the saved recency order.
                map.put(entry.getString("key"), item);
            }
        }
        return map;
    }
}
