/*
 * Declares what a bound client can do with the audio cache: start, queue or delete downloads by
 * URL, and read or set each URL's entry (status, progress, cached flag, file path) by key.
 */
package com.rendafen.kisahnabidanrasul.sahabat;

import android.app.PendingIntent;

/**
 * What a bound client calls: onBind hands out AudioCacheService as this through LocalBinder.
 */
public interface AudioCacheApi {

    /**
     * AudioCacheMap calls this after its lock is released, on whichever thread changed the status.
     */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }

    boolean download(String fromUri, boolean requestFreshCopy, boolean autoplay,
                     PendingIntent autoplayIntent);

    boolean enqueueDownload(String fromUri);

    boolean deleteCache(String fromUri);

    String getCachePath();

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isItemCached(String key);

    String getFilePath(String key);

    String getItemFileName(String key);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemProgress(String key, int progress);

    void updateItem(String key, int progress, CacheItem.Status status);

    void setItemFlag(String key, boolean cached);
}
