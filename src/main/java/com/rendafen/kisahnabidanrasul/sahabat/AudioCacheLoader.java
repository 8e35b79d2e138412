/*
 * Runs as a BackgroundService job that reads one saved cache file and publishes the result through
 * AudioCacheService.registerCache.
 */
package com.rendafen.kisahnabidanrasul.sahabat;

import android.content.Intent;

/**
 * Reads the app's cache file FILENAME into a new map and registers it under that name: LOADED,
 * FILE_NOT_FOUND, or ERROR when it can't be read. Each answer echoes MERGE_AND_DELETE: a caller
 * merges an old cache file into the current one by starting this with FILENAME and
 * MERGE_AND_DELETE true.
 */
public class AudioCacheLoader extends BackgroundService {

    @Override
    String run(Job job, Intent request) throws Exception {
        String filename = request.getStringExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.FILENAME");
        // A malformed file or a read failure throws here, and BackgroundService turns that into
        // ERROR with the exception text.
        AudioCacheMap map = AudioCacheMap.load(this, filename);
        // load gives null only for a missing file; a file holding an empty array still yields an
        // empty map.
        if (map == null) {
            return "FILE_NOT_FOUND";
        }
        AudioCacheService.registerCache(filename, map);
        return "LOADED";
    }
}
