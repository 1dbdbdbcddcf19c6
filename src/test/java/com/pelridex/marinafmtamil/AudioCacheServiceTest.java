/*
 * Tests AudioCacheService under Robolectric through its binder methods and start commands, with
 * delivery driven by idling the main looper or by runUntil. The first test covers the lifecycle:
 * the service is started, creates the "audio_cache" notification channel, and on destroy starts
 * AudioCacheSaver with the current cache filename. The other tests check item bookkeeping and
 * listener and STATUS_CHANGE notification, deletion with its DELETED or ERROR broadcasts, and
 * eviction of the least recently used item once capacity is passed. The store helper builds the
 * on-disk state that deletion and eviction act on.
 */
package com.pelridex.marinafmtamil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class AudioCacheServiceTest extends AudioCacheHost {
    @Test
    public void startsBindsAndSavesOnDestroy() {
        AudioCacheService service = startService();
        assertSame(service, controller.get());
        NotificationManager notificationManager = (NotificationManager)application.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notificationManager.getNotificationChannel("audio_cache"));
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(command("START"), 0, 1));
        // The name given here is what the saver intent must carry after destroy.
        service.switchToFile("start", false);
        // Clearing started services makes getNextStartedService below return the intent launched
        // by destroy, not one from an earlier start.
        shadowOf(application).clearStartedServices();

        service.setItemStatus("http://127.0.0.1/a.mp3", CacheItem.Status.QUEUED);
        destroyService();
        Intent saver = shadowOf(application).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        assertEquals("start", saver.getStringExtra(EXTRA + "FILENAME"));

        // The receivers are gone: a downloader result no longer reaches the service
        LocalBroadcastManager.getInstance(application).sendBroadcast(
                new Intent("com.pelridex.marinafmtamil.FileDownloader.broadcast.DOWNLOADING")
                        .putExtra(EXTRA + "FROM_URI", "http://127.0.0.1/a.mp3")
                        .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "start"));
        // Broadcasts are cleared and then the looper is idled so the queued local broadcast is
        // delivered; received must then find no DOWNLOADING.
        broadcasts.clear();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(received("DOWNLOADING"));
    }

    @Test
    public void itemStateThroughTheBinder() throws Exception {
        AudioCacheService service = startService();
        List<String> told = new ArrayList<>();
        service.setListener((key, status) -> told.add(key + " " + status));
        String key = "http://127.0.0.1/b.mp3";

        // Of these four updates exactly one reaches the listener and one STATUS_CHANGE is
        // broadcast, and the progress of 40 set first is still on the item afterwards.
        service.setItemProgressStatus(key, 40, CacheItem.Status.DOWNLOADING);
        service.setItemStatus(key, CacheItem.Status.DOWNLOADING);
        service.cacheMap.setItemPath(key, "b.mp3");
        service.setItemFlag(key, true);
        runUntil(() -> received("STATUS_CHANGE") != null);

        assertEquals(List.of(key + " DOWNLOADING"), told);
        assertEquals(1, broadcasts.size());
        assertEquals("DOWNLOADING", received("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
        assertEquals(key, received("STATUS_CHANGE").getStringExtra(EXTRA + "FILE"));
        assertEquals(40, service.getItem(key).progress);
        // Having a path from setItemPath plus a true flag is what makes the key count as stored.
        assertTrue(service.hasItem(key) && service.isStored(key));
        assertEquals("b.mp3", service.getItemFile(key));
        // getItemPath resolves the stored file name against getDirectory, so "b.mp3" becomes a
        // path inside the cache directory.
        assertEquals(new File(service.getDirectory(), "b.mp3").getPath(), service.getItemPath(key));
        assertFalse(service.hasItem("http://127.0.0.1/other.mp3"));
        // An unknown key still yields an item in READY state from getItem, while hasItem stays
        // false.
        assertEquals(CacheItem.Status.READY, service.getItem("http://127.0.0.1/other.mp3").status);
    }

    // Stores key with a file at name in the cache directory; a directory with a file in it can't be deleted
    private File store(AudioCacheService service, String key, String name, boolean undeletable) throws Exception {
        File file = new File(service.getDirectory(), name);
        // mkdirs covers a cache directory that does not exist yet.
        file.getParentFile().mkdirs();
        if (undeletable) {
            file.mkdir();
            new File(file, "inside").createNewFile();
        } else {
            file.createNewFile();
        }
        // Path, flag and then DOWNLOADED status together give the same stored state that a
        // finished download leaves.
        service.cacheMap.setItemPath(key, name);
        service.setItemFlag(key, true);
        service.setItemStatus(key, CacheItem.Status.DOWNLOADED);
        return file;
    }

    @Test
    public void deletesAStoredFile() throws Exception {
        AudioCacheService service = startService();
        String key = "http://127.0.0.1/c.mp3";
        File file = store(service, key, "c.mp3", false);

        // deleteItem returns true straight away, while the DELETED broadcast only arrives later,
        // so the test waits for it before checking the disk.
        assertTrue(service.deleteItem(key));
        runUntil(() -> received("DELETED") != null);
        assertFalse(file.exists());
        assertFalse(service.isStored(key));
        // A deleted item falls back to READY and is no longer stored.
        assertEquals(CacheItem.Status.READY, service.getItem(key).status);
        assertEquals(file.getPath(), received("DELETED").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void deleteFailuresAndNothingStored() throws Exception {
        AudioCacheService service = startService();
        String key = "http://127.0.0.1/d.mp3";
        File file = store(service, key, "d.mp3", true);

        // The DELETE start command takes the key in FROM_URI; here the target is a non-empty
        // directory, so deletion fails.
        service.onStartCommand(command("DELETE").putExtra(EXTRA + "FROM_URI", key), 0, 1);
        runUntil(() -> received("ERROR") != null);
        // The error text is the unable_to_delete_file string formatted with the full file path,
        // and the item stays stored.
        assertEquals(application.getString(R.string.unable_to_delete_file, file.getPath()),
                received("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals(key, received("ERROR").getStringExtra(EXTRA + "FILE"));
        assertTrue(service.isStored(key));

        // A key that was never stored is refused with false.
        assertFalse(service.deleteItem("http://127.0.0.1/never.mp3"));
    }

    @Test
    public void dropsTheLeastRecentlyUsedItemPastCapacity() throws Exception {
        AudioCacheService service = startService();
        File first = store(service, "http://127.0.0.1/first.mp3", "first.mp3", false);
        File second = store(service, "http://127.0.0.1/second.mp3", "second.mp3", false);
        // Reading first makes it more recently used, so second becomes the oldest entry.
        service.getItem("http://127.0.0.1/first.mp3");
        // Keys 2 up to capacity minus one fill the map exactly: with a capacity of 10 that is
        // eight keys plus first and second, ten in all.
        for (int i = 2; i < AudioCacheService.getCapacity(); i++) {
            service.setItemFlag("http://127.0.0.1/" + i, false);
        }
        assertTrue(service.hasItem("http://127.0.0.1/second.mp3"));

        // One more key goes past capacity, so second is evicted, its file is deleted and DELETED
        // names its path, while first survives.
        service.setItemFlag("http://127.0.0.1/last", false);
        runUntil(() -> received("DELETED") != null);
        assertFalse(service.hasItem("http://127.0.0.1/second.mp3"));
        assertFalse(second.exists());
        assertEquals(second.getPath(), received("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(service.isStored("http://127.0.0.1/first.mp3") && first.exists());
    }
}
