/*
 * Runs the download path of AudioCacheService against a local HttpServer. The server returns a
 * 20000-byte payload, an HTML page served with status 200, or a 404, depending on the request
 * path. The tests check each stage of a download: queued state and foreground notification, then
 * the stored file, broadcasts, autoplay intent and saved cache file. They also cover the failure
 * cases, the refusal of stored or empty URLs, and the case where the cache file is switched while
 * downloads are still running.
 */
package com.pelridex.marinafmtamil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class FileDownloaderTest extends AudioCacheHost {
    private static final byte[] AUDIO = new byte[20000];
    private HttpServer server;
    private String url;

    // Serves AUDIO as audio/mpeg under /song.mp3, an HTML page under /page.mp3 and 404 elsewhere
    @Before
    public void startServer() throws Exception {
        // One non-zero byte keeps the payload from being all zeros, so the byte comparison really
        // checks content.
        AUDIO[7] = 7;
        // Port 0 lets the system pick a free port; url is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/song.mp3") ? AUDIO : "<html></html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", path.equals("/song.mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
            // Any path ending in .mp3 gets status 200, so /page.mp3 succeeds as HTML while
            // /missing gets a 404.
            exchange.sendResponseHeaders(path.endsWith(".mp3") ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * AUTOPLAY is true only when a PendingIntent is given.
     */
    private Intent download(String from, PendingIntent autoplayIntent) {
        return command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", from)
                .putExtra(EXTRA + "AUTOPLAY", autoplayIntent != null)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
    }

    @Test
    public void downloadsIntoTheCache() throws Exception {
        AudioCacheService service = startService();
        service.switchToFile("downloads", false);
        PendingIntent play = PendingIntent.getBroadcast(application, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        String from = url + "/song.mp3";

        // Right after the command the item is QUEUED and a foreground notification is up.
        service.onStartCommand(download(from, play), 0, 1);
        assertEquals(CacheItem.Status.QUEUED, service.getItem(from).status);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        runUntil(() -> received("SAVED") != null);

        // After SAVED the item is DOWNLOADED, the file holds exactly the served bytes and the
        // notification has been removed.
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(from).status);
        assertTrue(service.isStored(from));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getItemPath(from)).toPath()));
        assertNotNull(received("DOWNLOADING"));
        assertEquals(service.getItemPath(from), received("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(from, received("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertNull(shadowOf(service).getLastForegroundNotification());
        // The autoplay PendingIntent fired its "play" broadcast once the download finished.
        assertEquals("play", shadowOf(application).getBroadcastIntents().get(0).getAction());
        assertEquals("downloads", received("SAVED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void htmlAndHttpErrorsEndInError() throws Exception {
        AudioCacheService service = startService();
        for (String from : new String[] {url + "/page.mp3", url + "/missing"}) {
            // Clearing per iteration makes received find this URL's ERROR rather than the previous
            // one.
            broadcasts.clear();
            assertTrue(service.requestDownload(from));
            runUntil(() -> received("ERROR") != null);
            assertEquals(CacheItem.Status.ERROR, service.getItem(from).status);
            assertEquals(from, received("ERROR").getStringExtra(EXTRA + "FILE"));
            assertFalse(received("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").isEmpty());
            // A failed download leaves no file at the item's path and no foreground notification.
            assertFalse(new File(service.getItemPath(from)).exists());
            assertNull(shadowOf(service).getLastForegroundNotification());
        }
    }

    @Test
    public void storedItemIsAlreadyInCacheAndEmptyUrlIsRefused() throws Exception {
        AudioCacheService service = startService();
        String from = url + "/song.mp3";
        service.requestDownload(from);
        runUntil(() -> received("DOWNLOADED") != null);

        // A stored URL is still accepted with true, but it answers with ALREADY_IN_CACHE and
        // starts no service and no notification.
        assertTrue(service.requestDownload(from));
        runUntil(() -> received("ALREADY_IN_CACHE") != null);
        assertEquals(service.getItemPath(from), received("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertNull(shadowOf(application).peekNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());

        // An empty URL is refused with false.
        assertFalse(service.requestDownload(""));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void downloadForAnotherCacheFileGoesToItsFile() throws Exception {
        AudioCacheService service = startService();
        // Both downloads are tagged with "first", and the switch to "second" happens before they
        // complete.
        service.switchToFile("first", false);
        String from = url + "/song.mp3";
        String missing = url + "/missing";
        service.requestDownload(from);
        service.requestDownload(missing);
        service.switchToFile("second", false);
        // Waiting for both DOWNLOADED and a cleared notification means both requests have ended.
        runUntil(() -> received("DOWNLOADED") != null && shadowOf(service).getLastForegroundNotification() == null);

        // A fresh map read from the "first" file shows that the result went to that file, not to
        // the current one.
        AudioCacheMap first = new AudioCacheMap(10, null);
        try (FileInputStream in = application.openFileInput("first")) {
            first.read(in);
        }
        assertTrue(first.isStored(from));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getItem(from).status);
        assertFalse(service.hasItem(from));
        // The failed download tagged with the first file no longer holds its key
        assertTrue(service.requestDownload(missing));
        assertNotNull(shadowOf(application).peekNextStartedService());
    }
}
