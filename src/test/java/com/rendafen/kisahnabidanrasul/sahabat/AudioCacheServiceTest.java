/*
 * Exercises the audio cache service end to end under Robolectric, driving it the way the app does:
 * through start intents handled by AndroidHost and through the bound API object. Each test builds
 * a fresh host in start() and tears it down in close(), and some swap in a new host mid-test to
 * act as a new process. Outcomes are read back from the broadcasts the host records, matched by
 * the last dot-separated part of their action, plus files on disk and the saved cache maps.
 * Downloads are served either by a loopback HttpServer or from file: URLs in the app's cache
 * directory.
 */
package com.rendafen.kisahnabidanrasul.sahabat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Each job of AudioCacheService, through the service as the app starts and binds it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private AndroidHost host;
    /**
     * Created only by serve(), so it stays null in tests that never call it, and close() has to
     * check for that.
     */
    private HttpServer server;

    @Before
    public void start() {
        host = new AndroidHost();
    }

    @After
    public void close() {
        host.close();
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Serves audio.mp3 as audio/mpeg, page.html as text/html and 404 for the rest; gives the
     * server's URL.
     */
    private String serve(final byte[] audio) throws Exception {
        // Port 0 makes the system pick a free port, so tests never clash on a fixed one; the real
        // port is read back when the URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Any path but /audio.mp3 gets the HTML body, so page.html returns 200 with a
            // non-audio type, while /missing.mp3 gets the same body with a 404.
            byte[] body = path.equals("/audio.mp3") ? audio : "<html></html>".getBytes();
            exchange.getResponseHeaders().add("Content-Type",
                    path.equals("/audio.mp3") ? "audio/mpeg" : "text/html");
            // The length given here must match the bytes written next; a larger value would leave
            // the client waiting for body that never comes.
            exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private String fileUrl(String name, byte[] bytes) throws Exception {
        File file = new File(host.app.getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        // Gives a file: URI, so a download copies a local file with no server involved.
        return file.toURI().toString();
    }

    private static String name(Intent intent) {
        // For example an action ending in ".DOWNLOADED" yields "DOWNLOADED"; a name with no dot is
        // returned whole, because lastIndexOf gives -1.
        return intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : host.broadcasts) {
            actions.add(name(intent));
        }
        return actions;
    }

    private Intent last(String name) {
        // Looks for the most recent match, so a broadcast repeated earlier in the test can't
        // satisfy a later check.
        int index = actions().lastIndexOf(name);
        // The message lists every recorded action, to show what arrived instead when the broadcast
        // is missing.
        assertTrue(name + " in " + actions(), index >= 0);
        return host.broadcasts.get(index);
    }

    private static String extra(Intent intent, String name) {
        return intent.getStringExtra("com.rendafen.kisahnabidanrasul.sahabat.extra." + name);
    }

    private void open(String filename) {
        // Loading a cache file makes it the one that later saves and downloads write to.
        host.app.startService(host.intent("LOAD_CACHE", "FILENAME", filename));
        host.settle();
    }

    @Test
    public void startsAndBinds() {
        host.app.startService(host.intent("START", null, null));
        host.settle();

        // Binding hands back the service instance itself as the API, so calls on host.api act
        // directly on the running service.
        assertSame(host.service, host.api);
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("audio_cache"));
    }

    @Test
    public void setsAndReadsItemsThroughTheApi() {
        host.api.setItemStatus("http://x/a.mp3", CacheItem.Status.QUEUED);
        host.settle();
        Intent change = last("STATUS_CHANGE");
        assertEquals("QUEUED", extra(change, "STATUS"));
        assertEquals("http://x/a.mp3", extra(change, "FILE"));

        // Progress 40 from updateItem is then replaced by 50, showing that the last write wins.
        host.api.updateItem("http://x/a.mp3", 40, CacheItem.Status.DOWNLOADING);
        host.api.setItemProgress("http://x/a.mp3", 50);
        host.api.setItemFlag("http://x/a.mp3", true);
        CacheItem item = host.api.getItem("http://x/a.mp3");
        assertEquals(CacheItem.Status.DOWNLOADING, item.status);
        assertEquals(50, item.progress);
        assertTrue(host.api.hasItem("http://x/a.mp3") && host.api.isItemCached("http://x/a.mp3"));
        assertFalse(host.api.hasItem("http://x/b.mp3") || host.api.isItemCached("http://x/b.mp3"));
        // An unknown item yields empty strings rather than null for its path and file name.
        assertEquals("", host.api.getFilePath("http://x/b.mp3"));
        assertEquals("", host.api.getItemFileName("http://x/b.mp3"));
        assertTrue(host.api.getCachePath().endsWith("/audio"));
    }

    @Test
    public void downloadsOverHttpAndSavesTheCacheFile() throws Exception {
        byte[] audio = new byte[100000];
        // A fixed seed gives the same 100000 bytes on every run, so a failed byte comparison can
        // be reproduced.
        new java.util.Random(1).nextBytes(audio);
        String url = serve(audio) + "/audio.mp3";
        open("download.cache");
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("AUTOPLAY"),
                PendingIntent.FLAG_IMMUTABLE);

        // The boolean arguments and the autoplay intent are passed through unchanged; the checks
        // that follow need the AUTOPLAY broadcast, which comes from that pending intent.
        assertTrue(host.api.download(url, false, true, autoplay));
        host.settle();

        Intent downloaded = last("DOWNLOADED");
        assertEquals(url, extra(downloaded, "FROM_URI"));
        String path = extra(downloaded, "TO_PATH");
        assertEquals(path, host.api.getFilePath(url));
        // The stored file name comes from the last segment of the URL path.
        assertEquals("audio.mp3", host.api.getItemFileName(url));
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, host.api.getItem(url).status);
        assertTrue(host.api.isItemCached(url));
        assertTrue(actions().containsAll(List.of("DOWNLOADING", "AUTOPLAY", "SAVED")));
        // Loading the cache file again from disk proves the SAVED broadcast reflects a write, not
        // just the in-memory map.
        assertTrue(AudioCacheMap.load(host.app, "download.cache").isCached(url));

        // Queuing a URL that is already cached still returns true, but it gives ALREADY_IN_CACHE
        // with the same path instead of downloading again.
        assertTrue(host.api.enqueueDownload(url));
        host.settle();
        assertEquals(path, extra(last("ALREADY_IN_CACHE"), "TO_PATH"));
        // Nothing is downloading, so no download notification is left.
        assertTrue(shadowOf(host.service).isForegroundStopped());
    }

    @Test
    public void failingDownloadsGiveError() throws Exception {
        String server = serve(new byte[1]);
        String existing = fileUrl("x.mp3", new byte[1]);
        // Three ways to fail: an HTTP 404, a 200 with a text/html body, and port 1, where nothing
        // listens so the connection is refused.
        for (String url : List.of(server + "/missing.mp3", server + "/page.html", "http://127.0.0.1:1/a.mp3")) {
            // Clearing the broadcasts lets last("ERROR") see only the error for the current URL.
            host.broadcasts.clear();
            host.app.startService(host.intent("DOWNLOAD", "FROM_URI", url));
            host.settle();

            assertEquals(url, CacheItem.Status.ERROR, host.api.getItem(url).status);
            assertFalse(url, new File(host.api.getFilePath(url)).exists());
            assertFalse(url, host.api.isItemCached(url));
            assertEquals(url, url, extra(last("ERROR"), "FILE"));
        }
        // Only the refused connection, the last URL in the loop, is checked for its message text.
        assertTrue(extra(last("ERROR"), "ERROR_MESSAGE").contains("Connection refused"));

        // The downloader doesn't replace a file unless asked to.
        String taken = new File(host.api.getCachePath(), "taken.mp3").getPath();
        Files.write(new File(taken).toPath(), new byte[] {7});
        // Starts FileDownloader directly, aimed at a path that already holds a file; the download
        // must fail with ERROR and leave that file's single byte as it was.
        host.app.startService(new Intent(host.app, FileDownloader.class)
                .putExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.FROM_URI", existing)
                .putExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.TO_PATH", taken)
                .putExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.AUDIO_CACHE_FILENAME", ""));
        host.settle();
        assertEquals(CacheItem.Status.ERROR, host.api.getItem(existing).status);
        assertArrayEquals(new byte[] {7}, Files.readAllBytes(new File(taken).toPath()));
    }

    @Test
    public void deletesACachedFile() throws Exception {
        String url = fileUrl("a.mp3", new byte[10]);
        host.api.enqueueDownload(url);
        host.settle();
        String path = host.api.getFilePath(url);

        host.app.startService(host.intent("DELETE", "FROM_URI", url));
        host.settle();
        assertEquals(path, extra(last("DELETED"), "TO_PATH"));
        assertFalse(new File(path).exists() || host.api.isItemCached(url));

        // A path that can't be deleted: a folder with a file in it.
        host.api.enqueueDownload(url);
        host.settle();
        File folder = new File(host.api.getFilePath(url));
        // The downloaded file is swapped for a folder that holds another folder, so deleting that
        // path fails.
        folder.delete();
        new File(folder, "inside").mkdirs();
        // Returns true because the request is accepted; the failure only shows later as an ERROR
        // broadcast, and the item stays cached.
        assertTrue(host.api.deleteCache(url));
        host.settle();
        Intent error = last("ERROR");
        assertEquals(url, extra(error, "FILE"));
        assertEquals("Unable to delete file " + folder.getPath(), extra(error, "ERROR_MESSAGE"));
        assertTrue(host.api.isItemCached(url));
    }

    @Test
    public void savesAndLoadsTheCacheFile() throws Exception {
        String url = fileUrl("a.mp3", new byte[10]);
        open("saved.cache");
        host.api.enqueueDownload(url);
        host.settle();
        host.app.startService(host.intent("SAVE_CACHE", null, null));
        host.settle();
        assertEquals("saved.cache", extra(last("SAVED"), "FILENAME"));

        // A new process: nothing registered, a new service.
        String path = host.api.getFilePath(url);
        // Clearing the registered cache by name stands in for a new process, which starts with
        // nothing registered.
        AudioCacheService.registerCache("saved.cache", null);
        host.close();
        host = new AndroidHost();
        open("saved.cache");
        assertEquals("saved.cache", extra(last("LOADED"), "FILENAME"));
        assertTrue(host.api.isItemCached(url));
        assertEquals(path, host.api.getFilePath(url));

        open("none.cache");
        // A cache file that was never saved makes ERROR the newest broadcast.
        assertTrue(actions().get(actions().size() - 1).equals("ERROR"));
    }

    @Test
    public void mergesAnotherCacheFileAndDeletesIt() throws Exception {
        // Written straight to storage with AudioCacheMap, with no service involved, so the loader
        // meets a file it didn't write itself.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setCached("http://x/old.mp3", true);
        old.setCached("http://x/both.mp3", false);
        old.save(host.app, "old.cache");
        open("current.cache");
        host.api.setItemFlag("http://x/new.mp3", true);
        host.api.setItemFlag("http://x/both.mp3", true);

        // Merging makes the cached set the union of both maps: both.mp3 is false in the old file
        // and true in the current map, and it stays cached afterwards.
        host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                .putExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.FILENAME", "old.cache")
                .putExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.MERGE_AND_DELETE", true));
        host.settle();

        assertEquals("old.cache", extra(last("LOADED"), "FILENAME"));
        assertTrue(host.api.isItemCached("http://x/old.mp3"));
        assertTrue(host.api.isItemCached("http://x/new.mp3"));
        assertTrue(host.api.isItemCached("http://x/both.mp3"));
        assertFalse(host.app.getFileStreamPath("old.cache").exists());
        // After the merge the file is deleted, and a preference keyed by "notfound_" plus its name
        // is set to true.
        assertTrue(host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_old.cache", false));
    }

    @Test
    public void recordsADownloadInTheCacheFileItStartedFor() throws Exception {
        String url = fileUrl("late.mp3", new byte[10]);
        open("first.cache");
        host.app.startService(host.intent("DOWNLOAD", "FROM_URI", url)
                .putExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.AUTOPLAY", true)
                .putExtra("com.rendafen.kisahnabidanrasul.sahabat.extra.AUTOPLAY_INTENT",
                        PendingIntent.getBroadcast(host.app, 0, new Intent("AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE)));
        // The load is queued before settle(), so the download started for first.cache ends after
        // second.cache has become current.
        host.app.startService(host.intent("LOAD_CACHE", "FILENAME", "second.cache"));
        host.settle();

        String path = extra(last("DOWNLOADED"), "TO_PATH");
        assertTrue(new File(path).exists());
        last("AUTOPLAY");
        AudioCacheMap first = AudioCacheMap.load(host.app, "first.cache");
        assertTrue(first.isCached(url));
        // The result is written to first.cache, where it started, and not into the map now in use,
        // which has no entry for it.
        assertEquals(path, first.getPath(url));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getItem(url).status);
        assertFalse(host.api.hasItem(url));
    }

    @Test
    public void reportsTheFilesTheMapDeletesItself() throws Exception {
        String url = fileUrl("old.mp3", new byte[10]);
        host.api.enqueueDownload(url);
        host.settle();
        String path = host.api.getFilePath(url);
        // Adding as many new items as defaultCapacity() reports pushes the first cached item out
        // of the map; the map deletes its file and the service reports that with DELETED.
        for (int i = 0; i < AudioCacheService.defaultCapacity(); i++) {
            host.api.setItemStatus("http://x/" + i, CacheItem.Status.READY);
        }
        host.settle();

        assertEquals(url, extra(last("DELETED"), "FROM_URI"));
        assertFalse(new File(path).exists() || host.api.hasItem(url));
    }
}
