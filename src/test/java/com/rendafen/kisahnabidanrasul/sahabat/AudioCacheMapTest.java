/*
 * Checks AudioCacheMap's least-recently-used eviction and newPath's naming on Robolectric's file
 * system.
 */
package com.rendafen.kisahnabidanrasul.sahabat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void dropsTheLeastRecentlyUsedEntryAndDeletesItsFile() throws Exception {
        // FileDeleteTask's delete now runs at once on this thread, while its onPostExecute still
        // waits for the looper idle below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        final List<String> deleted = new ArrayList<String>();
        AudioCacheMap map = new AudioCacheMap(2, (fromUri, filepath, ok) -> deleted.add(fromUri + " " + filepath + " " + ok));
        File dir = new File(map.getDirectory());
        dir.mkdirs();
        for (String key : new String[] {"a", "b", "c"}) {
            // Reading a before c is added leaves the access order b, a, so adding c evicts b.
            if (key.equals("c")) {
                map.isCached("a");
            }
            // The files exist before their entries, so eviction has something to delete.
            new File(dir, key).createNewFile();
            map.setPath(key, new File(dir, key).getPath());
        }
        // Delivers FileDeleteTask's callback, which fills deleted.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("b " + new File(dir, "b").getPath() + " true"), deleted);
        assertFalse(map.contains("b") || new File(dir, "b").exists());
        assertTrue(map.contains("a") && new File(dir, "a").exists());
    }

    @Test
    public void newPathTakesTheUrlsNameAndNoFileYet() throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        File dir = new File(map.getDirectory());
        // Nothing collides before the folder exists, so the plain name comes back and the query is
        // dropped.
        assertEquals(new File(dir, "a.mp3").getPath(), map.newPath("http://x/y/a.mp3?k=1"));
        dir.mkdirs();
        new File(dir, "a.mp3").createNewFile();
        // Only the last segment counts, so a different host with the same name still gets a-1.mp3.
        assertEquals(new File(dir, "a-1.mp3").getPath(), map.newPath("http://z/a.mp3"));
    }
}
