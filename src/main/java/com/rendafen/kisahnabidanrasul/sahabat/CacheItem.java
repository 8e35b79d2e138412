/*
 * A plain mutable record with no locking of its own. AudioCacheMap guards its fields and hands
 * callers copies.
 */
package com.rendafen.kisahnabidanrasul.sahabat;

/**
 * One entry of an AudioCacheMap: the file its URL is saved to, whether it is cached, its status
 * and its download progress.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * Starts non-null, so AudioCacheMap.deleteFile can call path.length() on an entry whose path
     * was never set.
     */
    public String path = "";
    public boolean cached;
    public Status status = Status.READY;
    public int progress;

    /**
     * The blank item given for an unknown key, or when no map is open.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * The fields are a String, an enum and primitives, so this field-by-field copy shares nothing
     * that can change with the original.
     */
    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.path = path;
        item.cached = cached;
        item.status = status;
        item.progress = progress;
        return item;
    }
}
