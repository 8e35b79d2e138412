/*
 * Runs as a foreground BackgroundService job that writes one registered cache map to the file of
 * the same name.
 */
package com.rendafen.kisahnabidanrasul.sahabat;

import android.content.Intent;

/**
 * Writes the map registered under FILENAME to the app's cache file of that name: SAVED, or ERROR
 * when no map is registered or the write fails.
 */
public class AudioCacheSaver extends BackgroundService {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Goes foreground on every start, before super queues the job.
        showForeground(R.id.audio_saver_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    String run(Job job, Intent request) throws Exception {
        String filename = request.getStringExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map == null) {
            return "ERROR";
        }
        // An IOException or JSONException from save becomes an ERROR answer through
        // BackgroundService.
        map.save(this, filename);
        return "SAVED";
    }
}
