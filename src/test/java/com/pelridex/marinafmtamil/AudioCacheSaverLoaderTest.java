/*
 * Tests how AudioCacheService hands cache files to AudioCacheSaver and AudioCacheLoader: a save
 * and reload through a private file, a save skipped when nothing changed, load failures, a merge
 * of an old file, and a load queued behind a save. Each test drives the service directly and lets
 * runUntil start the services it requests and deliver their broadcasts. It then checks the
 * recorded broadcasts, the items and the static registry.
 */
package com.pelridex.marinafmtamil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.File;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AudioCacheSaverLoaderTest extends AudioCacheHost {
    private static final String KEY = "http://127.0.0.1/a.mp3";

    /**
     * Writes the text as UTF-8 to the app-private file of that name, which is the file the loader
     * opens.
     */
    private void writePrivateFile(String name, String text) throws Exception {
        try (OutputStream out = application.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Test
    public void savesAndLoadsACacheFile() throws Exception {
        AudioCacheService service = startService();
        service.setItemStatus(KEY, CacheItem.Status.DOWNLOADED);
        // This goes through cacheMap because AudioCacheApi has no call that sets an item's file.
        service.cacheMap.setItemPath(KEY, "a.mp3");
        service.setItemFlag(KEY, true);
        service.setItemStatus("http://127.0.0.1/b.mp3", CacheItem.Status.ERROR);
        service.onStartCommand(command("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved"), 0, 1);
        runUntil(() -> received("SAVED") != null);
        assertEquals("saved", received("SAVED").getStringExtra(EXTRA + "FILENAME"));
        destroyService();

        // A new process starts with an empty registry
        AudioCacheService.registerCache("saved", null);
        service = startService();
        // runUntil starts whatever the service requests and returns once the service itself
        // broadcasts LOADED.
        service.switchToFile("saved", false);
        runUntil(() -> received("LOADED") != null);
        assertEquals("saved", received("LOADED").getStringExtra(EXTRA + "FILENAME"));
        // The flag, the file and both statuses come back from disk; AudioCacheMap doesn't write
        // progress, so progress isn't checked.
        assertTrue(service.isStored(KEY));
        assertEquals("a.mp3", service.getItemFile(KEY));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(KEY).status);
        assertEquals(CacheItem.Status.ERROR, service.getItem("http://127.0.0.1/b.mp3").status);
    }

    @Test
    public void saveOnlyIfChanged() throws Exception {
        AudioCacheService service = startService();
        Intent save = command("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "unchanged")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        service.onStartCommand(save, 0, 1);
        // With no change since the service started, ONLY_IF_CHANGED keeps the saver from being
        // started at all; after one status change the same intent starts it.
        assertNull(shadowOf(application).getNextStartedService());

        service.setItemStatus(KEY, CacheItem.Status.QUEUED);
        service.onStartCommand(save, 0, 2);
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(application).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void missingOrMalformedFileGivesError() throws Exception {
        AudioCacheService service = startService();
        service.switchToFile("missing", false);
        runUntil(() -> received("ERROR") != null);

        // Cleared so that the next ERROR can only come from the malformed file.
        broadcasts.clear();
        // One field instead of four makes AudioCacheMap.read throw, so nothing from this file may
        // be reported as loaded.
        writePrivateFile("malformed", "no tabs here\n");
        service.switchToFile("malformed", false);
        runUntil(() -> received("ERROR") != null);
        assertNull(received("LOADED"));
    }

    @Test
    public void mergesAndDeletesAnOldFile() throws Exception {
        AudioCacheService service = startService();
        service.switchToFile("current", false);
        service.setItemStatus(KEY, CacheItem.Status.QUEUED);
        writePrivateFile("old", "http://127.0.0.1/old.mp3\told.mp3\ttrue\tDOWNLOADED\n");
        File old = application.getFileStreamPath("old");
        for (String name : new String[] {"old", "gone"}) {
            application.startService(new Intent(application, AudioCacheLoader.class)
                    .putExtra(EXTRA + "FILENAME", name)
                    .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        }
        // "old" exists and gets merged, while "gone" doesn't exist; the wait lasts until the
        // merged file is also deleted.
        runUntil(() -> received("LOADED") != null && !old.exists());

        assertEquals("old", received("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isStored("http://127.0.0.1/old.mp3"));
        // The current map keeps its own QUEUED item beside the merged one and stays registered
        // under "current", while "old" leaves the registry.
        assertEquals(CacheItem.Status.QUEUED, service.getItem(KEY).status);
        assertEquals(service.cacheMap, AudioCacheService.getCache("current"));
        assertNull(AudioCacheService.getCache("old"));
        // Both the merged name and the missing name get a notfound_ flag, and the two loads
        // together give exactly one ERROR broadcast.
        SharedPreferences prefs = application.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("notfound_old", false));
        assertTrue(prefs.getBoolean("notfound_gone", false));
        assertEquals(1, broadcasts.stream().filter(intent -> intent.getAction().endsWith("ERROR")).count());
    }

    @Test
    public void loadDuringASaveWaitsForSaved() throws Exception {
        AudioCacheService service = startService();
        service.onStartCommand(command("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "busy"), 0, 1);
        service.onStartCommand(command("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "busy"), 0, 2);
        // The load requested during the save is held back, so only the saver waits in the start
        // queue.
        Intent saver = shadowOf(application).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        assertNull(shadowOf(application).peekNextStartedService());

        // The saver runs by hand rather than through runUntil, so the queue can be checked just
        // after SAVED, which releases the held load.
        Robolectric.buildService(AudioCacheSaver.class, saver).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioCacheLoader.class.getName(), shadowOf(application).getNextStartedService().getComponent().getClassName());
        assertEquals("busy", received("SAVED").getStringExtra(EXTRA + "FILENAME"));
    }
}
