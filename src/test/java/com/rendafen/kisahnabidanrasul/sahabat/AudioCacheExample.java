/*
 * Runs a scripted session against AndroidHost. Each whitespace-separated group of steps is sent as
 * service starts and then settled, and only broadcasts not yet printed are printed. DOWNLOAD
 * attaches an autoplay PendingIntent. RESTART closes the host, clears the cache names used so far
 * and builds a new host, while files on disk remain. Example: -Dsteps="DOWNLOAD=u+SAVE_CACHE=f
 * RESTART LOAD_CACHE=f".
 */
package com.rendafen.kisahnabidanrasul.sahabat;

import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The start: runs AudioCacheService as the app does, with Robolectric as Android (AndroidHost).
 * -Dsteps="STEP STEP ..." where a step is START, DOWNLOAD=url, DELETE=url, SAVE_CACHE[=file],
 * LOAD_CACHE=file, MERGE=file (AudioCacheLoader started with MERGE_AND_DELETE), or RESTART (a new
 * process). The host
 * settles after each step; steps joined by + are sent before it settles. Prints each broadcast,
 * then what the bound API answers for each URL.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample {

    @Test
    public void run() {
        AndroidHost host = new AndroidHost();
        Set<String> urls = new LinkedHashSet<String>();
        Set<String> files = new LinkedHashSet<String>();
        // Index of the first broadcast not yet printed. It resets with each new host, whose list
        // starts empty.
        int shown = 0;
        // With no property set, runs a single START.
        for (String group : System.getProperty("steps", "START").trim().split("\\s+")) {
            for (String step : group.split("\\+")) {
                // Splitting with a limit of 2 keeps any later = inside the value, so
                // DOWNLOAD=u?a=b gives the value u?a=b.
                String action = step.split("=", 2)[0];
                String value = step.contains("=") ? step.split("=", 2)[1] : null;
                System.out.println("> " + step);
                if (action.equals("RESTART")) {
                    // A new process: the service and the registered maps are gone, the files stay.
                    host.close();
                    // files holds every FILENAME a step passed, including null for a SAVE_CACHE or
                    // START without a value.
                    for (String file : files) {
                        AudioCacheService.registerCache(file, null);
                    }
                    host = new AndroidHost();
                    shown = 0;
                } else if (action.equals("MERGE")) {
                    files.add(value);
                    host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                            .putExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.FILENAME", value)
                            .putExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.MERGE_AND_DELETE", true));
                } else if (action.equals("DOWNLOAD")) {
                    urls.add(value);
                    // Autoplay sends a broadcast that the host records as AUTOPLAY.
                    PendingIntent autoplay = PendingIntent.getBroadcast(host.app, urls.size(),
                            new Intent("AUTOPLAY").putExtra("url", value), PendingIntent.FLAG_IMMUTABLE);
                    host.app.startService(host.intent(action, "FROM_URI", value)
                            .putExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.AUTOPLAY", true)
                            .putExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.AUTOPLAY_INTENT", autoplay));
                } else {
                    // START, SAVE_CACHE and LOAD_CACHE send FILENAME, and DELETE sends FROM_URI. A
                    // step without a value sends the bare action.
                    files.add(value);
                    host.app.startService(host.intent(action,
                            action.equals("DELETE") ? "FROM_URI" : "FILENAME", value));
                }
            }
            // Settled once per group, so starts joined by + are all queued before any of them
            // runs.
            host.settle();
            for (; shown < host.broadcasts.size(); shown++) {
                Intent intent = host.broadcasts.get(shown);
                System.out.println("  " + intent.getAction() + " " + intent.getExtras());
            }
        }
        // Only URLs given to DOWNLOAD are queried, in first-use order. After a RESTART the answers
        // come from the new host.
        for (String url : urls) {
            System.out.println(url + ": status " + host.api.getItem(url).status + ", cached "
                    + host.api.isItemCached(url) + ", path " + host.api.getFilePath(url));
        }
        host.close();
    }
}
