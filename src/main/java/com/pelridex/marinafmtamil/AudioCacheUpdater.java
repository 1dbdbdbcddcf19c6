package com.pelridex.marinafmtamil;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Foreground service that records a finished download, KEY stored at PATH, in the cache file
 * AUDIO_CACHE_FILENAME, which is no longer current, and writes that file. It answers SAVED with
 * the extras it was started with, or ERROR.
 */
public class AudioCacheUpdater extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must enter the foreground at once
        startForeground(3, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .build());
        String filename = intent.getStringExtra("com.pelridex.marinafmtamil.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.pelridex.marinafmtamil.extra.KEY");
        String result = "SAVED";
        try {
            // The registered map if there is one, else the file as it is on disk
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getCapacity(), null);
                File file = getFileStreamPath(filename);
                // No file yet: the download becomes the first item of a new file.
                if (file.exists()) {
                    try (InputStream in = new FileInputStream(file)) {
                        map.read(in);
                    }
                }
            }
            // Only the name is kept, since items hold names relative to the cache directory:
            // .../audio_cache/a-1.mp3 records a-1.mp3.
            map.setItemPath(key, new File(intent.getStringExtra("com.pelridex.marinafmtamil.extra.PATH")).getName());
            map.setItemFlag(key, true);
            // Set after the path and flag, so anyone told of DOWNLOADED finds the item complete.
            map.setItemStatus(key, CacheItem.Status.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
            }
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.pelridex.marinafmtamil.AudioCacheUpdater.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(intent));
        stopForeground(true);
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
