/*
 * Drives the audio cache service end to end under Robolectric against a local HTTP server on a
 * free loopback port. setUp seeds the response body, resets the cache map registrations for the
 * three file names the tests use, starts the server, registers the service's broadcasts with a
 * ServiceHost, binds the service for its AudioCacheApi and makes tracks.cache current. Each test
 * then calls the api or sends start intents, and blocks on host.await for the matching broadcast
 * before it checks the api, the files on disk or the saved cache maps. The release latch holds
 * /slow responses after their first 1000 bytes, so a download can be observed while it is still
 * running.
 */
package com.elvolio;

import static com.elvolio.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Filled from a fixed seed in every setUp, so all tests serve the same 100000 bytes and a
     * finished download can be compared byte for byte.
     */
    private static final byte[] BODY = new byte[100000];
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counted down by a test or by tearDown; until then each /slow handler waits after its first
     * 1000 bytes, for at most 10 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Counts every request the server receives, 404s included; repeatedRequestIsNotFetchedAgain
     * expects exactly one.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile; it holds
     * the Accept header of the latest request.
     */
    private volatile String accept;
    private HttpServer server;
    private String base;
    private ServiceHost host;
    private AudioCacheApi api;

    @Before
    public void setUp() throws IOException {
        new Random(3).nextBytes(BODY);
        // registerCacheMap is static, so its registrations are not tied to one service instance;
        // each name used here is set to null before the service is bound.
        for (String name : new String[] {"tracks.cache", "b.cache", "old.cache"}) {
            registerCacheMap(name, null);
        }
        // /missing* answers 404, /page* text/html; /slow* stops after 1000 bytes until released.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requests.incrementAndGet();
                accept = exchange.getRequestHeaders().getFirst("Accept");
                String path = exchange.getRequestURI().getPath();
                if (path.startsWith("/missing")) {
                    // A length of -1 tells the HttpServer that there is no response body.
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.getResponseHeaders().set("Content-Type",
                        path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
                    // The full length is declared before any byte is sent, so the client knows the
                    // size while the rest of the body is still held back.
                    exchange.sendResponseHeaders(200, BODY.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(BODY, 0, 1000);
                    // Flushing the first 1000 bytes lets the client record progress before the
                    // rest arrives; for a /slow path this is all it gets until the latch opens.
                    out.flush();
                    try {
                        if (path.startsWith("/slow")) {
                            // The result of await is ignored, so after a 10 second timeout the
                            // rest of the body is still written.
                            release.await(10, TimeUnit.SECONDS);
                        }
                        out.write(BODY, 1000, BODY.length - 1000);
                    } catch (InterruptedException e) {
                        // On interrupt the remaining bytes are never written, and the flag is
                        // restored before the exchange is closed.
                        Thread.currentThread().interrupt();
                    }
                }
                exchange.close();
            }
        });
        server.start();
        // Uses the port the server actually bound, since port 0 lets the system choose one.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        host = new ServiceHost().listen(BROADCAST_STATUS_CHANGE, BROADCAST_SAVED, BROADCAST_LOADED,
            BROADCAST_ERROR, BROADCAST_DOWNLOADING, BROADCAST_DOWNLOADED, BROADCAST_ALREADY_IN_CACHE,
            BROADCAST_DELETED, FileDownloader.BROADCAST_PROGRESS, FileDownloader.BROADCAST_CANCELLED);
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            @SuppressWarnings("unchecked")
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // api stays null until this callback runs; setUp calls host.settle before its
                // first use.
                api = ((ServiceBinder<AudioCacheApi>) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        host.settle();
        api.setCurrentFile("tracks.cache");
        // Taking this broadcast here keeps it from reaching a test's own await of BROADCAST_ERROR.
        host.await(BROADCAST_ERROR); // No such file yet
    }

    @After
    public void tearDown() {
        // Opens the latch so any /slow handler still waiting finishes at once rather than after
        // its timeout; stop(0) then shuts the server without delay.
        release.countDown();
        server.stop(0);
    }

    /**
     * Takes broadcasts of the given action until one carries the given file name, dropping the
     * others; a broadcast without that extra never matches, and filename must not be null.
     */
    private Intent await(String action, String filename) {
        Intent intent;
        do {
            intent = host.await(action);
        } while (!filename.equals(intent.getStringExtra(EXTRA_FILENAME)));
        return intent;
    }

    private void start(String action, String extra, String value) {
        app.startService(new Intent(action, null, app, AudioCacheService.class).putExtra(extra, value));
    }

    /**
     * Enqueues the URL, which must be accepted, and returns the path from the next DOWNLOADED
     * broadcast.
     */
    private String fetch(String url) {
        assertTrue(api.enqueueDownload(url));
        return host.await(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_TO_PATH);
    }

    private AudioCacheService service() {
        return host.service(AudioCacheService.class);
    }

    /**
     * The /slow URL holds the transfer at 1000 bytes, so the DOWNLOADING broadcast, a progress
     * broadcast and the notification naming the target file can all be checked before release lets
     * it finish.
     */
    @Test
    public void downloadsIntoCurrentCacheThenSaves() throws IOException {
        String url = base + "/slow/track.mp3";
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"),
            PendingIntent.FLAG_IMMUTABLE);
        app.startService(new Intent(ACTION_DOWNLOAD, null, app, AudioCacheService.class)
            .putExtra(EXTRA_FROM_URI, url).putExtra(EXTRA_AUTOPLAY, true).putExtra(EXTRA_AUTOPLAY_INTENT, autoplay));
        String path = host.await(BROADCAST_DOWNLOADING).getStringExtra(EXTRA_TO_PATH);
        // The notification is read only after a progress broadcast has arrived.
        host.await(FileDownloader.BROADCAST_PROGRESS);
        Notification n = shadowOf(app.getSystemService(NotificationManager.class))
            .getNotification(R.id.audio_download_notification);
        assertEquals(new File(path).getName(), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        release.countDown();
        assertEquals(path, host.await(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_TO_PATH));
        assertEquals("audio/*", accept);
        // The file must hold the whole body, including the 99000 bytes sent after release.
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        assertEquals(api.getCacheDirectory(), new File(path).getParent());
        assertTrue(api.isItemCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, api.getItem(url).status);
        // The PendingIntent passed as EXTRA_AUTOPLAY_INTENT is expected to have been sent as the
        // first broadcast once the download completed.
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
        await(BROADCAST_SAVED, "tracks.cache");
        assertTrue(shadowOf(service()).isForegroundStopped());
        // The map saved on disk, not only the service's copy, must list the URL as cached.
        assertTrue(AudioCacheMap.load(app, "tracks.cache").isCached(url));
    }

    /**
     * The URL is enqueued twice and then requested through download; a server count of one shows
     * the later requests were answered from the cache, with ALREADY_IN_CACHE naming the same path
     * and the status back at READY.
     */
    @Test
    public void repeatedRequestIsNotFetchedAgain() {
        String url = base + "/track.mp3";
        assertTrue(api.enqueueDownload(url));
        String path = fetch(url);
        assertTrue(api.download(url, false, false, null));
        assertEquals(path, host.await(BROADCAST_ALREADY_IN_CACHE).getStringExtra(EXTRA_TO_PATH));
        assertEquals(CacheItem.Status.READY, api.getItem(url).status);
        assertEquals(1, requests.get());
        assertTrue(shadowOf(service()).isForegroundStopped());
    }

    /**
     * Each pair is a path and a text the error message must contain: a page served as text/html,
     * and a 404; in both cases nothing is cached and no file exists at the item path.
     */
    @Test
    public void refusedDownloadsEndInError() {
        for (String[] c : new String[][] {{"/page.mp3", "text/html"}, {"/missing.mp3", "404"}}) {
            String url = base + c[0];
            assertTrue(api.enqueueDownload(url));
            assertTrue(host.await(BROADCAST_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE).contains(c[1]));
            assertEquals(CacheItem.Status.ERROR, api.getItem(url).status);
            assertFalse(api.isItemCached(url));
            assertFalse(new File(api.getItemPath(url)).exists());
        }
    }

    /**
     * The cancel is settled while the server still holds the body, and only then is the latch
     * opened; the download must still end as CANCELLED with neither the temporary nor the final
     * file left.
     */
    @Test
    public void cancelledDownloadLeavesNoFile() {
        String url = base + "/slow/track.mp3";
        api.enqueueDownload(url);
        host.await(FileDownloader.BROADCAST_PROGRESS);
        assertTrue(new File(api.getTempPath(url)).exists());
        api.cancelDownload(url);
        host.settle();
        release.countDown();
        host.await(FileDownloader.BROADCAST_CANCELLED);
        assertEquals(CacheItem.Status.CANCELLED, api.getItem(url).status);
        assertFalse(new File(api.getTempPath(url)).exists());
        assertFalse(new File(api.getItemPath(url)).exists());
        assertTrue(shadowOf(service()).isForegroundStopped());
    }

    /**
     * Deleting through a start intent removes the file and the cached flag but keeps the item,
     * with status READY.
     */
    @Test
    public void deleteRemovesFile() {
        String url = base + "/track.mp3";
        String path = fetch(url);
        start(ACTION_DELETE, EXTRA_FROM_URI, url);
        assertEquals(path, host.await(BROADCAST_DELETED).getStringExtra(EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(api.isItemCached(url));
        assertEquals(CacheItem.Status.READY, api.getItem(url).status);
        // The file's own map is updated when the current file changes before the deletion ends.
        String other = base + "/other.mp3";
        fetch(other);
        api.deleteItem(other);
        api.setCurrentFile("b.cache");
        host.await(BROADCAST_DELETED);
        assertFalse(api.hasItem(other));
        // getCacheMap reads the map registered for tracks.cache, which must no longer list the
        // item although b.cache was current when the deletion ended.
        assertFalse(getCacheMap("tracks.cache").isCached(other));
    }

    /**
     * The READY set while the automatic save is running counts as a change for the save requested
     * with EXTRA_ONLY_IF_CHANGED, whose file must hold READY; the file is then loaded back, and
     * loading a missing file gives an error.
     */
    @Test
    public void savesAndLoadsCacheFile() throws IOException, InterruptedException {
        String url = base + "/track.mp3";
        String path = fetch(url);
        Thread.sleep(5); // A later millisecond than the start of the save, which is still running
        api.setItemStatus(url, CacheItem.Status.READY);
        await(BROADCAST_SAVED, "tracks.cache");
        app.startService(new Intent(ACTION_SAVE_CACHE, null, app, AudioCacheService.class)
            .putExtra(EXTRA_ONLY_IF_CHANGED, true));
        await(BROADCAST_SAVED, "tracks.cache");
        assertEquals(CacheItem.Status.READY, AudioCacheMap.load(app, "tracks.cache").getStatus(url));
        start(ACTION_LOAD_CACHE, EXTRA_FILENAME, "tracks.cache");
        await(BROADCAST_LOADED, "tracks.cache");
        assertTrue(api.isItemCached(url));
        assertEquals(path, api.getItemPath(url));
        start(ACTION_LOAD_CACHE, EXTRA_FILENAME, "missing.cache");
        host.await(BROADCAST_ERROR);
    }

    /**
     * Switching to b.cache first saves tracks.cache, with READY, and empties the current items;
     * switching back brings the cached item and its path back.
     */
    @Test
    public void switchingFilesSavesAndBringsBackItems() throws IOException {
        String url = base + "/track.mp3";
        String path = fetch(url);
        await(BROADCAST_SAVED, "tracks.cache");
        api.setItemStatus(url, CacheItem.Status.READY);
        api.setCurrentFile("b.cache");
        await(BROADCAST_SAVED, "tracks.cache");
        assertEquals(CacheItem.Status.READY, AudioCacheMap.load(app, "tracks.cache").getStatus(url));
        assertFalse(api.hasItem(url));
        api.setCurrentFile("tracks.cache");
        assertTrue(api.isItemCached(url));
        assertEquals(path, api.getItemPath(url));
    }

    @Test
    public void firstFileKeepsItemsOfTheDefaultMap() {
        // Built directly rather than bound, so it is a separate instance whose item exists before
        // any file has been chosen; the item must survive the first setCurrentFile.
        AudioCacheApi fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        String key = base + "/item.mp3";
        fresh.setItemFlag(key, true);
        fresh.setCurrentFile("b.cache");
        assertTrue(fresh.isItemCached(key));
    }

    /**
     * A map saved under old.cache is merged into the current items and its file is removed once
     * the host settles; a second call, with the file gone, starts no service.
     */
    @Test
    public void mergeAndDeleteTakesInOldFile() throws IOException {
        String url = base + "/old.mp3";
        AudioCacheMap old = new AudioCacheMap(4, null);
        old.setPath(url, "/old/track.mp3");
        old.setCached(url, true);
        old.save(app, "old.cache");
        api.mergeAndDelete("old.cache");
        await(BROADCAST_LOADED, "old.cache");
        assertTrue(api.isItemCached(url));
        assertEquals("/old/track.mp3", api.getItemPath(url));
        host.settle();
        assertFalse(app.getFileStreamPath("old.cache").exists());
        api.mergeAndDelete("old.cache");
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * The download finishes after the switch to b.cache, yet it is recorded in tracks.cache, the
     * file current when it was enqueued, and not in the current items.
     */
    @Test
    public void downloadForEarlierFileIsRecordedInIt() throws IOException {
        String url = base + "/track.mp3";
        api.enqueueDownload(url);
        api.setCurrentFile("b.cache");
        String path = host.await(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_TO_PATH);
        assertFalse(api.hasItem(url));
        AudioCacheMap saved = AudioCacheMap.load(app, "tracks.cache");
        assertTrue(saved.isCached(url));
        assertEquals(path, saved.getPath(url));
    }

    /**
     * The listener hears only status changes, QUEUED then DOWNLOADING; setItemProgress and
     * setItemFlag are not reported, though the progress of 60 and the cached flag are stored.
     */
    @Test
    public void itemCallsReportStatusChanges() {
        final List<String> heard = new ArrayList<String>();
        api.setStatusListener(new AudioCacheApi.StatusListener() {
            @Override
            public void onStatusChanged(String key, CacheItem.Status status) {
                heard.add(key + " " + status);
            }
        });
        String key = base + "/item.mp3";
        api.setItemStatus(key, CacheItem.Status.QUEUED);
        api.setItemProgressAndStatus(key, 40, CacheItem.Status.DOWNLOADING);
        api.setItemProgress(key, 60);
        api.setItemFlag(key, true);
        assertTrue(api.hasItem(key));
        assertTrue(api.isItemCached(key));
        assertEquals(60, api.getItem(key).progress);
        assertEquals(CacheItem.Status.DOWNLOADING, api.getItem(key).status);
        assertEquals(Arrays.asList(key + " QUEUED", key + " DOWNLOADING"), heard);
        // Each status change is also broadcast, in the same order, with the key in EXTRA_FILE and
        // the status by name in EXTRA_STATUS.
        Intent change = host.await(BROADCAST_STATUS_CHANGE);
        assertEquals(key, change.getStringExtra(EXTRA_FILE));
        assertEquals("QUEUED", change.getStringExtra(EXTRA_STATUS));
        assertEquals("DOWNLOADING", host.await(BROADCAST_STATUS_CHANGE).getStringExtra(EXTRA_STATUS));
    }
}
