/*
 * Robolectric tests drive a real AudioCacheService through a Host helper against a local HTTP
 * server on a free port. Each test starts a download, delete, save, load or cache switch, then
 * waits on the local broadcasts that setUp listens for. Afterwards it checks files, notifications
 * and cache entries. A latch lets the slow.mp3 responses pause after 10 bytes, so a test can act
 * while a download runs, for example cancel it or switch the cache file.
 */
package com.elrizo.KiaraAdvaniSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    static final String CACHE = "com.elrizo.KiaraAdvaniSongs.AudioCache.";
    static final String EXTRA = "com.elrizo.KiaraAdvaniSongs.extra.";
    /**
     * Its contents are never inspected. Only its length matters, checked against file sizes and
     * the notification's progress maximum.
     */
    static final byte[] SONG = new byte[40000];

    /**
     * Serves SONG as audio/mpeg, and as text/html for a .html path. A path starting with /slow
     * sends its first 10 bytes, then the rest once the test releases it.
     */
    static HttpServer serve(final CountDownLatch release) throws Exception {
        // Port 0 lets the system pick a free port, which setUp reads back to build the URL.
        final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            // The charset parameter checks that FileDownloader compares the type without its
            // parameters.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Content-Length is sent up front, so the downloader knows the total and the
            // notification's maximum can equal SONG.length.
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG, 0, 10);
                // Flushed so the client receives the first bytes and reports progress while the
                // handler blocks below.
                out.flush();
                if (path.startsWith("/slow")) {
                    release.await();
                }
                out.write(SONG, 10, SONG.length - 10);
            } catch (InterruptedException e) {
                // The handler may only throw IOException, so the interruption is rethrown
                // unchecked.
                throw new RuntimeException(e);
            }
        });
        server.start();
        return server;
    }

    /**
     * Count 1: one countDown releases every waiting slow response. tearDown counts down so no
     * handler stays blocked when the server stops.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String url;
    private Host host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        server = serve(release);
        // The trailing slash lets tests append song names directly.
        url = "http://localhost:" + server.getAddress().getPort() + "/";
        host = new Host();
        cache = host.service(AudioCacheService.class);
        // Besides the cache's own broadcasts, the test hears FileDownloader's CANCELLED and the
        // loader's LOADED and FILE_NOT_FOUND.
        host.listen(CACHE + "broadcast.DOWNLOADING", CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ALREADY_IN_CACHE",
            CACHE + "broadcast.ERROR", CACHE + "broadcast.DELETED", CACHE + "broadcast.LOADED", CACHE + "broadcast.SAVED",
            "com.elrizo.KiaraAdvaniSongs.FileDownloader.broadcast.CANCELLED",
            "com.elrizo.KiaraAdvaniSongs.AudioCacheLoader.broadcast.LOADED",
            "com.elrizo.KiaraAdvaniSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private String download(String song) throws Exception {
        // Cleared first so the wait below matches this download's DOWNLOADED, not an earlier one.
        host.heard.clear();
        assertTrue(cache.downloadFile(url + song));
        host.await(CACHE + "broadcast.DOWNLOADED");
        return cache.getFilePath(url + song);
    }

    @Test
    public void downloadShowsProgressStartsAutoplayAndIsThenInTheCache() throws Exception {
        final PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        // Called directly with startId 1 instead of going through startService.
        cache.onStartCommand(new Intent(CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", url + "slow.mp3")
            .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), 0, 1);
        final NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Runs while the server still holds back all but 10 bytes, so the progress seen is
        // partial.
        host.runUntil(() -> {
            final Notification n = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return n != null && n.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        final Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        assertEquals(SONG.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("slow.mp3"));
        release.countDown();

        host.await(CACHE + "broadcast.DOWNLOADED");
        // Only these two cache broadcasts, in this order, with no ERROR and no second DOWNLOADING.
        assertEquals(Arrays.asList(CACHE + "broadcast.DOWNLOADING", CACHE + "broadcast.DOWNLOADED"), host.heardActions());
        final File file = new File(cache.getFilePath(url + "slow.mp3"));
        assertEquals(SONG.length, file.length());
        assertTrue(file.getPath().startsWith(cache.getCurrentPath()));
        assertTrue(cache.isDownloaded(url + "slow.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(url + "slow.mp3").status);
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(cache).isForegroundStopped());

        host.heard.clear();
        // A second request for a downloaded URL answers ALREADY_IN_CACHE and starts no service.
        assertTrue(cache.downloadFile(url + "slow.mp3"));
        host.await(CACHE + "broadcast.ALREADY_IN_CACHE");
        assertNull(shadowOf(host.app).getNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void htmlAnswerIsRefused() throws Exception {
        cache.downloadFile(url + "page.html");
        final Intent error = host.await(CACHE + "broadcast.ERROR");
        // The cache's FILE extra carries the downloader's message, which names the refused type.
        assertTrue(error.getStringExtra(EXTRA + "FILE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, cache.getItem(url + "page.html").status);
        assertFalse(new File(cache.getFilePath(url + "page.html")).exists());
        // Neither the target file nor its .part file is left.
        assertFalse(new File(cache.getTempPath(url + "page.html")).exists());
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        cache.downloadFile(url + "slow.mp3");
        // DOWNLOADING means the request is running and is waiting for the server's remaining
        // bytes.
        host.await(CACHE + "broadcast.DOWNLOADING");
        cache.cancelDownload(url + "slow.mp3");
        // Runs until no started-service intent is left queued, so the cancel has been handed over
        // before the server sends the rest.
        host.runUntil(() -> shadowOf(host.app).peekNextStartedService() == null);
        release.countDown();
        host.await("com.elrizo.KiaraAdvaniSongs.FileDownloader.broadcast.CANCELLED");
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(url + "slow.mp3").status);
        assertFalse(cache.isDownloaded(url + "slow.mp3"));
        assertFalse(new File(cache.getTempPath(url + "slow.mp3")).exists());
        assertFalse(host.heardActions().contains(CACHE + "broadcast.DOWNLOADED"));
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        // b.mp3 stays downloaded for the second half of the test, which deletes it during
        // onDestroy.
        final File other = new File(download("b.mp3"));
        final File file = new File(download("a.mp3"));
        cache.onStartCommand(new Intent(CACHE + "action.DELETE").putExtra(EXTRA + "FROM_URI", url + "a.mp3"), 0, 2);
        assertEquals(file.getPath(), host.await(CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(url + "a.mp3"));
        // A delete keeps the entry but sets it back to READY.
        assertEquals(CacheItem.Status.READY, cache.getItem(url + "a.mp3").status);

        // A delete still running when the service is destroyed ends on the map it started from.
        final AudioCacheMap map = ReflectionHelpers.getField(cache, "currentCache");
        assertTrue(cache.deleteCachedFile(url + "b.mp3"));
        cache.onDestroy();
        // The extra filter picks b.mp3's DELETED and not the earlier one for a.mp3, which is still
        // in heard.
        host.await(CACHE + "broadcast.DELETED", EXTRA + "FROM_URI", url + "b.mp3");
        assertFalse(other.exists());
        assertFalse(map.isDownloaded(url + "b.mp3"));
    }

    @Test
    public void savedCacheIsLoadedByANewServiceInstance() throws Exception {
        final String path = download("a.mp3");
        cache.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE").putExtra(EXTRA + "FILENAME", "one.cache"), 0, 2);
        host.await(CACHE + "broadcast.SAVED");
        cache.onDestroy();

        // A new process: nothing registered, a new service instance.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        final AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        restarted.onStartCommand(new Intent(CACHE + "action.LOAD_CACHE").putExtra(EXTRA + "FILENAME", "one.cache"), 0, 1);
        host.await("com.elrizo.KiaraAdvaniSongs.AudioCacheLoader.broadcast.LOADED");
        // Made current after the load finishes, then asked about the URL saved before the restart.
        restarted.setCurrentFile("one.cache");
        assertTrue(restarted.isDownloaded(url + "a.mp3"));
        // The stored path is the same as before the restart.
        assertEquals(path, restarted.getFilePath(url + "a.mp3"));
    }

    @Test
    public void switchingFilesSavesTheOneLeftAndKeepsEachOwnEntries() throws Exception {
        cache.setCurrentFile("one.cache");
        download("a.mp3");
        cache.setCurrentFile("two.cache");
        // two.cache starts without a.mp3, because entries belong to the file that was current when
        // they were made.
        assertFalse(cache.isCached(url + "a.mp3"));
        // Leaving one.cache saves it, and this waits for that save before the file is read back.
        host.await(CACHE + "broadcast.SAVED");
        // Loaded straight from the file, without going through the service.
        assertTrue(AudioCacheMap.load(host.app, "one.cache").isDownloaded(url + "a.mp3"));
        cache.setCurrentFile("one.cache");
        // Switching back restores one.cache's entries in the service.
        assertTrue(cache.isDownloaded(url + "a.mp3"));
    }

    @Test
    public void checkNotFoundMergesAnotherCacheFileOnceAndMarksAMissingOne() throws Exception {
        cache.setCurrentFile("other.cache");
        download("a.mp3");
        cache.setCurrentFile("main.cache");
        host.await(CACHE + "broadcast.SAVED");
        host.heard.clear();

        // main.cache's own loader answers FILE_NOT_FOUND at some point too: each wait names its file.
        cache.checkNotFound("other.cache");
        // other.cache's entries are now merged into main.cache, which is current.
        host.await(CACHE + "broadcast.LOADED", EXTRA + "FILENAME", "other.cache");
        assertTrue(cache.isDownloaded(url + "a.mp3"));
        // The merged file is removed afterwards, and the test waits for that before checking
        // again.
        host.runUntil(() -> !host.app.getFileStreamPath("other.cache").exists());
        cache.checkNotFound("other.cache");
        // A second check of the same file starts no service, because each file is checked only
        // once.
        assertNull(shadowOf(host.app).getNextStartedService());

        cache.checkNotFound("missing.cache");
        host.await("com.elrizo.KiaraAdvaniSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND", EXTRA + "FILENAME", "missing.cache");
        cache.checkNotFound("missing.cache");
        // A file found missing is remembered too, so the second check starts nothing.
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void downloadTaggedWithAnotherCacheFileIsRecordedInThatFile() throws Exception {
        cache.setCurrentFile("one.cache");
        // The download begins while one.cache is current and stays tagged with it.
        cache.downloadFile(url + "slow.mp3");
        host.await(CACHE + "broadcast.DOWNLOADING");
        cache.setCurrentFile("two.cache");
        // The save of one.cache ends before the updater writes that file too.
        host.await(CACHE + "broadcast.SAVED");
        release.countDown();
        // Released only after the switch, so the download finishes while two.cache is current.
        host.await(CACHE + "broadcast.DOWNLOADED");
        assertFalse(cache.isCached(url + "slow.mp3"));
        final AudioCacheMap saved = AudioCacheMap.load(host.app, "one.cache");
        assertTrue(saved.isDownloaded(url + "slow.mp3"));
        // one.cache on disk records the full download of SONG.length bytes.
        assertEquals(SONG.length, new File(saved.getFilePath(url + "slow.mp3")).length());
    }

    @Test
    public void pastItsSizeTheCacheDropsTheOldestEntryAndItsFile() throws Exception {
        final File file = new File(download("a.mp3"));
        // Together with a.mp3 this fills the cache to exactly its default size. Each call adds an
        // entry, as the check on url + 1 below shows.
        for (int i = 1; i < AudioCacheService.getDefaultCacheSize(); i++) {
            cache.setItemFlag(url + i, false);
        }
        // The cache is at its limit but not past it, so nothing is evicted yet.
        assertTrue(file.exists());
        cache.setItemFlag(url + "last", false);
        // One entry past the limit evicts the oldest entry, a.mp3, and broadcasts DELETED for it.
        assertEquals(url + "a.mp3", host.await(CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(url + "a.mp3"));
        // The next oldest entry, url + 1, survives, so only one entry is dropped.
        assertTrue(cache.isCached(url + "1"));
    }
}
