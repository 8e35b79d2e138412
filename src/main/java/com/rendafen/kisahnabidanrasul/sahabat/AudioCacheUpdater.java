/*
 * Runs as a foreground BackgroundService job that sets one key's entry to cached, with its path
 * and DOWNLOADED status, and then writes the whole map back to its file.
 */
package com.rendafen.kisahnabidanrasul.sahabat;

import android.content.Intent;

/**
 * Records a download that ended after its cache file stopped being current: marks KEY as cached at
 * PATH and DOWNLOADED in the map of AUDIO_CACHE_FILENAME (the registered one, else read from that
 * file), and writes the file: SAVED, or ERROR.
 */
public class AudioCacheUpdater extends BackgroundService {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Goes foreground before super queues the job, on every start.
        showForeground(R.id.audio_updater_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    String run(Job job, Intent request) throws Exception {
        String filename = request.getStringExtra(
                "com.rendafen.kisahnabidanrasul.sahabat.extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.KEY");
        // Prefers the registered map so that code holding it sees the change. It falls back to the
        // file, and then to an empty map when neither exists.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map == null) {
            map = AudioCacheMap.load(this, filename);
        }
        if (map == null) {
            map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        }
        // Three separate locked calls. Only setStatus notifies, and only when statusListener is
        // set, which a loaded or newly built map lacks.
        map.setCached(key, true);
        map.setPath(key, request.getStringExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.PATH"));
        map.setStatus(key, CacheItem.Status.DOWNLOADED);
        // A map built here is written to the file but never registered, so the file is the only
        // thing that keeps the change.
        map.save(this, filename);
        return "SAVED";
    }
}
