package com.pelridex.marinafmtamil;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Foreground service that writes the map registered under FILENAME to the app's private file of
 * that name, then answers SAVED, or ERROR when there is no map or the write fails.
 */
public class AudioCacheSaver extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must enter the foreground at once
        startForeground(2, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .build());
        String filename = intent.getStringExtra("com.pelridex.marinafmtamil.extra.FILENAME");
        String result = "ERROR";
        // Only a registered map is saved; an unknown name answers ERROR and never opens the file.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map != null) {
            // MODE_PRIVATE replaces the file's contents rather than appending.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
                result = "SAVED";
            } catch (IOException e) {
                // The answer stays ERROR
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.pelridex.marinafmtamil.AudioCacheSaver.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.pelridex.marinafmtamil.extra.FILENAME", filename));
        // True also removes the notification before the service stops.
        stopForeground(true);
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
